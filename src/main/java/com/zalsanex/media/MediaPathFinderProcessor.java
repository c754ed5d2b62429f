/*
 * Finds the stored original of a resource in the collection store and publishes its file name and
 * parent directory as the resource.original and resource.directory headers for later steps. The
 * resource id comes from resource.local-id, with resourceId as the fallback. componentExists
 * reports whether a named component file exists next to that original.
 */
package com.zalsanex.media;

import java.io.File;
import java.nio.file.Path;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;

public class MediaPathFinderProcessor implements Processor {
  protected static Logger logger = Logger.getLogger(MediaPathFinderProcessor.class); 
  StoreBackendFactory factory;

  public void setStoreFactory(StoreBackendFactory factory) {
    this.factory = factory;
  }

  public void process(Exchange exchange) throws StoreException {
    Message inMessage = exchange.getIn();
    File resourceFile = lookupResourceOriginal(inMessage);
    
    Message finalMessage = inMessage;
    // For out-capable exchanges the body and headers go onto the out message. Otherwise the in
    // message is updated in place.
    if (exchange.getPattern().isOutCapable()) {
      finalMessage = exchange.getOut();
      finalMessage.copyFrom(inMessage);
    }

    // The headers are set only when the store returns a file that exists, so a missing resource
    // passes through unchanged instead of failing.
    if (resourceFile != null  && resourceFile.exists()) {
      finalMessage.setHeader("resource.original", resourceFile.getName());
      finalMessage.setHeader("resource.directory", resourceFile.getParent());
    }
  }

  private File lookupResourceOriginal(Message inMessage) throws StoreException {
    String collection = inMessage.getHeader("collection", String.class);
    String resourceId = inMessage.getHeader("resource.local-id", String.class);

    if (resourceId == null) {
      resourceId = inMessage.getHeader("resourceId", String.class);
    }

    StoreCollectionBackend store = factory.getCollectionStore(collection);
    return store.lookupResource(resourceId);
  }

  public boolean componentExists(Exchange exchange) throws StoreException {
    Message inMessage = exchange.getIn();
    String component = inMessage.getHeader("resource.component", String.class);
    // Components are looked up in the same directory as the original.
    File resourceDir = lookupResourceOriginal(inMessage).getParentFile();
    File componentFile = new File(resourceDir, component);
    // A component name that normalises outside that directory, such as ../x, gives false without
    // checking the file system.
    Path base = resourceDir.toPath().toAbsolutePath().normalize();
    if (!componentFile.toPath().toAbsolutePath().normalize().startsWith(base)) {
      return false;
    }
    return componentFile.exists();
  }

}
