/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.xml;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

public class XMLHelper {
	/**
	 * Identity transform of the source, without an XML declaration so that the text can be embedded.
	 */
	public static void serialize(Source source, Writer writer) throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(source, new StreamResult(writer));
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}

	public static String serialize(Source source) throws XMLException {
		StringWriter writer = new StringWriter();
		serialize(source, writer);
		return writer.toString();
	}

	public static XMLStreamWriter createXMLWriter(Writer writer) throws XMLStreamException {
		return XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
	}
}
