package com.ws.wbem.jserver.profiles.common;

/**
 * Values of the EnabledState property (DMTF CIM_EnabledLogicalElement).
 */
public enum EnabledState {
    Enabled(2),
    Disabled(3);

    private final int mValue;

    private EnabledState(int value) {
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
    public static EnabledState getEnabledState(int value) {
        for (EnabledState es : values()) {
            if (es.mValue == value) {
                return es;
            }
        }
        return null;
    }

    /**
     * @param enabled true for Enabled
     * @return Enabled or Disabled
     */
    public static EnabledState getEnabledState(boolean enabled) {
        return enabled ? Enabled : Disabled;
    }
}
