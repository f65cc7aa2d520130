package com.ws.utilities;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Checks TLS cipher suite names.
 */
public class CipherUtilities {

    /**
     * @param ciphers
     *            cipher suite names, or null
     * @return null when every name is a cipher suite that the JDK supports
     *         (or ciphers is null), else the invalid names joined with ", "
     */
    public static String validateCiphers(String[] ciphers) {
        if (null == ciphers) {
            return null;
        }
        final List<String> supported;
        try {
            supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        final List<String> invalid = new ArrayList<String>();
        for (String cipher : ciphers) {
            if (!supported.contains(cipher)) {
                invalid.add(cipher);
            }
        }
        return invalid.isEmpty() ? null : String.join(", ", invalid);
    }
}
