/*
 * Template for processors that apply a store operation to every oml:object element of a DOM body.
 * The store collection for an object comes from the "collection" header, else from the root's
 * collection attribute, else from the object's own attribute. One backend is fetched from the
 * factory per collection and kept for the call. prepareStore runs before the backend is first
 * used, and releaseStore runs for every fetched backend in finally. Subclasses supply
 * processElement and getLogger.
 */
package com.zalsanex.store;

import java.util.HashMap;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractStoreProcessor implements Processor {
	/**
	 * Must be set before process runs; process dereferences it for the first object of each new
	 * collection.
	 */
	StoreBackendFactory factory;
	
	public void setStoreFactory(StoreBackendFactory factory) {
		this.factory=factory;
	}
	
	public void process(Exchange exchange) throws Exception {
		// Local to each call, so backends are never shared across exchanges.
		HashMap<String, StoreCollectionBackend> storeMap = new HashMap<String, StoreCollectionBackend>();
		Message inMessage = exchange.getIn();
		try {
			String rootCollection = inMessage.getHeader("collection",String.class);			
			Document doc = inMessage.getBody(Document.class);	
			
			/* Keeps the document as body object to save time for potential consumers */
			inMessage.setBody(doc);			
			
			// A missing root attribute yields an empty string, which sends the lookup on to each
			// object's own attribute.
			if(rootCollection==null) {
				rootCollection = doc.getDocumentElement().getAttributeNS("http://objectml.org/ns/200905/ObjectML", "collection");				
			}
			
			NodeList list = doc.getElementsByTagNameNS ("http://objectml.org/ns/200905/ObjectML", "object");				
			int length = list.getLength();
			
			for(int i=0; i<length; i++) {
				getLogger().debug("Processing object "+i+"/"+length);
				Element object = (Element) list.item(i);
				
				// Example: with no header and no root attribute the value is ""; an object
				// carrying collection="books" then uses the "books" store.
				String collection = rootCollection;
				
				/* A missing attribute is reported as an empty string */
				if(collection==null || collection.isEmpty()) {
					collection = object.getAttributeNS("http://objectml.org/ns/200905/ObjectML", "collection");					
				}
				
				if(collection==null || collection.isEmpty()) {					
					throw new StoreException("No collection defined for the object");
				}
				
				// Three objects spread over two collections give two factory calls, two
				// prepareStore calls and, in finally, two releaseStore calls.
				if(!storeMap.containsKey(collection)) {
					StoreCollectionBackend store = this.factory.getCollectionStore(collection);
					
					prepareStore(store);					
					storeMap.put(collection, store);	
				}
				
				StoreCollectionBackend store = storeMap.get(collection);				
				
				// i and length are passed on so that subclasses can report progress.
				processElement(inMessage, store, object, i, length);
			}
			
			getLogger().info("Processed "+length+" objects in "+storeMap.size()+" collections");
			
			/* In capable pattern, push updated object again */				
			if(exchange.getPattern().isOutCapable()) {
				Message outMessage = exchange.getOut();				
				outMessage.setHeaders(inMessage.getHeaders());
				outMessage.setBody(doc);
			}								
		} catch (StoreException e) {
			// A StoreException is logged and rethrown, so the route sees the failure.
			getLogger().error(e);						
			throw e;
		} finally {
			// Stores are released only after every object has been processed, or after a failure.
			for(StoreCollectionBackend store : storeMap.values()) {
				// Runs on success and on failure alike, so a store opened before a failing object
				// is still released.
				releaseStore(store);
			}
		}
	}
	
	/**
	 * Both hooks do nothing by default; subclasses override them to open and close per-collection
	 * resources.
	 */
	void prepareStore(StoreCollectionBackend store) throws StoreException {		
		//Default do nothing
	}	
	
	void releaseStore(StoreCollectionBackend store) throws StoreException {		
		//Default do nothing		
	}		
	
	/**
	 * Called once for each object in document order, with the cached store for that object's
	 * collection.
	 */
	abstract protected void processElement(Message message, StoreCollectionBackend store, Element object, int i, int length)
	        throws StoreException;
	abstract protected Logger getLogger();
}
