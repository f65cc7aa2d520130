package com.ws.wbem.jserver.profiles.common;

/**
 * The ProtocolIFType values of the server's TCP protocol endpoints, in the
 * vendor range of CIM_ProtocolEndpoint.ProtocolIFType. The name is the scheme.
 */
public enum ProtocolIFType {
    HTTP(32768),
    HTTPS(32769);

    private final int mValue;

    private ProtocolIFType(int value) {
        mValue = value;
    }

    /**
     * @return the property value
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @return the name, e.g. "HTTPS"
     */
    public String getName() {
        return name();
    }

    /**
     * @param value a property value
     * @return the matching constant, or null when the value is not supported
     */
    public static ProtocolIFType getProtocolIFType(int value) {
        for (ProtocolIFType t : values()) {
            if (t.mValue == value) {
                return t;
            }
        }
        return null;
    }

    /**
     * @param name a name or scheme, any case
     * @return the matching constant, or null when there is none
     */
    public static ProtocolIFType getProtocolIFType(String name) {
        for (ProtocolIFType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
