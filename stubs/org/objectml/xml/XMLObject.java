/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * An XML document kept in a file.
 */
public class XMLObject {
	File file;

	public XMLObject(File file) {
		this.file = file;
	}

	/**
	 * The parsed document, or null when the file is missing.
	 */
	public Document getDocument() throws XMLException {
		if (!file.exists()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new XMLException(e);
		}
	}
}
