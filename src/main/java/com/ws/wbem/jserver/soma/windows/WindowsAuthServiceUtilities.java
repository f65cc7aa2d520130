package com.ws.wbem.jserver.soma.windows;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class WindowsAuthServiceUtilities {
    /**
     * This is the Library that gets used to find methods for setting up CIMOMs
     * native code libraries.
     */
    public static final String CIMOM_LIBRARY = "wbemsec";

    /** Flag to indicate whether wbem sec dll exists and is loaded. */
    private static boolean libraryLoaded = false;
    
    /**
     * the name of the default Windows domain to user.
     */
    private static String defaultDomain = ".";

    /**
     * Used to log errors
     */
    private static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    /**
     * Static initialization
     * 
     * -- loads WBEM Security library
     */
    static {
        try {
            // Load WBEM Security library
            System.loadLibrary(WindowsAuthServiceUtilities.CIMOM_LIBRARY);
            libraryLoaded = true;
        } catch (SecurityException ex1) {
            mLogger.log(Level.WARNING, "Unexpected SecurityException: ", ex1);
        } catch (UnsatisfiedLinkError linkErr) {
            // could not load WBEM security library to authenticate user provider
            mLogger.log(Level.WARNING, "Unexpected UnsatisfiedLinkError: ", linkErr);
        }
    }
    
    /**
     * This method will authenticate a Windows user against the Windows authentication database.
     * 
     * @param userName the user name to validate.
     * @param password the password of the user to validate.
     * @param providerHandle the IProviderInterface handler used to get domain info from
     *        database. It can be null.
     * @return true if the userName and password are valid and the user is authenticated, or false
     *         if the userName or password is invalid.
     * @exception WBEMException will be thrown if the native security library is not loaded.
     */
    public static boolean authenticateUser(String userName, String password,
            ProviderHandle providerHandle) throws WBEMException {
        if (userName == null || userName.trim().length() == 0 || password == null
                || password.trim().length() == 0) {
            return false;
        }
        if (libraryLoaded) {
            if (password.trim().length() == 0) {
                password = "";
            }

            // get the Windows domain(s) to validate the user against from the database
            boolean authenticated = false;
            String[] domains = getWindowsDomains(providerHandle);
            for (int i = 0; i < domains.length; i++) {
                String domain = domains[i];
                try {
                    mLogger.info("Try and authenticate using Windows domain " + domain);
                    authenticated = doAuthenticate(userName, password, domain);
                    // if authenticated get out
                    if (authenticated) {
                        // set loop check to exit
                        i = domains.length;
                    }
                } catch (Exception ex) {
                    mLogger.log(Level.WARNING, "Unexpected exception from native method "
                            + "doAuthenticate using Windows domain: " + domain + " - ", ex);
                    // keep trying the remaining domains
                }
            }

            if (!authenticated) {
                mLogger.warning("CIMOMLibrary.authenticateUser : failed to authenticate user"
                        + " " + userName);
                return authenticated;
            }

            return authenticated;
        } else {
            // the native security library could not be loaded, so deny access
            mLogger.log(Level.WARNING, "Cannot find user password provider library");
            throw WBEMOperationErrors.getAccessDeniedException();
        }

    }
    
    
    /**
     * Call native method to authenticate user.
     * 
     * @param userName name of user
     * @param password password to authenticate against.
     * @param authenticationDomain authentication domain for authorization against authentication
     *        database
     * @return true of authentication succeeded
     */
    private static native boolean doAuthenticate(String userName, String password,
            String authenticationDomain) throws Exception;

    /**
     * Get the list of Windows domains to use for Windows database validation of user.
     * 
     * @param providerHandle the IProviderInterface handler used to get domain info from database.
     * @return array of domain names; the default domain if none were found
     */
    private static String[] getWindowsDomains(ProviderHandle providerHandle) {
        ArrayList<String> domains = new ArrayList<String>();
        if (providerHandle != null) {
            CIMObjectPath path = new CIMObjectPath(null, null, null,
                    JServerProperties.getInteropNamespace(),
                    JServerSettings.replaceSchemaClassName("WS_WindowsDomain"), null);
            try {
                Iterator<CIMInstance> i = providerHandle.enumerateInstances(path, null);
                // collect the name property of each domain instance
                while (i.hasNext()) {
                    CIMInstance instance = i.next();
                    CIMProperty p = instance.getProperty("name");
                    if (p != null && p.getValue() != null) {
                        domains.add((String) p.getValue());
                    }
                }
            } catch (WBEMException e) {
                mLogger.log(Level.WARNING, "caught exception trying to retrieve list of Windows "
                        + "domains ", e);
            }

        }
        if (domains.size() == 0) {
            domains.add(defaultDomain);
        }
        return domains.toArray(new String[domains.size()]);

    }

}
