/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Gives each oml:resource whose oml:ref names a stored resource media:url, the file: URL of its
 * original.
 */
public class OMLMediaURLRetrievalFilter extends XMLFilterImpl {
	StoreCollectionBackend store;

	public OMLMediaURLRetrievalFilter(StoreCollectionBackend store) {
		this.store = store;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String ref = atts.getValue(StoreCollectionBackend.OML, "ref");
		if (ref != null && StoreCollectionBackend.OML.equals(uri) && "resource".equals(localName)) {
			try {
				File original = store.lookupResource(ref);
				if (original != null) {
					AttributesImpl enriched = new AttributesImpl(atts);
					enriched.addAttribute(StoreCollectionBackend.MEDIA, "url", "media:url", "CDATA",
							original.toURI().toString());
					super.startPrefixMapping("media", StoreCollectionBackend.MEDIA);
					atts = enriched;
				}
			} catch (StoreException e) {
				throw new SAXException(e);
			}
		}
		super.startElement(uri, localName, qName, atts);
	}
}
