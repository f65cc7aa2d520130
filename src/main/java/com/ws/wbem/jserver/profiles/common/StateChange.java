package com.ws.wbem.jserver.profiles.common;

/**
 * A requested change of the EnabledState of a service or endpoint.
 */
public enum StateChange {
    Enabled,
    Disabled
}
