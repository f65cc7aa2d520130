package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * WindowsDomainProvider Class
 */
public class WindowsDomainProvider extends BaseInstanceProvider
{

    // List of cached WindowsDomain instances read from the internal provider
    private ArrayList<CIMInstance> windowsDomains;

    /**
     * createInstance This method emulates a createInstance WBEM Operation. <P>
     * 
     * @param mapInstance  CIMInstance to be created by the internal provider
     * 
     * @return CIMObjectPath of the created instance
     */
    public CIMObjectPath createInstance(CIMInstance mapInstance)
                throws WBEMException
    {
        CIMObjectPath objectPath;
        
        // Write instance through to the master provider
        objectPath = mInternalProvider.createInstance(mapInstance);

        // Refresh the cached lists
        refreshWindowsDomainList();

        return objectPath;
    }
    
    /**
     * deleteInstance This method emulates a DeleteInstance WBEM Operation <p>
     * 
     * @param objectPath      CIMObjectPath that defines the namespace and classname of the
     *                        WBEM instance to be deleted
     */
    public void deleteInstance(CIMObjectPath objectPath)
                throws WBEMException
    {
        boolean objectPathError;
        
        objectPathError = (objectPath == null);
        if (!objectPathError)
        {
            objectPathError = (objectPath.getKeys() == null 
                            || objectPath.getKeys().length != 1);
        }

        if (objectPathError)
        {
            throw WBEMOperationErrors.getInstanceNotFoundException(objectPath, WBEMOperation.DELETEINSTANCE, null);
        }
        
        // Delete through to the master provider
        mInternalProvider.deleteInstance(objectPath);

        // Refresh the cached lists
        refreshWindowsDomainList();
    }
    
    
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath    objectPath,
                                               String[]         propertyList,
                                               String           queryLanguage,
                                               String           query,
                                               boolean          continueOnError) 
                 throws WBEMException
    {
        // An iterator over the cached instances is built for a null property
        // list, but its result is not used
        if (null == propertyList)
        {
            new CloseableAddableIterator(windowsDomains);
        }
        
        // Filter the properties.. 
        CloseableAddableIterator<CIMInstance> instances = new CloseableAddableIterator<CIMInstance>();
        CloseableIterator<CIMInstance> iUnfiltered = mInternalProvider.enumerateInstances(
            objectPath, propertyList, queryLanguage, query, continueOnError);

        // For each instance, update the properties & add the 'cleaned' instance
        while (iUnfiltered.hasNext())
        {
            instances.add(cleanInstance(objectPath, iUnfiltered.next()));
        }
        iUnfiltered.close();

        // Mark the iterator as 'done' and return it
        instances.done();
        return instances;

    }
    
    /**
     * getInstance This method emulates a getInstance WBEM Operation on a single
     * WBEM instance <P>
     * 
     * @param objectPath CIMObjectPath that defines the namespace and classname of the WBEM instance(s) to be enumerated
     * @param propertyList String array of case insensitive property names that define the property list of the resulting instance(s)
     */
    public CIMInstance getInstance(CIMObjectPath     objectPath,
                                   String[]          propertyList)
                 throws WBEMException
    {
        return cleanInstance(objectPath, 
            mInternalProvider.getInstance(objectPath, propertyList));
    }

    /**
     * initialize
     *      Initializes the provider for use.
     */
    public void initialize(ProviderHandle ph) throws WBEMException
    {
        // Initialize the base class
        super.initialize(ph);
        
        // Initialize the className
        String className = "WS_WindowsDomain";
        mClassName = JServerSettings.replaceSchemaClassName(className);
        
        windowsDomains = new ArrayList<CIMInstance>();
        
        refreshWindowsDomainList();

    }
    
    
    
    /**
     * refreshWindowsDomainList
     *      Helper method to refresh the cached list of
     *      WindowsDomain instances local to this provider
     */
    private void refreshWindowsDomainList()
    {
        // Repopulate the list
        try
        {
            windowsDomains.clear();
            
            CloseableIterator<CIMInstance> domains = mInternalProvider.enumerateInstances(
                new CIMObjectPath(null, null, null,
                                    JServerProperties.getInteropNamespace(),
                                    mClassName, null),
                null, null, null, false);
                
            while (domains.hasNext())
            {
                windowsDomains.add(domains.next());
            }
            domains.close();
        }
        catch (Exception e)
        {
            windowsDomains = new ArrayList<CIMInstance>();
        }
    }

}
