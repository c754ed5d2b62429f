/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Parsing an oml:merge element through this filter emits it holding the root element of each
 * source added, in order.
 */
public class OMLMergeFilter extends XMLFilterImpl {
	List<InputSource> sources = new ArrayList<InputSource>();
	boolean embedding = false;
	int depth = 0;
	String[] rootEnd;

	public void add(File file) {
		sources.add(new InputSource(file.toURI().toString()));
	}

	public void add(InputSource source) {
		sources.add(source);
	}

	/**
	 * The parent reader can't parse twice at once, so the end of the merge element is held back
	 * until the sources have been parsed after it.
	 */
	@Override
	public void parse(InputSource input) throws SAXException, IOException {
		super.parse(input);
		embedding = true;
		try {
			for (InputSource source : sources) {
				getParent().parse(source);
			}
		} finally {
			embedding = false;
		}
		super.endElement(rootEnd[0], rootEnd[1], rootEnd[2]);
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		if (!embedding) {
			super.startDocument();
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts)
			throws SAXException {
		if (!embedding) {
			depth++;
		}
		super.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!embedding && --depth == 0) {
			rootEnd = new String[] { uri, localName, qName };
			return;
		}
		super.endElement(uri, localName, qName);
	}
}
