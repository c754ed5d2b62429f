/*
 * Updates each incoming object in its collection store, using the "soft" and "createIfNotExists"
 * headers as options.
 */
package com.zalsanex.store;

import org.apache.camel.Message;
import org.apache.log4j.Logger;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.w3c.dom.Element;

/**
 * Updates incoming objects in the OML store back-end.
 */
public class ObjectUpdateProcessor extends AbstractStoreProcessor {	
	@Override
	protected void processElement(Message message, StoreCollectionBackend store, Element object,
	        int i, int length) throws StoreException {
		
		boolean soft = false;
		// Soft mode depends only on whether the header converts to a non-null Boolean, not on its
		// value.
		if(message.getHeader("soft", Boolean.class)!=null) {
			soft=true;
		}
		
		// Passed through as text, and null when the header is absent.
		String createIfNotExists = message.getHeader("createIfNotExists", String.class);
				
		store.updateObject(object, soft, createIfNotExists);
	}

	static Logger logger = Logger.getLogger(ObjectUpdateProcessor.class);
	@Override
	protected Logger getLogger() {		
		return logger;
	}
}
