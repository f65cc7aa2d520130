package com.ws.wbem.client.adapter.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The TLS settings of an HTTPS endpoint.
 */
public class TLSInfo {

    private final boolean mMutualAuth;

    private final String mKeyStore;

    private final String mKeyStorePassword;

    private final String mTrustStore;

    private final String[] mCiphers;

    /**
     * @param mutualAuth
     *            true if clients must present a certificate
     * @param validateCertHostName
     *            not used: the listener checks no certificate host name
     * @param keyStore
     *            key store file
     * @param keyStorePassword
     *            password of the key store, in clear
     * @param trustStore
     *            trust store file
     * @param ciphers
     *            enabled cipher suites, null for the default ones
     */
    public TLSInfo(boolean mutualAuth, boolean validateCertHostName, String keyStore, String keyStorePassword,
            String trustStore, String[] ciphers) {
        mMutualAuth = mutualAuth;
        mKeyStore = keyStore;
        mKeyStorePassword = keyStorePassword;
        mTrustStore = trustStore;
        mCiphers = ciphers;
    }

    public boolean isMutualAuth() {
        return mMutualAuth;
    }

    public String getKeyStore() {
        return mKeyStore;
    }

    public String getKeyStorePassword() {
        return mKeyStorePassword;
    }

    public String getTrustStore() {
        return mTrustStore;
    }

    public String[] getCiphers() {
        return mCiphers;
    }

    /**
     * @param password
     *            a stored password: Base64 of its UTF-8 bytes
     * @return the password in clear, or null for null
     */
    public static String decryptPassword(String password) {
        return (null == password) ? null
                : new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
    }
}
