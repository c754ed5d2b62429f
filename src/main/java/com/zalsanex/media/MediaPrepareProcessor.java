/*
 * Asks the collection store to prepare a resource in the size and format named by the resourceSize
 * and resourceFormat headers, and sends the returned file as the out body with all in headers
 * kept. Failures are logged with the resource id and rethrown, so the route still sees them.
 */
package com.zalsanex.media;

import java.io.File;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;

public class MediaPrepareProcessor implements Processor {
  protected static Logger logger = Logger.getLogger(MediaPrepareProcessor.class); 
  StoreBackendFactory factory;

  public void setStoreFactory(StoreBackendFactory factory) {
    this.factory = factory;
  }

  public void process(Exchange exchange) throws Exception {
    Message inMessage = exchange.getIn();
    Message outMessage = exchange.getOut();
    String resourceId = inMessage.getHeader("resourceId", String.class);
    String resourceFormat = inMessage.getHeader("resourceFormat", String.class);
    String resourceSize = inMessage.getHeader("resourceSize", String.class);

    try {
      // The headers are copied before the store call, so they are already on the out message when
      // the body is set.
      outMessage.copyFrom(inMessage);
      String collection = inMessage.getHeader("collection", String.class);

      StoreCollectionBackend store = factory.getCollectionStore(collection);
      String resourceType = inMessage.getHeader("resourceType", String.class);
      if (resourceType == null) {
        resourceType = "image";
      }
      // Size and format are passed on exactly as read, which is null when a header is absent.
      File resourceFile = store.prepareResource(resourceId, resourceSize, resourceFormat);
      outMessage.setBody(resourceFile);
    } catch (StoreException e) {
      logger.error("Resource: " + resourceId, e);
      throw e;
    } catch (Exception e) {
      logger.error("Resource: " + resourceId, e);
      throw e;
    }
  }

}
