package com.ws.wbem.jserver;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * The store of namespaces, qualifier types, classes and static instances. It is
 * also the internal provider of the instances and associations of every class
 * that no provider serves.
 */
public interface CIMRepository extends PullInstanceProvider, PullAssociatorProvider {
	/**
	 * Opens the repository kept in the directory and hands it to the provider client.
	 */
	void init(String repositoryDir, ProviderClient client) throws WBEMException;
	void shutdown() throws WBEMException;
	CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path, String assocClass, String resultClass,
			String role, String resultRole, boolean includeQualifiers) throws WBEMException;
	CloseableIterator<CIMClass> referenceClasses(CIMObjectPath path, String assocClass, String role,
			String resultClass, boolean includeQualifiers) throws WBEMException;
	void createClass(CIMClass cls) throws WBEMException;
	void deleteClass(CIMObjectPath path) throws WBEMException;
	void modifyClass(CIMClass cls) throws WBEMException;
	CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers) throws WBEMException;
	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
			boolean includeQualifiers) throws WBEMException;
	CIMQualifierType<?> getQualifierType(CIMObjectPath path) throws WBEMException;
	void createQualifierType(CIMQualifierType<?> qType) throws WBEMException;
	void modifyQualifierType(CIMQualifierType<?> qType) throws WBEMException;
	void deleteQualifierType(CIMObjectPath path) throws WBEMException;
	CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath path) throws WBEMException;
}
