/*
 * Declares the requests the server answers. Every operation takes the requester's
 * WBEMServerAuthentication except deliverEvent and getIndicationProvider. Most operations return
 * their whole result at once, as a CloseableIterator, a single object or nothing. The pull
 * operations (associators, the filtered enumerateInstances, execQueryInstances and references)
 * instead return an EnumerateResponse holding a first chunk and an enumeration context. A caller
 * passes that context to getInstances or getInstancesWithPath for later chunks, and to
 * closeEnumeration to end the enumeration before its last chunk.
 */
package com.ws.wbem.jserver;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;

/**
 * The operations of the WBEM server, as protocol handlers and embedders call them.
 * Each operation authenticates and authorizes the caller given by the
 * WBEMServerAuthentication before it runs.
 */
public interface WBEMServer {
	/**
	 * Returns classes rather than instances, using the same association class, result class and
	 * role filters as associatorInstances.
	 */
	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path, String assocClass, String resultClass,
			String role, String resultRole, boolean includeQualifiers, WBEMServerAuthentication auth)
			throws WBEMException;
	CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, String assocClass, String resultClass,
			String role, String resultRole, String[] propList, WBEMServerAuthentication auth)
			throws WBEMException;
	/**
	 * Pull form of associatorInstances. The filter query and its language narrow the result,
	 * operationTimeout bounds how long the context may wait between pulls, and maxObjectCount
	 * bounds the first chunk.
	 */
	EnumerateResponse<CIMInstance> associators(CIMObjectPath path, String assocClass, String resultClass,
			String role, String resultRole, String[] propList, String filterQueryLanguage, String filterQuery,
			UnsignedInteger32 operationTimeout, boolean continueOnError, UnsignedInteger32 maxObjectCount,
			WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Ends the enumeration named by the context, which a later pull can no longer use.
	 */
	void closeEnumeration(CIMObjectPath path, String enumerationContext, WBEMServerAuthentication auth)
			throws WBEMException;
	void createClass(CIMClass cc, WBEMServerAuthentication auth) throws WBEMException;
	CIMObjectPath createInstance(CIMInstance instance, WBEMServerAuthentication auth) throws WBEMException;
	void createQualifierType(CIMQualifierType<?> qt, WBEMServerAuthentication auth) throws WBEMException;
	void deleteClass(CIMObjectPath path, WBEMServerAuthentication auth) throws WBEMException;
	void deleteInstance(CIMObjectPath path, WBEMServerAuthentication auth) throws WBEMException;
	void deleteQualifierType(CIMObjectPath path, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Takes no authentication, unlike the request operations; the event is handed over together
	 * with the given subscription instances.
	 */
	void deliverEvent(CIMInstance event, CIMInstance[] subscriptions);
	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
			boolean includeQualifiers, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Pull form of the plain enumerateInstances below: deep and propList act as there, and the
	 * remaining parameters act as in associators.
	 */
	EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, String[] propList,
			String filterQueryLanguage, String filterQuery, UnsignedInteger32 operationTimeout,
			boolean continueOnError, UnsignedInteger32 maxObjectCount, WBEMServerAuthentication auth)
			throws WBEMException;
	/**
	 * Plain form: the whole result comes at once, with no context to pull from or close.
	 */
	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, String[] propList,
			WBEMServerAuthentication auth) throws WBEMException;
	CloseableIterator<CIMQualifierType<?>> enumQualifierTypes(CIMObjectPath path, WBEMServerAuthentication auth)
			throws WBEMException;
	CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String language,
			WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Pull form of execQuery. Besides the pull parameters, it also takes includeQualifiers and a
	 * CIMClass.
	 */
	EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath op, String query, String language,
			boolean includeQualifiers, UnsignedInteger32 operationTimeout, boolean continueOnError,
			UnsignedInteger32 maxObjectCount, CIMClass ccIn, WBEMServerAuthentication auth) throws WBEMException;
	CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
			WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Looks up the indication provider for a path without authenticating anyone.
	 */
	IndicationProvider getIndicationProvider(CIMObjectPath op) throws WBEMException;
	CIMInstance getInstance(CIMObjectPath op, String[] includeProps, WBEMServerAuthentication auth)
			throws WBEMException;
	/**
	 * Continues the enumeration named by context; maxObjects bounds the size of the next chunk.
	 */
	EnumerateResponse<CIMInstance> getInstances(CIMObjectPath op, String context, UnsignedInteger32 maxObjects,
			WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * The same continuation as getInstances, asked for instances together with their paths.
	 */
	EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath op, String context,
			UnsignedInteger32 maxObjects, WBEMServerAuthentication auth) throws WBEMException;
	CIMQualifierType<?> getQualifierType(CIMObjectPath path, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Returns the method's value; the caller supplies outArgListIn as the list for output
	 * arguments.
	 */
	Object invokeMethod(CIMObjectPath opIn, String methodNameIn, CIMArgument<?>[] argsIn,
			ArrayList<CIMArgument<?>> outArgListIn, WBEMServerAuthentication auth) throws WBEMException;
	void modifyClass(CIMClass cls, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * properties names the properties to change.
	 */
	void modifyInstance(CIMInstance inst, String[] properties, WBEMServerAuthentication auth) throws WBEMException;
	void modifyQualifierType(CIMQualifierType<?> qType, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Reference counterpart of associatorClasses: it has no result class or result role, only the
	 * association class and role.
	 */
	CloseableIterator<CIMClass> referenceClasses(CIMObjectPath path, String assocClass, String role,
			boolean includeQualifiers, WBEMServerAuthentication auth) throws WBEMException;
	CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath op, String assocClass, String role,
			String[] props, WBEMServerAuthentication auth) throws WBEMException;
	/**
	 * Pull form of referenceInstances, with the same filter, timeout and count parameters as
	 * associators.
	 */
	EnumerateResponse<CIMInstance> references(CIMObjectPath path, String assocClass, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery,
			UnsignedInteger32 operationTimeout, boolean continueOnError, UnsignedInteger32 maxObjectCount,
			WBEMServerAuthentication auth) throws WBEMException;
}
