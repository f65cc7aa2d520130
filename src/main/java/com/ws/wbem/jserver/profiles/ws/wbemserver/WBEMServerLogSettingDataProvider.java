package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.JServerTrace;
import com.ws.wbem.jserver.JServerTraceProperties;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * WBEMServerLogSettingDataProvider Class
 * 
 * This class is the instrumentation provider for the WBEMServerLogSettingData
 * CIM Class <P>
 * 
 * This class "reads" the log settings from the trace properties.
 */
public class WBEMServerLogSettingDataProvider extends BaseInstanceProvider {

	// Key values for fast comparisons
	private final static String CPV_INSTANCEID = " WBEMServerLogSettingData:00001";
	private JServerTraceProperties mProperties;

	/**
	 * enumerateInstances This method emulates an EnumerateInstances WBEM
	 * Operation
	 * 
	 * @param objectPath
	 *            CIMObjectPath that defines the namespace and classname of the
	 *            WBEM instance(s) to be enumerated
	 * @param propertyList
	 *            String array of case insensitive property names that define the
	 *            property list of the resulting instance(s)
	 * @param queryLanguage
	 *            String representing the query language
	 * @param query
	 *            String containing the query expression
	 * @param continueOnError
	 *            boolean representing the intrinsic method parameter of the same
	 *            name
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath objectPath,
			String[] propertyList, String queryLanguage, String query,
			boolean continueOnError) throws WBEMException {

		CloseableIterator<CIMInstance> iToReturn;

		if (null != mProperties) {

			// Perform a minimal query evaluation at the provider level
			// This will quickly reduce the size of the iterator, thus making
			// instance
			// construction less expensive overall.
			iToReturn = FQLParser.evaluate(generateInstance(objectPath,
					propertyList), queryLanguage, query, propertyList,
					WBEMOperation.ENUMERATEINSTANCES);
		} else {
			
			// Failed to read the log settings file.
			// Don't construct EnumerateInstances because the instance will never exist
			
			iToReturn = new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance> emptyList());
		}
		return iToReturn;

	}

	/**
	 * generateInstance Helper method for generating an instance that meets the
	 * modelpath and property list requirements
	 */
	private CIMInstance generateInstance(CIMObjectPath objectPath,
			String[] propertyList) {

		// Construct the ObjectPath
		CIMObjectPath cop = generateObjectPath(objectPath);
		CIMProperty[] keyList = cop.getKeys();
		Level l = JServerTraceProperties.getLogLevel();

		CIMProperty[] cpList = new CIMProperty[] {
				// Key - ObjectPath
				keyList[0],
				// TraceFormat
				new CIMProperty("TraceFormat", CIMDataType.STRING_T,
						JServerTraceProperties.getLogFormat()),
				// DebugLevel
				new CIMProperty("DebugLevel", CIMDataType.UINT16_T,
					new UnsignedInteger16(l == Level.ALL ? 0 :
							l == Level.OFF ? 10000 :
								l.intValue())),
				// Directory
				new CIMProperty("Directory", CIMDataType.STRING_T,
						JServerTraceProperties.getLogFileDirectory()),
				// FileName
				new CIMProperty("FileName", CIMDataType.STRING_T,
						JServerTraceProperties.getLogFileName()),
				// MaxLogSize
				new CIMProperty("MaxLogSize", CIMDataType.STRING_T,
						JServerTraceProperties.getMaxLogFileSize()),
				// NumberOfLogFiles
				new CIMProperty("NumberOfLogFiles", CIMDataType.STRING_T,
						JServerTraceProperties.getNumberOfLogs()) };

		return new CIMInstance(cop, cpList);

	}

	/**
	 * generateObjectPath Helper method to generate a CIMObjectPath object based on the source objectPath.
	 */
	private CIMObjectPath generateObjectPath(CIMObjectPath objectPath) {
		// Key property for this instance
		CIMProperty[] keyList = { new CIMProperty("InstanceID",
				CIMDataType.STRING_T, CPV_INSTANCEID, true) };
		// Construct the ObjectPath
		return new CIMObjectPath(objectPath.getScheme(), objectPath
				.getHost(), objectPath.getPort(), JServerProperties
				.getInteropNamespace(), mClassName, keyList);
	}

	/**
	 * getInstance This method emulates a getInstance WBEM Operation on a single
	 * WBEM instance
	 * 
	 * @param objectPath
	 *            CIMObjectPath that defines the namespace and classname of the
	 *            WBEM instance(s) to be enumerated
	 * @param propertyList
	 *            String array of case insensitive property names that define the
	 *            property list of the resulting instance(s)
	 */
	public CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList)
			throws WBEMException {
		//
		// Define WBEM instances that will be returned.

		if (null != mProperties
				&& CPV_INSTANCEID.equals(objectPath.getKeyValue("InstanceID"))) {
			// Construct the ObjectPath
			CIMInstance ci = generateInstance(objectPath, propertyList);
			
			// Correct the ObjectPath
			ci = fixInstanceOP(ci);

			//
			// Apply propertyList criteria to new instance.
			//
			return ci.filterProperties(propertyList);
		} else {
			throw WBEMOperationErrors.getInstanceNotFoundException(objectPath,
					WBEMOperation.GETINSTANCE, null);
		}
	}

	/**
	 * initialize Initializes the provider for use.
	 */
	public void initialize(ProviderHandle ph) throws WBEMException {
		String className = "WS_WBEMServerLogSettingData";
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName(className);

		try {
			mProperties = new JServerTraceProperties();
		} catch (Exception e) {
			mProperties = null;
		}
	}

	/**
	 * modifyInstance This method emulates a modifyInstance WBEM Operation
	 * 
	 * @param modifiedInstance
	 *            CIMInstance containing the instance the provider will update
	 * @param propertyList
	 *            String array of case insensitive property names that define the
	 *            properties to be modified
	 */
	public void modifyInstance(CIMInstance modifiedInstance, String[] propertyList)
			throws WBEMException {

		String[] pls;
		String sValue;
		UnsignedInteger16 uint16Value;

		if (null == modifiedInstance) {
			CIMObjectPath cop = new CIMObjectPath(
					"WS_WBEMServerLogSettingData");
			throw WBEMOperationErrors.getOtherFailureException(cop,
					"The ModifiedInstance is invalid: null", WBEMOperation.MODIFYINSTANCE, null);
		}
		if (null != mProperties
				&& modifiedInstance.getObjectPath().getKeyValue("InstanceID")
						.equals(CPV_INSTANCEID)) {
			// Returned properties
			if (null == propertyList) {
				pls = new String[] { "TraceFormat", "DebugLevel", "Directory",
						"FileName", "MaxLogSize", "NumberOfLogFiles" };
			} else {
				pls = propertyList;
			}
			Arrays.sort(pls);

			// TraceFormat
			if (Arrays.binarySearch(pls, "TraceFormat") > -1) {
				JServerTraceProperties.setLogFormat((String) modifiedInstance.getPropertyValue("TraceFormat"));
			}

			// Directory
			if (Arrays.binarySearch(pls, "Directory") > -1) {
				sValue = (String) modifiedInstance.getPropertyValue("Directory");
				if (null != sValue)
					JServerTraceProperties.setLogFileDirectory(sValue);
			}

			// FileName
			if (Arrays.binarySearch(pls, "FileName") > -1) {
				sValue = (String) modifiedInstance.getPropertyValue("FileName");
				if (null != sValue)
					JServerTraceProperties.setLogFileName(sValue);
			}

			// MaxLogSize
			if (Arrays.binarySearch(pls, "MaxLogSize") > -1) {
				sValue = (String) modifiedInstance.getPropertyValue("MaxLogSize");
				if (null != sValue)
					JServerTraceProperties.setMaxLogFileSize(sValue);
			}

			// NumberOfLogFiles
			if (Arrays.binarySearch(pls, "NumberOfLogFiles") > -1) {
				sValue = (String) modifiedInstance
						.getPropertyValue("NumberOfLogFiles");
				if (null != sValue)
					JServerTraceProperties.setNumberOfLogs(sValue);
			}

			// DebugLevel
			if (Arrays.binarySearch(pls, "DebugLevel") > -1) {
				Level l = JServerTraceProperties.getLogLevel();
				uint16Value = (UnsignedInteger16) modifiedInstance
						.getPropertyValue("DebugLevel");
				if (null != uint16Value) {
					switch (uint16Value.intValue()) {
					case 0:
						l = Level.ALL;
						break;
					case 300:
						l = Level.FINEST;
						break;
					case 400:
						l = Level.FINER;
						break;
					case 500:
						l = Level.FINE;
						break;
					case 700:
						l = Level.CONFIG;
						break;
					case 800:
						l = Level.INFO;
						break;
					case 900:
						l = Level.WARNING;
						break;
					case 1000:
						l = Level.SEVERE;
						break;
					case 10000:
						l = Level.OFF;
						break;
					default:
						l = Level.OFF;
					}
					JServerTraceProperties.setLogLevel(l);
				}
			}
			//Persist the trace properties.
			try {
				mProperties.store();
			} catch (IOException ioe) {
				throw WBEMOperationErrors.getOtherFailureException(modifiedInstance.getObjectPath(), ioe, WBEMOperation.MODIFYINSTANCE, null);
			}
			//Re-initialize tracing:
			JServerTrace.initTrace();
		} else {
			throw WBEMOperationErrors.getInstanceNotFoundException(
					modifiedInstance.getObjectPath(), WBEMOperation.MODIFYINSTANCE, null);
		}

	}

}
