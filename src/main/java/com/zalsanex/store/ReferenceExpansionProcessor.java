/*
 * Streams the body through an OMLReferenceExpansionFilter bound to the store named by the
 * "collection" header. The filtered SAX output is serialized to a string, which becomes the out
 * body. Work is done only when the exchange is out-capable and the header is present, and the
 * filter is closed after serialization.
 */
package com.zalsanex.store;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.sax.SAXSource;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.OMLReferenceExpansionFilter;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.objectml.xml.XMLHelper;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ReferenceExpansionProcessor implements Processor {
	protected static Logger logger = Logger.getLogger(ReferenceExpansionProcessor.class);
	
	/**
	 * Must be set before process; it supplies the store for the header's collection.
	 */
	StoreBackendFactory factory;
	
	public void setStoreFactory(StoreBackendFactory factory) {
		this.factory=factory;		
	}
	
	public void process(Exchange exchange) throws Exception {
		try {
			// An exchange that cannot carry an out message is only logged and left unchanged.
			if(exchange.getPattern().isOutCapable()) {			
				Message inMessage = exchange.getIn();
				Message outMessage = exchange.getOut();
				
				String collection = inMessage.getHeader("collection", String.class);
				
				// With no collection header nothing is parsed and no out body is set.
				if(collection!=null) {			
					InputStream is = inMessage.getBody(InputStream.class);					
					// A new reader is made for each exchange, with external entities and external
					// DTD loading turned off.
					XMLReader xmlreader = XMLReaderFactory.createXMLReader();
					xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					StoreCollectionBackend store = factory.getCollectionStore(collection);				
					
					// The filter sits between the reader and the serializer and consults this
					// store while elements are parsed.
					OMLReferenceExpansionFilter filter = new OMLReferenceExpansionFilter(store);
					
					filter.setParent(xmlreader);					
					
					SAXSource saxSource = new SAXSource(filter,new InputSource(is));
					StringWriter writer = new StringWriter();
					
					// The body is parsed and written in one pass here, and the finally block
					// closes the filter even when serialization throws.
					try {
						XMLHelper.serialize(saxSource,writer);
					} finally {
						// The filter is closed once serialization has consumed the whole input, or failed.
						filter.close();
					}
					
					// Copying first keeps the in headers, and the body is then replaced by the
					// filtered text.
					outMessage.copyFrom(inMessage);
					outMessage.setBody(writer.toString());
				}
			} else {
				logger.warn("Skipping expansion since no one is to receive the result ");
			}			
		} catch (StoreException e) {
			// Every exception is logged and rethrown.
			logger.error(e);
			// Both catch blocks log the error and rethrow it unchanged.
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}				
	}	
}
