/*
 * Indexes each incoming object element in its collection store. For each collection the index
 * writer is opened before the first object, then optimized and closed once the batch is finished
 * or has failed.
 */
package com.zalsanex.store;

import org.apache.camel.Message;
import org.apache.log4j.Logger;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.w3c.dom.Element;

/**
 * Indexes incoming objects in the OML store back-end.
 */
public class ObjectIndexProcessor extends AbstractStoreProcessor {
	@Override
	void prepareStore(StoreCollectionBackend store) throws StoreException {		
		// Runs once for each collection used by the exchange, not once per object.
		store.openIndexWriter();		
	}
	
	@Override
	void releaseStore(StoreCollectionBackend store) throws StoreException {		
		// Optimizing comes before closing, so it still has an open writer.
		store.optimizeIndex();
		store.closeIndexWriter();
	}
	
	@Override
	protected void processElement(Message message, StoreCollectionBackend store, Element object,
	        int i, int length) throws StoreException {
		
		// The whole object element is handed to the store.
		store.indexObject(object);		
	}

	static Logger logger = Logger.getLogger(ObjectIndexProcessor.class);
	@Override
	protected Logger getLogger() {		
		return logger;
	}
}
