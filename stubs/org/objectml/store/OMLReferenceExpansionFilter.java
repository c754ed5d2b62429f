/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Replaces each oml:object that carries oml:ref with the stored object of that store-id. A ref
 * that names no stored object passes through unchanged.
 */
public class OMLReferenceExpansionFilter extends XMLFilterImpl {
	StoreCollectionBackend store;
	XMLReader storedReader;
	boolean embedding = false;
	int skipped = 0;

	public OMLReferenceExpansionFilter(StoreCollectionBackend store) {
		this.store = store;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (skipped > 0) {
			skipped++;
			return;
		}
		String ref = atts.getValue(StoreCollectionBackend.OML, "ref");
		if (!embedding && ref != null && StoreCollectionBackend.OML.equals(uri) && "object".equals(localName)) {
			File stored = store.objectFile(ref);
			if (stored.exists()) {
				embed(stored);
				skipped = 1;
				return;
			}
		}
		super.startElement(uri, localName, qName, atts);
	}

	void embed(File stored) throws SAXException {
		embedding = true;
		try {
			if (storedReader == null) {
				storedReader = XMLReaderFactory.createXMLReader();
				storedReader.setContentHandler(this);
			}
			storedReader.parse(new InputSource(stored.toURI().toString()));
		} catch (IOException e) {
			throw new SAXException(e);
		} finally {
			embedding = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (skipped > 0) {
			skipped--;
			return;
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (skipped == 0) {
			super.characters(ch, start, length);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		if (!embedding) {
			super.startDocument();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (!embedding) {
			super.endDocument();
		}
	}

	/**
	 * Releases the reader of the stored objects.
	 */
	public void close() {
		storedReader = null;
	}
}
