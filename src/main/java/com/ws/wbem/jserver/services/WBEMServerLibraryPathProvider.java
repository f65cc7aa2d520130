package com.ws.wbem.jserver.services;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerServiceAdapterFactory;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Instance provider class for WS_WBEMServerLibraryPath
 */
public class WBEMServerLibraryPathProvider extends BaseInstanceProvider {

    private static final String URL = "url";
    private JServerClasspathService mService;

    /**
     * Create the instance. The URL property is added to the classpath before
     * the instance is stored.
     * 
     * @param newInstance
     *            new instance to be created.
     * 
     * @return CIMObjectPath for the added instance.
     * 
     * @throws WBEMException
     *             on errors
     */
    @Override
    public synchronized CIMObjectPath createInstance(final CIMInstance newInstance)
            throws WBEMException {

        if (newInstance.getObjectPath() == null) {
            throw WBEMOperationErrors.getInstanceNotFoundException(newInstance
                    .getObjectPath(), WBEMOperation.CREATEINSTANCE, null);
        }
        String url = null;
        try {
            url = (String) newInstance.getProperty(URL).getValue();
        } catch (NullPointerException e) {
            throw (WBEMOperationErrors.getOtherFailureException(
                    newInstance.getObjectPath(),
                    "The URL property can not be null",
                    WBEMOperation.CREATEINSTANCE, null));
        }
        boolean update = mService.updateclasspath(url, true);

        if (update) {
            return mInternalProvider.createInstance(newInstance);
        } else {
            throw (WBEMOperationErrors.getOtherFailureException(newInstance
                    .getObjectPath(),
                    "An unexpected error occured when updating the classpath.",
                    WBEMOperation.CREATEINSTANCE, null));
        }
    }

    /**
     * Delete the instance with the specified object path.
     * 
     * @param path
     *            object to be deleted.
     * 
     * @throws WBEMException
     *             on errors
     */
    @Override
    public synchronized void deleteInstance(final CIMObjectPath path)
            throws WBEMException {

        // check that there is one key
        if (path == null || path.getKeys() == null
                || path.getKeys().length != 1) {
            throw WBEMOperationErrors.getInstanceNotFoundException(path,
                    WBEMOperation.DELETEINSTANCE, null);
        }

        // hand off to internal provider
        mInternalProvider.deleteInstance(path);

    }

    /**
     * Enumerate the instances of the class, cleaning each instance returned
     * by the internal provider.
     * 
     * @param path
     *            object path qualified up to class name.
     * @param propertyList
     *            property list.
     * @param queryLanguage
     *            query language.
     * @param query
     *            query string.
     * @param continueOnError
     *            continue on error flag.
     * 
     * @return the instances of this class.
     * 
     * @throws WBEMException
     *             on errors
     */
    @Override
    public synchronized CloseableIterator<CIMInstance> enumerateInstances(
            final CIMObjectPath path, final String[] propertyList,
            final String queryLanguage, final String query, final boolean continueOnError)
            throws WBEMException {

        List<CIMInstance> instances = new ArrayList<CIMInstance>();

        CloseableIterator<CIMInstance> datas = mInternalProvider
                .enumerateInstances(path, propertyList, queryLanguage, query,
                        continueOnError);

        while (datas.hasNext()) {
            instances.add(cleanInstance(path, datas.next()));
        }
        datas.close();

        return new CloseableAddableIterator<CIMInstance>(instances);
    }

    /**
     * Get an instance of the class.
     * 
     * @param path
     *            object path qualified up to class name.
     * @param propertyList
     *            property list.
     * 
     * @return the instances of this class.
     * 
     * @throws WBEMException
     *             on errors
     */
    @Override
    public synchronized CIMInstance getInstance(final CIMObjectPath path,
            final String[] propertyList) throws WBEMException {

        CIMInstance data = mInternalProvider.getInstance(path,
                propertyList);
        return (cleanInstance(path, data));
    }

    /**
     * @see com.ws.wbem.jserver.profiles.common.BaseInstanceProvider#initialize(ProviderHandle)
     */
    @Override
    public void initialize(final ProviderHandle provHandle)
            throws WBEMException {
        super.initialize(provHandle);
        mClassName = JServerSettings
                .replaceSchemaClassName("WS_WBEMServerLibraryPath");
        mService = (JServerClasspathService) JServerServiceAdapterFactory
                .getService("Classpath");

    }
}
