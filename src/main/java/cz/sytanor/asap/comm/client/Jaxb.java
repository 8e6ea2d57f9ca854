package cz.sytanor.asap.comm.client;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

public class Jaxb<T> {

	private JAXBContext jaxb;
	/**
	 * Static lock: context creation is serialized across all instances.
	 */
	private static Object syncConstructObject = new Object();
	private T objectFactory;  

	public Jaxb(Class<?>... clsList) throws JAXBException {
		synchronized (syncConstructObject) {
			this.jaxb = JAXBContext.newInstance(clsList);
		}
	}

	public Jaxb(String ... packageNames) throws JAXBException {
		synchronized (syncConstructObject) {
			StringBuffer packageList = new StringBuffer(500);

			for (String pkgName : packageNames) {
				if(packageList.length() > 0) {
					// JAXBContext.newInstance(String) expects package names separated by ':'.
					packageList.append(":");
				}
				packageList.append(pkgName);
			}
			this.jaxb = JAXBContext.newInstance(packageList.toString());
		}
	}

	public T getObjectFactory() {
		return objectFactory;
	}

	public void setObjectFactory(T objectFactory) {
		this.objectFactory = objectFactory;
	}

	public JAXBContext getJaxb() {
		return jaxb;
	}

	/**
	 * Returns QName of specified object.
	 * - Method trie to determine in following order
	 *  - If the object has @XmlType annotation and annotation contain 'name' specified (xmlType.name), then used as name.
	 *  - if not look at @XmlRootElement.name
	 *  - namespace from @XmlRootElement.namespace, if not set look at @XmlSchema.namespace 
	 * @param object - object
	 * @return QName
	 */
	public static QName getQName(Object object) {
		return getQName(object.getClass());
	}
	/**
	 * Returns QName of specified object.
	 * - Method trie to determine in following order
	 *  - If the object has @XmlType annotation and annotation contain 'name' specified (xmlType.name), then used as name.
	 *  - if not look at @XmlRootElement.name
	 *  - namespace from @XmlRootElement.namespace, if not set look at @XmlSchema.namespace 
	 */
	public static QName getQName(Class xmlclass) {
		boolean nameSet = false;
		boolean namespaceSet = false;

		String name = xmlclass.getSimpleName();
		String namespace = "";

		XmlType type = (XmlType) xmlclass.getAnnotation(XmlType.class);
		// "##default" is the annotation's default and means the name was not given.
		if(type != null && !"##default".equals(type.name())) {
			name = type.name();
			nameSet = true;
		}

		XmlRootElement el = (XmlRootElement) xmlclass.getAnnotation(XmlRootElement.class);
		if(!nameSet && el != null && !"##default".equals(el.name())) {
			name = el.name();
		}

		if(!namespaceSet && el != null && !"##default".equals(el.namespace())) {
			namespace = el.namespace();
			namespaceSet = true;
		}

		// The package-level @XmlSchema namespace is used only when @XmlRootElement gives none.
		XmlSchema schema = xmlclass.getPackage().getAnnotation(XmlSchema.class);
		if(!namespaceSet && schema != null && !"##default".equals(schema.namespace())) {
			namespace = schema.namespace();
		}

		// e.g. a class with @XmlType(name="bar") and no namespace gives QName("", "bar").
		return new QName(namespace, name, "");
	}

	public Marshaller createMarshaller() throws JAXBException {
		return createMarshaller(false);
	}

	public Marshaller createMarshaller(boolean isFragment) throws JAXBException {
		Marshaller marshaller = jaxb.createMarshaller();
		// Output is always indented.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		if (isFragment) {
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		}
		return marshaller;
	}

	public Unmarshaller createUnmarshaller() throws JAXBException {
		return jaxb.createUnmarshaller();
	}

	public <U> U unmarshall(String objectXml) throws JAXBException {
		Object result =  createUnmarshaller().unmarshal(new StringReader(objectXml));
		// The unmarshaller may return a JAXBElement wrapper; it is unwrapped so callers get the
		// bound object.
		if(result instanceof JAXBElement) {
			result = ((JAXBElement)result).getValue();
		}
		// Unchecked cast; a wrong U fails with ClassCastException at the caller.
		return (U) result;
	}

	public String marshall(Object object) throws JAXBException {
		return marshall(object, false);
	}

	public String marshall(Object object, boolean isFragment) throws JAXBException {

		Marshaller marshaller = createMarshaller(isFragment);
		StringWriter writer = new StringWriter(500);

		// Classes without @XmlRootElement must be wrapped in a JAXBElement, named by getQName,
		// before they can be marshalled.
		if(object instanceof JAXBElement || object.getClass().getAnnotation(XmlRootElement.class) != null) {
			marshaller.marshal((object), writer);
		}
		else {
			QName qName = getQName(object);
			JAXBElement<Object> element = new JAXBElement(qName, object.getClass(), object.getClass(), object);
			marshaller.marshal(element, writer);
		}

		return writer.toString();
	}
}
