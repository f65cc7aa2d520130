/*
 * Holds CIM namespaces in memory: qualifier types, classes stored already merged with their
 * inherited members, and static instances stored under key-only paths, all guarded by the object's
 * monitor. init feeds the CIM-XML declarations through the same create methods that clients use,
 * while mFile is still null, so namespaces may be created and nothing is written. Setting mFile
 * afterwards turns on namespace checks and saving. Every create, modify and delete then calls
 * save, which rewrites the whole repository. Association queries walk the reference properties of
 * association classes or instances, and associators fetches its targets through the provider
 * client.
 */
package com.ws.wbem.jserver.repository;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.ProviderClient;
import com.ws.wbem.jserver.cimxml.CIMXMLCodec;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;
import com.ws.wbem.query.fql.FQLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMDataType;
import javax.cim.CIMFlavor;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * The repository: namespaces with their qualifier types, classes and static
 * instances. It is kept in memory and written to one CIM-XML file in the
 * repository directory after each change; an empty directory is seeded from
 * the schema resource.
 */
public class FileRepository implements CIMRepository
{
	private static final String FILE_NAME = "repository.xml";
	private static final String SCHEMA = "schema.xml";
	private static final String CQN_KEY = "Key";
	/**
	 * resolve appends this to any key property that has no Key qualifier of its own; its flavors
	 * forbid overriding it and pass it on to subclasses.
	 */
	private static final CIMQualifier<Boolean> KEY = new CIMQualifier<Boolean>(CQN_KEY, CIMDataType.BOOLEAN_T,
		Boolean.TRUE, CIMFlavor.DISABLEOVERRIDE | CIMFlavor.TOSUBCLASS);
	/**
	 * Namespaces by lower-cased name, in load order; save writes them in this order, so a reload
	 * sees the same sequence.
	 */
	private final Map<String, Namespace> mNamespaces = new LinkedHashMap<String, Namespace>();
	/**
	 * Set in init; associators uses it to fetch target instances, which another provider may
	 * serve.
	 */
	private ProviderClient mProviderClient;
	// The file written after each change; null while the declarations are loaded.
	private File mFile;

	/**
	 * Holds one namespace's content; every map is keyed by lower-cased names so lookups ignore
	 * case, while mName keeps the spelling used in the paths that resolve and createInstance
	 * build.
	 */
	private static class Namespace
	{
		private final String mName;
		/**
		 * Qualifier types by lower-cased name, in creation order.
		 */
		private final Map<String, CIMQualifierType<?>> mQualifierTypes = new LinkedHashMap<String, CIMQualifierType<?>>();
		// Resolved classes by lower-cased name, each after its superclass.
		private final Map<String, CIMClass> mClasses = new LinkedHashMap<String, CIMClass>();
		// Instances by lower-cased class name, then by their id.
		private final Map<String, Map<CIMObjectPath, CIMInstance>> mInstances =
			new LinkedHashMap<String, Map<CIMObjectPath, CIMInstance>>();

		Namespace(String name)
		{
			mName = name;
		}
	}

	@Override
	public synchronized void init(String repositoryDir, ProviderClient client) throws WBEMException
	{
		mProviderClient = client;
		client.setRepository(this);
		File file = new File(repositoryDir, FILE_NAME);
		// A missing file means a first start: the declarations come from the schema resource next
		// to this class and are written out afterwards.
		boolean seeded = !file.exists();
		try(InputStream in = seeded ? getClass().getResourceAsStream(SCHEMA) : new FileInputStream(file))
		{
			// Elements are applied in file order, so a superclass must come before its subclasses
			// and a class before its instances; any element that is neither a qualifier type nor a
			// class is cast to an instance.
			for(Object element : CIMXMLCodec.readDeclaration(in))
			{
				if(element instanceof CIMQualifierType)
					createQualifierType((CIMQualifierType<?>)element);
				else if(element instanceof CIMClass)
					createClass((CIMClass)element);
				else
					createInstance((CIMInstance)element);
			}
		}
		catch(IOException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot read the repository " + file, null, e);
		}
		// Only from here on do unknown namespaces fail and changes reach the file; during loading,
		// save returned at once.
		mFile = file;
		// The seed is written now, so the next start reads the file instead of the resource.
		if(seeded)
		{
			file.getParentFile().mkdirs();
			save();
		}
	}
	/**
	 * Nothing to do: every change is written when it is made.
	 */
	@Override
	public void shutdown()
	{
	}
	@Override
	public void initialize(ProviderHandle handle)
	{
	}
	@Override
	public void close()
	{
	}
	private static String lc(String name)
	{
		// null and "" give the same key, so a missing name and an empty one are treated alike;
		// Locale.ROOT keeps case folding independent of the default locale.
		return (null == name) ? "" : name.toLowerCase(Locale.ROOT);
	}
	private static boolean named(String filter, String name)
	{
		// A null or empty filter matches every name; otherwise the names must match ignoring case,
		// e.g. filter "antecedent" matches property "Antecedent".
		return null == filter || filter.isEmpty() || filter.equalsIgnoreCase(name);
	}
	private Namespace namespace(CIMObjectPath path) throws WBEMException
	{
		Namespace ns = mNamespaces.get(lc(path.getNamespace()));
		if(null == ns)
		{
			// Only the loaded declarations create namespaces.
			if(null != mFile)
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, "Invalid namespace: " + path);
			// During loading the namespace is stored under its lower-cased key but keeps the
			// path's spelling for the paths built later.
			ns = new Namespace(path.getNamespace());
			mNamespaces.put(lc(path.getNamespace()), ns);
		}
		return ns;
	}
	private void save() throws WBEMException
	{
		if(null == mFile)
			return;
		// Elements are collected per namespace: qualifier types, then classes in stored order
		// (each after its superclass), then instances, which is the order init needs when it
		// replays the file.
		List<Object> elements = new ArrayList<Object>();
		for(Namespace ns : mNamespaces.values())
		{
			elements.addAll(ns.mQualifierTypes.values());
			for(CIMClass cls : ns.mClasses.values())
				elements.add(cls.filterProperties(true, true));
			for(Map<CIMObjectPath, CIMInstance> instances : ns.mInstances.values())
				elements.addAll(instances.values());
		}
		// The whole document goes to a sibling temporary file first, so the previous file is
		// replaced only after the new one is fully written; a failed write leaves it untouched.
		File tmp = new File(mFile.getPath() + ".tmp");
		try
		{
			try(Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))
			{
				CIMXMLCodec.writeDeclaration(out, elements);
			}
			Files.move(tmp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot write the repository " + mFile, null, e);
		}
	}

	// Qualifier types

	@Override
	public synchronized CIMQualifierType<?> getQualifierType(CIMObjectPath path) throws WBEMException
	{
		// A missing type fails with CIM_ERR_NOT_FOUND; an unknown namespace has already failed in
		// namespace once loading is done.
		CIMQualifierType<?> qt = namespace(path).mQualifierTypes.get(lc(path.getObjectName()));
		if(null == qt)
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Qualifier type not found: " + path);
		return qt;
	}
	@Override
	public synchronized void createQualifierType(CIMQualifierType<?> qType) throws WBEMException
	{
		Namespace ns = namespace(qType.getObjectPath());
		// Names are compared ignoring case, so "Description" and "DESCRIPTION" count as the same
		// type.
		if(ns.mQualifierTypes.containsKey(lc(qType.getName())))
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Qualifier type exists: " + qType.getName());
		ns.mQualifierTypes.put(lc(qType.getName()), qType);
		save();
	}
	@Override
	public synchronized void modifyQualifierType(CIMQualifierType<?> qType) throws WBEMException
	{
		// Called only to fail with CIM_ERR_NOT_FOUND when the type is absent; modify never creates
		// one.
		getQualifierType(qType.getObjectPath());
		namespace(qType.getObjectPath()).mQualifierTypes.put(lc(qType.getName()), qType);
		save();
	}
	@Override
	public synchronized void deleteQualifierType(CIMObjectPath path) throws WBEMException
	{
		// The lookup fails first, so deleting an absent type is an error rather than a no-op.
		getQualifierType(path);
		namespace(path).mQualifierTypes.remove(lc(path.getObjectName()));
		save();
	}
	@Override
	public synchronized CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath path)
		throws WBEMException
	{
		return new CloseableAddableIterator<CIMQualifierType<?>>(namespace(path).mQualifierTypes.values());
	}

	// Classes

	@Override
	public synchronized CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers)
		throws WBEMException
	{
		CIMClass cls = namespace(path).mClasses.get(lc(path.getObjectName()));
		if(null == cls)
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Class not found: " + path);
		// Stored classes already carry their inherited members; filterProperties cuts them down to
		// the caller's localOnly and includeQualifiers choice.
		return cls.filterProperties(localOnly, includeQualifiers);
	}
	@Override
	public synchronized void createClass(CIMClass cls) throws WBEMException
	{
		Namespace ns = namespace(cls.getObjectPath());
		if(ns.mClasses.containsKey(lc(cls.getName())))
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Class exists: " + cls.getName());
		// resolve fails with CIM_ERR_INVALID_SUPERCLASS when the superclass is not stored yet, so
		// a class has to be created after its superclass.
		ns.mClasses.put(lc(cls.getName()), resolve(ns, cls));
		save();
	}
	/**
	 * Replaces the class; it is put last, after its (possibly new) superclass.
	 */
	@Override
	public synchronized void modifyClass(CIMClass cls) throws WBEMException
	{
		getClass(cls.getObjectPath(), false, false);
		Namespace ns = namespace(cls.getObjectPath());
		// Resolved before the old entry is removed, so a failing resolve leaves the stored class
		// in place.
		CIMClass resolved = resolve(ns, cls);
		// Removing first makes put append the key at the end of the LinkedHashMap; a plain put on
		// an existing key keeps its old position, and save could then write the class before a
		// newly named superclass.
		ns.mClasses.remove(lc(cls.getName()));
		ns.mClasses.put(lc(cls.getName()), resolved);
		save();
	}
	/**
	 * Deletes the class with its subclasses and their instances.
	 */
	@Override
	public synchronized void deleteClass(CIMObjectPath path) throws WBEMException
	{
		getClass(path, false, false);
		Namespace ns = namespace(path);
		List<String> deleted = new ArrayList<String>();
		// Names are gathered first, because removing entries while iterating the key set would
		// throw ConcurrentModificationException; isA also matches the class itself. For C extends
		// B extends A, deleting B collects B and C but not A.
		for(String name : ns.mClasses.keySet())
		{
			if(isA(ns, name, path.getObjectName()))
				deleted.add(name);
		}
		for(String name : deleted)
		{
			ns.mClasses.remove(name);
			// Instances are kept per exact class, so dropping each collected class's entry removes
			// every instance at or below the deleted class.
			ns.mInstances.remove(name);
		}
		save();
	}
	/**
	 * @param path Names the class whose subclasses are listed; none (null or "") lists from the top.
	 */
	@Override
	public synchronized CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep,
		boolean localOnly, boolean includeQualifiers) throws WBEMException
	{
		Namespace ns = namespace(path);
		String name = path.getObjectName();
		// A null or empty name is allowed and means the top; a named class that is not stored
		// fails.
		if(!lc(name).isEmpty() && !ns.mClasses.containsKey(lc(name)))
			throw WBEMOperationErrors.getClassNotFoundException(path, WBEMOperation.ENUMERATECLASSES, null);
		List<CIMClass> out = new ArrayList<CIMClass>();
		for(CIMClass cls : ns.mClasses.values())
		{
			// Deep lists every descendant but the class itself; with no name isA is always true,
			// so all classes are listed. Shallow lists direct subclasses only; with no name a root
			// class's null superclass gives "" and matches, so only the root classes are listed.
			if(deep ? !cls.getName().equalsIgnoreCase(name) && isA(ns, cls.getName(), name)
					: lc(cls.getSuperClassName()).equals(lc(name)))
				out.add(cls.filterProperties(localOnly, includeQualifiers));
		}
		return new CloseableAddableIterator<CIMClass>(out);
	}
	/**
	 * @return Whether the class is the ancestor or inherits from it; every class is
	 * of the ancestor null or "".
	 */
	private static boolean isA(Namespace ns, String className, String ancestor)
	{
		if(lc(ancestor).isEmpty())
			return true;
		// Walks up the superclass chain and stops at a name that is not stored. With C extends B
		// extends A, isA(ns, "C", "A") checks C, then B, then A and returns true; isA(ns, "A",
		// "C") reaches A's null superclass and returns false.
		for(String name = className; null != name; )
		{
			if(name.equalsIgnoreCase(ancestor))
				return true;
			CIMClass cls = ns.mClasses.get(lc(name));
			name = (null == cls) ? null : cls.getSuperClassName();
		}
		return false;
	}
	/**
	 * @return The class with the qualifiers, properties and methods of its
	 * superclass, marked propagated, unless the class has its own of that name.
	 */
	private static CIMClass resolve(Namespace ns, CIMClass cls) throws WBEMException
	{
		String name = cls.getName();
		String superName = cls.getSuperClassName();
		CIMClass parent = null;
		if(!lc(superName).isEmpty())
		{
			parent = ns.mClasses.get(lc(superName));
			// The superclass is stored, and so already resolved, so copying one level brings in
			// the members of every ancestor.
			if(null == parent)
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_SUPERCLASS, "Superclass not found: " + superName);
		}
		Map<String, CIMClassProperty<?>> props = new LinkedHashMap<String, CIMClassProperty<?>>();
		Map<String, CIMMethod<?>> methods = new LinkedHashMap<String, CIMMethod<?>>();
		if(null != parent)
		{
			// Inherited properties keep their key flag and origin class, are marked propagated,
			// and take only the superclass's qualifiers that are not restricted.
			for(CIMClassProperty<?> p : parent.getProperties())
				props.put(lc(p.getName()), property(p, qualifiers(p.getQualifiers(), null), p.isKey(), true,
					p.getOriginClass()));
			for(CIMMethod<?> m : parent.getMethods())
				methods.put(lc(m.getName()), method(m, qualifiers(m.getQualifiers(), null), true, m.getOriginClass()));
		}
		for(CIMClassProperty<?> p : cls.getProperties())
		{
			CIMClassProperty<?> inherited = props.get(lc(p.getName()));
			// The Key qualifier is what a stored class keeps of a key.
			CIMQualifier<?>[] own = p.getQualifiers();
			// A property flagged as key without a Key qualifier gets KEY appended to a copied
			// array, so the stored and saved class still marks it as a key.
			if(p.isKey() && null == p.getQualifier(CQN_KEY))
			{
				own = Arrays.copyOf(own, own.length + 1);
				own[own.length - 1] = KEY;
			}
			// An own property replaces the inherited one of the same name unless it is marked
			// propagated, in which case the inherited copy stays; it is a key if either side is,
			// and this class becomes its origin.
			if(null == inherited || !p.isPropagated())
				props.put(lc(p.getName()), property(p,
					qualifiers((null == inherited) ? null : inherited.getQualifiers(), own),
					p.isKey() || (null != inherited && inherited.isKey()), false, name));
		}
		for(CIMMethod<?> m : cls.getMethods())
		{
			CIMMethod<?> inherited = methods.get(lc(m.getName()));
			// Methods follow the same rule as properties: an own method that is not marked
			// propagated wins, with this class as its origin.
			if(null == inherited || !m.isPropagated())
				methods.put(lc(m.getName()), method(m,
					qualifiers((null == inherited) ? null : inherited.getQualifiers(), m.getQualifiers()), false, name));
		}
		// The path uses the namespace's stored spelling, and the class qualifiers merge with the
		// superclass's the same way member qualifiers do.
		return new CIMClass(new CIMObjectPath(name, ns.mName), superName,
			qualifiers((null == parent) ? null : parent.getQualifiers(), cls.getQualifiers()),
			props.values().toArray(new CIMClassProperty<?>[props.size()]),
			methods.values().toArray(new CIMMethod<?>[methods.size()]));
	}
	/**
	 * @return The inherited qualifiers that are not restricted, marked propagated,
	 * with the own ones replacing those of the same name.
	 */
	private static CIMQualifier<?>[] qualifiers(CIMQualifier<?>[] inherited, CIMQualifier<?>[] own)
	{
		// Keys are lower-cased names, so an own qualifier replaces an inherited one whatever its
		// case; the LinkedHashMap keeps the inherited ones first.
		Map<String, CIMQualifier<?>> out = new LinkedHashMap<String, CIMQualifier<?>>();
		for(CIMQualifier<?> q : (null == inherited) ? new CIMQualifier<?>[0] : inherited)
		{
			// Example: with inherited Description (TOSUBCLASS) and Abstract (RESTRICTED) and an
			// own Description, Abstract is dropped, and Description is copied as propagated and
			// then replaced by the own one.
			if(0 == (q.getFlavor() & CIMFlavor.RESTRICTED))
				out.put(lc(q.getName()), propagated(q));
		}
		for(CIMQualifier<?> q : (null == own) ? new CIMQualifier<?>[0] : own)
		{
			// An own qualifier that is marked propagated only fills a gap and never overrides the
			// inherited copy.
			if(!q.isPropagated() || !out.containsKey(lc(q.getName())))
				out.put(lc(q.getName()), q);
		}
		return out.values().toArray(new CIMQualifier<?>[out.size()]);
	}
	private static <E> CIMQualifier<E> propagated(CIMQualifier<E> q)
	{
		// Rebuilt with the propagated flag set; name, type, value and flavor carry over.
		return new CIMQualifier<E>(q.getName(), q.getDataType(), q.getValue(), q.getFlavor(), true);
	}
	private static <E> CIMClassProperty<E> property(CIMClassProperty<E> p, CIMQualifier<?>[] qualifiers,
		boolean key, boolean propagated, String originClass)
	{
		return new CIMClassProperty<E>(p.getName(), p.getDataType(), p.getValue(), qualifiers, key, propagated,
			originClass);
	}
	private static <E> CIMMethod<E> method(CIMMethod<E> m, CIMQualifier<?>[] qualifiers, boolean propagated,
		String originClass)
	{
		return new CIMMethod<E>(m.getName(), m.getReturnType(), qualifiers, m.getParameters(), propagated,
			originClass);
	}

	// Instances

	/**
	 * @return The path cut down to its class's keys (those of references too), without
	 * host and namespace: equal paths of one instance give equal ids.
	 */
	private static CIMObjectPath id(Namespace ns, CIMObjectPath path)
	{
		CIMClass cls = ns.mClasses.get(lc(path.getObjectName()));
		// A path of an unknown class keeps its own keys; a known class supplies its key names in
		// declared order, so the order of keys in the given path does not matter.
		CIMProperty<?>[] keys = (null == cls) ? path.getKeys() : cls.getKeys();
		CIMProperty<?>[] values = new CIMProperty<?>[keys.length];
		for(int i = 0; i < keys.length; i++)
		{
			Object value = path.getKeyValue(keys[i].getName());
			// Reference-valued keys are cut down the same way, recursively, so a reference
			// compares by the referenced instance's keys alone.
			if(value instanceof CIMObjectPath)
				value = id(ns, (CIMObjectPath)value);
			// The data type is left null; only the name, the value and the key flag carry over.
			values[i] = new CIMProperty<Object>(keys[i].getName(), null, value, true);
		}
		// Host and namespace are null, so the same instance reached through paths with different
		// hosts or namespaces gives the same id.
		return new CIMObjectPath(null, null, null, null, path.getObjectName(), values);
	}
	/**
	 * @return The instances of exactly the class of the path.
	 * @throws WBEMException CIM_ERR_INVALID_CLASS when the class does not exist.
	 */
	private static Map<CIMObjectPath, CIMInstance> instances(Namespace ns, CIMObjectPath path, WBEMOperation op)
		throws WBEMException
	{
		// The class must be stored, which lets callers fetch it from mClasses afterwards; only
		// that class's own map is returned, without subclass instances.
		if(!ns.mClasses.containsKey(lc(path.getObjectName())))
			throw WBEMOperationErrors.getClassNotFoundException(path, op, null);
		// The map is created empty on first use, so a later get by class name after a successful
		// find never returns null.
		return ns.mInstances.computeIfAbsent(lc(path.getObjectName()),
			k -> new LinkedHashMap<CIMObjectPath, CIMInstance>());
	}
	private CIMInstance find(CIMObjectPath path, WBEMOperation op) throws WBEMException
	{
		Namespace ns = namespace(path);
		// The lookup uses the id, so the host, the namespace and entries that are not keys in the
		// given path don't affect it.
		CIMInstance instance = instances(ns, path, op).get(id(ns, path));
		if(null == instance)
			throw WBEMOperationErrors.getInstanceNotFoundException(path, op, null);
		return instance;
	}
	/**
	 * Adds the instance, if it matches the filter query, cut down to the property list.
	 */
	private static void select(List<CIMInstance> out, CIMInstance instance, String[] propertyList,
		String filterQueryLanguage, String filterQuery, WBEMOperation op) throws WBEMException
	{
		// Runs the instance through FQLParser with the given filter language, query and property
		// list; whatever it yields is added, so an instance that doesn't match adds nothing.
		CloseableIterator<CIMInstance> selected =
			FQLParser.evaluate(instance, filterQueryLanguage, filterQuery, propertyList, op);
		while(selected.hasNext())
			out.add(selected.next());
	}
	/**
	 * Stores the instance, with every property of its class, under the path made
	 * of its class's keys, whose values come from its properties or else from its path.
	 */
	@Override
	public synchronized CIMObjectPath createInstance(CIMInstance instance) throws WBEMException
	{
		CIMObjectPath path = instance.getObjectPath();
		Namespace ns = namespace(path);
		Map<CIMObjectPath, CIMInstance> instances = instances(ns, path, WBEMOperation.CREATEINSTANCE);
		CIMClass cls = ns.mClasses.get(lc(path.getObjectName()));
		// cls is not null here, because instances has checked that the class is stored.
		CIMClassProperty<?>[] keys = cls.getKeys();
		CIMProperty<?>[] keyValues = new CIMProperty<?>[keys.length];
		for(int i = 0; i < keys.length; i++)
		{
			// Example: for class Foo with key Id, an instance with property Id=7 and a path
			// without keys gives Foo.Id=7; with the property null, Id comes from the path; with
			// both null, CIM_ERR_INVALID_PARAMETER.
			Object value = instance.getPropertyValue(keys[i].getName());
			if(null == value)
				value = path.getKeyValue(keys[i].getName());
			if(null == value)
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Key " + keys[i].getName() + " missing: " + path);
			keyValues[i] = new CIMProperty<Object>(keys[i].getName(), keys[i].getDataType(), value, true);
		}
		// The returned path names the namespace and the class in stored spelling, with its keys in
		// class order.
		CIMObjectPath op = new CIMObjectPath(null, null, null, ns.mName, cls.getName(), keyValues);
		CIMObjectPath id = id(ns, op);
		// Duplicates are found by id, so a second instance with the same key values fails whatever
		// host or path spelling it uses.
		if(instances.containsKey(id))
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, "Instance exists: " + op);
		// Every property of the class is kept: one not given is NULL, or the class's default.
		List<CIMProperty<?>> all = new ArrayList<CIMProperty<?>>();
		// Each class property starts with the class's default value and flags.
		for(CIMClassProperty<?> p : cls.getProperties())
			all.add(new CIMProperty<Object>(p.getName(), p.getDataType(), p.getValue(), p.isKey(), p.isPropagated(),
				p.getOriginClass()));
		// The given properties are laid over the class's, then the key values last, so a key taken
		// from the path is stored even when the given property was null.
		instances.put(id, new CIMInstance(op, all.toArray(new CIMProperty<?>[all.size()]))
			.deriveInstance(instance.getProperties()).deriveInstance(keyValues));
		save();
		// Callers get the built path, not the instance's own.
		return op;
	}
	@Override
	public synchronized CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
	{
		return find(path, WBEMOperation.GETINSTANCE).filterProperties(propertyList);
	}
	/**
	 * Sets the properties of the listed names (all, if the list is null) to those of the instance.
	 */
	@Override
	public synchronized void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException
	{
		CIMObjectPath path = instance.getObjectPath();
		// find checks first that the class and the instance exist, so the class map fetched below
		// is not null.
		CIMInstance stored = find(path, WBEMOperation.MODIFYINSTANCE);
		Namespace ns = namespace(path);
		ns.mInstances.get(lc(path.getObjectName())).put(id(ns, path),
			stored.deriveInstance(instance.filterProperties(propertyList).getProperties()));
		save();
	}
	@Override
	public synchronized void deleteInstance(CIMObjectPath path) throws WBEMException
	{
		// The existence check makes deleting an absent instance fail with not found instead of
		// doing nothing.
		find(path, WBEMOperation.DELETEINSTANCE);
		Namespace ns = namespace(path);
		ns.mInstances.get(lc(path.getObjectName())).remove(id(ns, path));
		save();
	}
	@Override
	public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath,
		String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
		throws WBEMException
	{
		List<CIMInstance> out = new ArrayList<CIMInstance>();
		// Lists only instances of exactly this class, each passed through the filter and the
		// property list.
		for(CIMInstance instance : instances(namespace(classPath), classPath, WBEMOperation.ENUMERATEINSTANCES).values())
			select(out, instance, propertyList, filterQueryLanguage, filterQuery, WBEMOperation.ENUMERATEINSTANCES);
		return new CloseableAddableIterator<CIMInstance>(out);
	}
	@Override
	public synchronized CloseableIterator<CIMInstance> execQuery(CIMObjectPath classPath, String query,
		String queryLanguage) throws WBEMException
	{
		// An unknown language fails in the factory; a query that the language's parser rejects
		// fails as invalid.
		WBEMQuery q = WBEMQueryLanguageFactory.getQuery(queryLanguage);
		if(!q.initialize(query))
			throw WBEMOperationErrors.getInvalidQueryException(classPath, queryLanguage, query,
				WBEMOperation.EXECUTEQUERY, null);
		List<CIMInstance> out = new ArrayList<CIMInstance>();
		// Instances come only from the class of classPath; each one that meets the condition is
		// added after apply cuts it down to the selected properties.
		for(CIMInstance instance : instances(namespace(classPath), classPath, WBEMOperation.EXECUTEQUERY).values())
		{
			if(q.evaluate(instance))
				out.add(q.apply(instance));
		}
		return new CloseableAddableIterator<CIMInstance>(out);
	}
	/**
	 * Static instances have no methods.
	 */
	@Override
	public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
		throws WBEMException
	{
		// Takes no lock, because it reads no state.
		throw WBEMOperationErrors.getMethodNotSupportedException(path, methodName, WBEMOperation.INVOKEMETHOD);
	}

	// Associations

	@Override
	public synchronized CloseableIterator<CIMClass> associatorClasses(CIMObjectPath path, String assocClass,
		String resultClass, String role, String resultRole, boolean includeQualifiers) throws WBEMException
	{
		// Returns the classes at the other end of the matching associations.
		return walk(path, assocClass, resultClass, role, resultRole, true, includeQualifiers);
	}
	/**
	 * A resultClass keeps the association classes whose other reference names a
	 * subclass or a superclass of it.
	 */
	@Override
	public synchronized CloseableIterator<CIMClass> referenceClasses(CIMObjectPath path, String assocClass,
		String role, String resultClass, boolean includeQualifiers) throws WBEMException
	{
		// With no resultRole, any other reference of a matching association counts.
		return walk(path, assocClass, resultClass, role, null, false, includeQualifiers);
	}
	/**
	 * Walks the association classes (assocClass or its subclasses) with a
	 * reference named role to the class of the path or a superclass of it, and
	 * another reference named resultRole to a class of resultClass.
	 * @param associators true for the classes at the other end, false for the association classes.
	 */
	private CloseableIterator<CIMClass> walk(CIMObjectPath path, String assocClass, String resultClass,
		String role, String resultRole, boolean associators, boolean includeQualifiers) throws WBEMException
	{
		Namespace ns = namespace(path);
		Map<String, CIMClass> out = new LinkedHashMap<String, CIMClass>();
		for(CIMClass assoc : ns.mClasses.values())
		{
			// An assocClass of null or "" admits every association class, since isA then returns
			// true.
			if(!assoc.isAssociation() || !isA(ns, assoc.getName(), assocClass))
				continue;
			for(CIMClassProperty<?> ref : assoc.getProperties())
			{
				// The source end must be a reference named role whose referenced class is the
				// path's class or one of its superclasses, so a subclass matches associations
				// declared for its parent.
				if(!isReference(ref, role) || !isA(ns, path.getObjectName(), ref.getDataType().getRefClassName()))
					continue;
				for(CIMClassProperty<?> other : assoc.getProperties())
				{
					// other == ref compares property objects, so the source reference is skipped
					// while another reference to the same class is still a candidate.
					if(other == ref || !isReference(other, resultRole))
						continue;
					String otherClass = other.getDataType().getRefClassName();
					// For associators, the class at the other end must be stored here; a reference
					// to an unknown class adds nothing.
					CIMClass cls = associators ? ns.mClasses.get(lc(otherClass)) : assoc;
					// Example: Assoc has Antecedent referring to A and Dependent referring to B;
					// for a path of A1 extends A and an empty resultClass, associators gives B and
					// references gives Assoc. For references, resultClass may also be a subclass
					// of the referenced class.
					if(null != cls && (isA(ns, otherClass, resultClass) || (!associators && isA(ns, resultClass, otherClass))))
						out.put(lc(cls.getName()), cls.filterProperties(false, includeQualifiers));
				}
			}
		}
		return new CloseableAddableIterator<CIMClass>(out.values());
	}
	private static boolean isReference(CIMProperty<?> prop, String name)
	{
		return CIMDataType.REFERENCE == prop.getDataType().getType() && named(name, prop.getName());
	}
	/**
	 * @return The reference named role (any, if none) of the association instance
	 * that refers to the instance with the id, else null.
	 */
	private static CIMProperty<?> refersTo(Namespace ns, CIMInstance assoc, String role, CIMObjectPath id)
	{
		for(CIMProperty<?> ref : assoc.getProperties())
		{
			// Compares ids, so references to the same instance match whatever host or namespace
			// they carry; a role of null or "" accepts any reference.
			if(ref.getValue() instanceof CIMObjectPath && named(role, ref.getName())
					&& id.equals(id(ns, (CIMObjectPath)ref.getValue())))
				return ref;
		}
		return null;
	}
	/**
	 * The instances that the stored instances of the association class join
	 * to objectPath, fetched through the server (their provider may not be the
	 * repository); dangling references are skipped.
	 */
	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocClassPath, CIMObjectPath objectPath,
		String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
		String filterQuery, boolean continueOnError) throws WBEMException
	{
		List<CIMObjectPath> targets = new ArrayList<CIMObjectPath>();
		// Targets are collected under the lock, which is released before the fetches below; those
		// go through the provider client and may reach other providers.
		synchronized(this)
		{
			Namespace ns = namespace(assocClassPath);
			CIMObjectPath id = id(ns, objectPath);
			for(CIMInstance assoc : instances(ns, assocClassPath, WBEMOperation.ASSOCIATORS).values())
			{
				CIMProperty<?> ref = refersTo(ns, assoc, role, id);
				if(null == ref)
					continue;
				for(CIMProperty<?> other : assoc.getProperties())
				{
					// Takes the other reference values named resultRole and skips the one that
					// matched the source.
					if(other == ref || !(other.getValue() instanceof CIMObjectPath) || !named(resultRole, other.getName()))
						continue;
					CIMObjectPath target = (CIMObjectPath)other.getValue();
					// resultClass is checked against the target's class chain in this namespace; a
					// target class that is not stored matches only its own name or an empty
					// resultClass.
					if(isA(ns, target.getObjectName(), resultClass))
						targets.add(lc(target.getNamespace()).isEmpty() ? new CIMObjectPath(null, null, null,
							ns.mName, target.getObjectName(), target.getKeys()) : target);
				}
			}
		}
		List<CIMInstance> out = new ArrayList<CIMInstance>();
		for(CIMObjectPath target : targets)
		{
			try
			{
				select(out, mProviderClient.getInstance(target, null), propertyList, filterQueryLanguage,
					filterQuery, WBEMOperation.ASSOCIATORS);
			}
			catch(WBEMException e)
			{
				// A target that no longer exists is skipped; any other error ends the whole call.
				if(WBEMException.CIM_ERR_NOT_FOUND != e.getID())
					throw e;
			}
		}
		return new CloseableAddableIterator<CIMInstance>(out);
	}
	@Override
	public synchronized CloseableIterator<CIMInstance> references(CIMObjectPath assocClassPath,
		CIMObjectPath objectPath, String role, String[] propertyList, String filterQueryLanguage,
		String filterQuery, boolean continueOnError) throws WBEMException
	{
		Namespace ns = namespace(assocClassPath);
		CIMObjectPath id = id(ns, objectPath);
		List<CIMInstance> out = new ArrayList<CIMInstance>();
		for(CIMInstance assoc : instances(ns, assocClassPath, WBEMOperation.REFERENCES).values())
		{
			// Each stored association instance of exactly the given class that points at the
			// source through role is filtered and returned itself.
			if(null != refersTo(ns, assoc, role, id))
				select(out, assoc, propertyList, filterQueryLanguage, filterQuery, WBEMOperation.REFERENCES);
		}
		return new CloseableAddableIterator<CIMInstance>(out);
	}
}
