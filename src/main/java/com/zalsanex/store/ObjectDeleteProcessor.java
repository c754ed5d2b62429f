/*
 * Removes each incoming object from its collection store, using the object's store-id attribute.
 * Each collection's index writer is opened before its first removal, and it is optimized and
 * closed after all objects are done or the call fails.
 */
package com.zalsanex.store;

import org.apache.camel.Message;
import org.apache.log4j.Logger;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.w3c.dom.Element;

/**
 * Removes incoming objects from the OML store back-end.
 */
public class ObjectDeleteProcessor extends AbstractStoreProcessor {
	@Override
	void prepareStore(StoreCollectionBackend store) throws StoreException {		
		// Runs once for each collection per exchange, before the first removal.
		store.openIndexWriter();		
	}
	
	@Override
	void releaseStore(StoreCollectionBackend store) throws StoreException {		
		// The index is optimized before the writer is closed, once for each collection after the
		// whole batch.
		store.optimizeIndex();
		store.closeIndexWriter();
	}
	
	@Override
	protected void processElement(Message message, StoreCollectionBackend store, Element object,
	        int i, int length) throws StoreException {
		
		// An object without store-id passes an empty string.
		store.removeObject(object.getAttributeNS("http://objectml.org/ns/200905/ObjectML", "store-id"));		
	}

	static Logger logger = Logger.getLogger(ObjectDeleteProcessor.class);
	@Override
	protected Logger getLogger() {		
		return logger;
	}
}
