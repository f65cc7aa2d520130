package com.ws.wbem.jserver.profiles.common;

/**
 * Values of the EnabledDefault property (DMTF CIM_EnabledLogicalElement).
 */
public enum EnabledDefault {
    Enabled(2),
    Disabled(3);

    private final int mValue;

    private EnabledDefault(int value) {
        mValue = value;
    }

    /**
     * @return the property value
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @param value a property value
     * @return the matching constant, or null when the value is not supported
     */
    public static EnabledDefault getEnabledDefault(int value) {
        for (EnabledDefault ed : values()) {
            if (ed.mValue == value) {
                return ed;
            }
        }
        return null;
    }

    /**
     * @param enabled true for Enabled
     * @return Enabled or Disabled
     */
    public static EnabledDefault getEnabledDefault(boolean enabled) {
        return enabled ? Enabled : Disabled;
    }
}
