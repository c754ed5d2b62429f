/*
 * Stores each incoming object element in its collection store; the "object.store.overwrite" header
 * controls replacement, and overwriting is on unless the header says false.
 */
package com.zalsanex.store;

import org.apache.camel.Message;
import org.apache.log4j.Logger;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.w3c.dom.Element;

/**
 * Store incoming object to the OML store back-end.
 */
public class ObjectStoreProcessor extends AbstractStoreProcessor {	
	@Override
	protected void processElement(Message message, StoreCollectionBackend store, Element object,
	        int i, int length) throws StoreException {
		
		Boolean overwrite = message.getHeader("object.store.overwrite", Boolean.class);
		
		// With no header the flag is true, and a header converting to false gives false.
		store.storeObject(object, (overwrite==null) || overwrite,logger);		
	}

	static Logger logger = Logger.getLogger(ObjectStoreProcessor.class);
	@Override
	protected Logger getLogger() {		
		return logger;
	}
}
