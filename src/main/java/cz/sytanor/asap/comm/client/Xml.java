/*
 * Wraps one DOM element and its owning document to parse XML from files, streams, bytes or
 * strings, find child elements by name pattern, read and write attributes and text, build new
 * elements, and serialize back to text or bytes. Parsing draws builders from factories made once
 * in the static block, with external entities and DTD loading off unless the caller supplies an
 * entity resolver. Navigation and building methods return new wrappers around elements of the same
 * document, so edits through any wrapper change the shared tree. Most query and edit methods treat
 * a null element, as in EMPTY, as empty results rather than throwing.
 */
package cz.sytanor.asap.comm.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Xml
{
	/**
	 * Shared factory that expands entity references; used by most parsing paths.
	 */
	private static DocumentBuilderFactory dbf;
	/**
	 * Same hardening as dbf but leaves entity references unexpanded; chosen when a caller asks for
	 * no expansion and gives no resolver.
	 */
	private static DocumentBuilderFactory dbf2;
	private static TransformerFactory tf;

	/**
	 * Factories are built once per class load; a failure is only printed, which leaves the field
	 * null.
	 */
	static
	{
		try
		{
			dbf = dbf(true);
			dbf2 = dbf(false);
			tf = TransformerFactory.newInstance();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static DocumentBuilderFactory dbf(boolean expandEntRefs)
	{
		return dbf(expandEntRefs, false);
	}

	/**
	 * With externalEntities false, external general and parameter entities, external DTD loading
	 * and XInclude are all switched off.
	 */
	private static DocumentBuilderFactory dbf(boolean expandEntRefs, boolean externalEntities)
	{
		DocumentBuilderFactory ret;
		ret = DocumentBuilderFactory.newInstance();
		ret.setExpandEntityReferences(expandEntRefs);
		if (!externalEntities)
		{
			setFeature(ret, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(ret, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(ret, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			ret.setXIncludeAware(false);
		}
		return ret;
	}

	/**
	 * A parser that rejects a feature name throws here; the error is printed and the factory is
	 * still returned with its other settings.
	 */
	private static void setFeature(DocumentBuilderFactory factory, String name, boolean value)
	{
		try
		{
			factory.setFeature(name, value);
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shared wrapper with no document or element, returned by lookups that find nothing so callers
	 * can keep chaining.
	 */
	public static final Xml EMPTY = new Xml();

	private Xml()
	{
	}

	/**
	 * doc owns el; el is the element every query and edit works on, not necessarily the document
	 * root.
	 */
	private Document doc;
	private Element el;

	/**
	 * Creates a fresh document whose root element has the given name.
	 */
	public Xml(String documentElementName)
	{
		try
		{
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		el = doc.createElement(documentElementName);
		doc.appendChild(el);
	}

	public Xml(Element element)
	{
		el = element;
		doc = element.getOwnerDocument();
	}

	/**
	 * Only a regular file is parsed; a missing path or directory leaves doc and el null, so the
	 * wrapper acts like EMPTY.
	 */
	public Xml(File file)
	{
		if (file.isFile())
		{
			FileInputStream in = null;
			try
			{
				in = new FileInputStream(file);
				doc = dbf.newDocumentBuilder().parse(in);
				el = doc.getDocumentElement();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	public Xml(Document document)
	{
		el = document.getDocumentElement();
		doc = document;
	}

	public Xml(InputStream in)
	{
		try
		{
			doc = dbf.newDocumentBuilder().parse(in);
			el = doc.getDocumentElement();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A non-null resolver gets a new factory that allows external entities so the resolver can
	 * supply them; otherwise the shared dbf or dbf2 is picked by the expansion flag.
	 */
	public Xml(InputStream in, EntityResolver entityResolver, boolean expandEntityReferences)
	{
		try
		{
			DocumentBuilderFactory factory = entityResolver != null ? dbf(expandEntityReferences, true)
					: (expandEntityReferences ? dbf : dbf2);
			DocumentBuilder db = factory.newDocumentBuilder();
			db.setEntityResolver(entityResolver);
			doc = db.parse(in);
			el = doc.getDocumentElement();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Xml(byte[] bytes)
	{
		this(new ByteArrayInputStream(bytes));
	}

	public Xml(byte[] bytes, EntityResolver entityResolver, boolean expandEntityReferences)
	{
		this(new ByteArrayInputStream(bytes), entityResolver, expandEntityReferences);
	}

	/**
	 * Delegates to createInstanceFromString.
	 */
	@Deprecated
	public static Xml createInstanceFormString(String content)
	{
		return createInstanceFromString(content);
	}

	/**
	 * Returns null, not EMPTY, when parsing fails.
	 */
	public static Xml createInstanceFromString(String content)
	{
		try
		{
			InputSource is = new InputSource(new StringReader(content));
			Document document = dbf.newDocumentBuilder().parse(is);
			return new Xml(document);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Document getDoc()
	{
		return doc;
	}

	public Element getEl()
	{
		return el;
	}

	/**
	 * Looks only at direct children, in document order, and returns the first element whose name
	 * matches the whole pattern. The name is a regular expression, so item("ns:.*") finds the
	 * first child named with that prefix and a literal dot must be escaped.
	 */
	public Xml item(String nodeNameRegExp)
	{
		if (el != null)
		{
			Node curr = el.getFirstChild();
			String rex = "^" + nodeNameRegExp + "$";
			while (curr != null)
			{
				if (curr.getNodeType() == Node.ELEMENT_NODE && curr.getNodeName().matches(rex))
				{
					return new Xml((Element) curr);
				}
				curr = curr.getNextSibling();
			}
		}
		return Xml.EMPTY;
	}

	/**
	 * Same matching as item, but collects every matching direct child; no match gives an empty
	 * list.
	 */
	private List<Xml> listInternal(String nodeNameRegExp)
	{
		List<Xml> list = new ArrayList<Xml>();
		if (el != null)
		{
			Node curr = el.getFirstChild();
			String rex = "^" + nodeNameRegExp + "$";
			while (curr != null)
			{
				if (curr.getNodeType() == Node.ELEMENT_NODE && curr.getNodeName().matches(rex))
				{
					list.add(new Xml((Element) curr));
				}
				curr = curr.getNextSibling();
			}
		}
		return list;
	}

	public Xml[] list(String nodeNameRegExp)
	{
		List<Xml> listInternal = listInternal(nodeNameRegExp);
		return listInternal.toArray(new Xml[listInternal.size()]);
	}

	/**
	 * A null value removes the attribute instead of setting it; returns this for chaining.
	 */
	public Xml setAtt(String name, String value)
	{
		if (el != null)
		{
			if (value != null)
			{
				el.setAttribute(name, value);
			}
			else
			{
				el.removeAttribute(name);
			}
		}
		return this;
	}

	/**
	 * The boxed overloads pass null through so a null number or flag also removes the attribute.
	 */
	public Xml setAtt(String attName, Integer value)
	{
		if (value != null)
		{
			setAtt(attName, value.toString());
		}
		else
		{
			setAtt(attName, (String) null);
		}
		return this;
	}

	public Xml setAtt(String attName, Long value)
	{
		if (value != null)
		{
			setAtt(attName, value.toString());
		}
		else
		{
			setAtt(attName, (String) null);
		}
		return this;
	}

	public Xml setAtt(String attName, Boolean value)
	{
		if (value != null)
		{
			setAtt(attName, value.toString());
		}
		else
		{
			setAtt(attName, (String) null);
		}
		return this;
	}

	/**
	 * Holds the lock on the shared Text.NUMBER_FORMAT while formatting, so calls from several
	 * threads do not use it at once.
	 */
	public Xml setAtt(String attName, Double value)
	{
		if (value != null)
		{
			synchronized (Text.NUMBER_FORMAT)
			{
				setAtt(attName, Text.NUMBER_FORMAT.format(value));
			}
		}
		else
		{
			setAtt(attName, (String) null);
		}
		return this;
	}

	/**
	 * Returns "" both for a missing attribute and for one set to an empty value.
	 */
	public String getAtt(String name)
	{
		if (el != null)
		{
			Attr attNode = el.getAttributeNode(name);
			if (attNode == null)
			{
				return "";
			}
			return attNode.getValue();
		}
		return "";
	}

	/**
	 * Unlike getAtt, a missing attribute is passed to Text as null, so absence can be told apart
	 * from an empty value.
	 */
	public Text getAttValue(String name)
	{
		if (el != null)
		{
			Attr attNode = el.getAttributeNode(name);
			if (attNode == null)
			{
				return new Text(null);
			}
			else
			{
				return new Text(attNode.getValue());
			}
		}
		return new Text(null);
	}

	/**
	 * Serializes el and its subtree with indentation; a non-empty encoding sets the output
	 * encoding. Returns null on any transformer error.
	 */
	private ByteArrayOutputStream toInternalOut(boolean omitXmlDeclaration, String encoding)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (omitXmlDeclaration)
			{
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			if (encoding != null && !encoding.isEmpty())
			{
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			}
			DOMSource source = new DOMSource(el);
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
			return out;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public String toString(boolean omitXmlDeclaration)
	{
		ByteArrayOutputStream out = toInternalOut(omitXmlDeclaration, null);
		if (out != null)
		{
			// the transformer writes UTF-8 when no encoding is given
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		return null;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	public byte[] toByteArray(boolean omitXmlDeclaration)
	{
		ByteArrayOutputStream out = toInternalOut(omitXmlDeclaration, null);
		if (out != null)
		{
			return out.toByteArray();
		}
		return null;
	}

	/**
	 * Bytes come out in the given encoding, which the output also declares.
	 */
	public byte[] toByteArray(String encoding)
	{
		ByteArrayOutputStream out = toInternalOut(false, encoding);
		if (out != null)
		{
			return out.toByteArray();
		}
		return null;
	}

	public InputStream toStream()
	{
		return toStream(false);
	}

	public InputStream toStream(boolean omitXmlDeclaration)
	{
		ByteArrayOutputStream out = toInternalOut(omitXmlDeclaration, null);
		if (out != null)
		{
			byte[] xml = out.toByteArray();
			return new ByteArrayInputStream(xml);
		}
		return null;
	}

	/**
	 * Appends a new child element to el and returns a wrapper for that child, not for this.
	 */
	public Xml add(String name)
	{
		if (el != null)
		{
			Element child = el.getOwnerDocument().createElement(name);
			el.appendChild(child);
			return new Xml(child);
		}
		return Xml.EMPTY;
	}

	/**
	 * importNode makes a deep copy owned by this document, which is then appended; the passed
	 * element stays in its own tree.
	 */
	public Xml importFrom(Element element)
	{
		if (el != null && element != null)
		{
			Element imported = (Element) el.getOwnerDocument().importNode(element, true);
			el.appendChild(imported);
			return new Xml(imported);
		}
		return Xml.EMPTY;
	}

	/**
	 * Texts are trimmed, and children whose text is empty are left out.
	 */
	public List<String> toList(String nodeNameRegExp)
	{
		List<Xml> listInternal = listInternal(nodeNameRegExp);
		List<String> texts = new ArrayList<String>(listInternal.size());
		for (Xml xml : listInternal)
		{
			String text = xml.getText();
			if (text.length() > 0)
			{
				texts.add(text);
			}
		}
		return texts;
	}

	/**
	 * Children with an empty or missing key attribute are skipped; when two share a key, the later
	 * child's text wins.
	 */
	public Map<String, String> toMap(String nodeNameRegExp, String keyAttName)
	{
		List<Xml> listInternal = listInternal(nodeNameRegExp);
		Map<String, String> texts = new HashMap<String, String>(listInternal.size());
		for (Xml xml : listInternal)
		{
			String key = xml.getAtt(keyAttName);
			if (key.length() > 0)
			{
				texts.put(key, xml.getText());
			}
		}
		return texts;
	}

	/**
	 * getTextContent joins all descendant text, so <a> x <b>y</b> </a> gives " x y ", trimmed to
	 * "x y".
	 */
	public String getText()
	{
		String ret = "";
		if (el != null)
		{
			ret = el.getTextContent();
			if (ret != null)
			{
				ret = ret.trim();
			}
			else
			{
				ret = "";
			}
		}
		return ret;
	}

	public Text getTextValue()
	{
		return new Text(getText());
	}

	public String getName()
	{
		return el != null ? el.getNodeName() : "";
	}

	/**
	 * Returns "" only for a null element; an element without a namespace gives getNamespaceURI's
	 * result.
	 */
	public String getNamespace()
	{
		return el != null ? el.getNamespaceURI() : "";
	}

	public Xml addText(String text)
	{
		if (el != null)
		{
			el.appendChild(el.getOwnerDocument().createTextNode(text));
		}
		return this;
	}

	// Replaces ${name} placeholders with values from the given properties; unknown ones are kept.
	public Xml expandProperties(Properties prop)
	{
		// The regex matches the two characters "${"; splitting on it leaves each later piece
		// starting with a property name up to '}'.
		String baseSep = "[$][{]";
		String baseSepStr = "";
		String oneXml = toString();
		// Example: <a v="${x}"/> splits into <a v=" and x}"/>.
		String[] xml = oneXml.split(baseSep);
		StringBuilder newXml = new StringBuilder();
		for (String item : xml)
		{
			int pos = item.indexOf('}');
			// pos > 0 requires a non-empty name, so "${}" is never looked up and is copied back as
			// is.
			if (pos > 0)
			{
				String propName = item.substring(0, pos);
				String propValue = prop.getProperty(propName);
				if (propValue != null)
				{
					// The value is escaped for XML so characters such as < or & cannot break the
					// markup when the text is parsed again.
					newXml.append(propValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"));
					newXml.append(item.substring(pos + 1));
				}
				else
				{
					// An unknown name gets its "${" restored; baseSepStr is still empty for the
					// first piece, which came before any separator.
					newXml.append(baseSepStr);
					newXml.append(item);
				}
			}
			else
			{
				newXml.append(baseSepStr);
				newXml.append(item);
			}
			// Every piece after the first was preceded by a separator, so from here on the prefix
			// to restore is "${".
			baseSepStr = "${";
		}
		// The rebuilt text is parsed into a new document; this wrapper's own tree is left
		// unchanged.
		return new Xml(newXml.toString().getBytes());
	}

	public static void doXmlTest()
	{
	}

}
