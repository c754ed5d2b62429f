/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Gives each oml:resource whose oml:ref names a stored resource the attributes of its metadata and
 * media:location, the path of the resource prepared at the target dimension.
 */
public class OMLResourceLookupFilter extends XMLFilterImpl {
	StoreCollectionBackend store;
	String targetDimension = null;

	public OMLResourceLookupFilter(StoreCollectionBackend store) {
		this.store = store;
	}

	public void setTargetDimension(String targetDimension) {
		this.targetDimension = targetDimension;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String ref = atts.getValue(StoreCollectionBackend.OML, "ref");
		if (ref != null && StoreCollectionBackend.OML.equals(uri) && "resource".equals(localName)) {
			try {
				Document metaData = store.lookupResourceMetaData(ref).getDocument();
				if (metaData != null) {
					AttributesImpl enriched = new AttributesImpl(atts);
					NamedNodeMap attributes = metaData.getDocumentElement().getAttributes();
					for (int i = 0; i < attributes.getLength(); i++) {
						Attr attribute = (Attr) attributes.item(i);
						if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
							enriched.addAttribute(attribute.getNamespaceURI(), attribute.getLocalName(), attribute.getName(),
									"CDATA", attribute.getValue());
						}
					}
					enriched.addAttribute(StoreCollectionBackend.MEDIA, "location", "media:location", "CDATA",
							store.prepareResource(ref, targetDimension, null).getPath());
					super.startPrefixMapping("media", StoreCollectionBackend.MEDIA);
					super.startPrefixMapping("exif", StoreCollectionBackend.EXIF);
					atts = enriched;
				}
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
		super.startElement(uri, localName, qName, atts);
	}
}
