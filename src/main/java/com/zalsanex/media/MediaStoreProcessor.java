/*
 * Stores an incoming resource into the collection named by the collection header. The content is
 * either pulled from a remote location through the consumer template or read from the message
 * body, either as an ActiveMQ blob stream or converted to an InputStream. A metadata document is
 * created for a file name taken from the filename header or the resourceUrl. The stream is then
 * stored under the wanted resource id, or under an id the store assigns, and a reset header with
 * the value reset sets the cleanup flag.
 */
package com.zalsanex.media;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.activemq.BlobMessage;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.ns.NamespaceHelper;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.store.StoreException;
import org.objectml.util.Misc;
import org.w3c.dom.Document;

public class MediaStoreProcessor implements Processor {
  protected static Logger logger = Logger.getLogger(MediaStoreProcessor.class);

  NamespaceHelper nh = new NamespaceHelper();
  
  StoreBackendFactory factory;
  
  
  /**
   * Only the location branch uses this, so it must be injected when messages carry a location
   * header.
   */
  private ConsumerTemplate consumerTemplate;
  
  public void setStoreFactory(StoreBackendFactory factory) {
    this.factory = factory;
  }
  
  public void setConsumerTemplate(ConsumerTemplate consumerTemplate) {
      this.consumerTemplate = consumerTemplate;
  }
  
  public void process(Exchange exchange) throws Exception {
    Message message = exchange.getIn();
    
    try {
      String collection = message.getHeader("collection", String.class);
      String wantedResourceId = message.getHeader("resourceId", String.class);
      // sftp
      String location = message.getHeader("location", String.class);
      
      InputStream is = null;
      // A location header makes the processor pull the file named by CamelFileName from that
      // endpoint instead of reading the body, waiting up to 120 seconds.
      if (location != null) {
          // The name is URL-encoded because it becomes a query parameter of the endpoint URI.
          String sftpFilename = URLEncoder.encode( message.getHeader("CamelFileName", String.class), "UTF-8");
          String target = location + "?fileName=" + sftpFilename + "&delete=true&privateKeyFile=/srv/backend/etc/transfer.key";
          is = consumerTemplate.receiveBody(target, 120*1000, InputStream.class);
      } else {
          Object body = message.getBody();

          // Blob messages carry their content out of band, so their own input stream is used
          // instead of a body conversion.
          if (body instanceof BlobMessage) {
              BlobMessage blobMessage = (BlobMessage) body;
              is = blobMessage.getInputStream();
          } else if (body != null) {
              is = message.getBody(InputStream.class);
          }
      }
      
      
      if (is != null) {
          StoreCollectionBackend store = factory.getCollectionStore(collection);
          String filename = message.getHeader("filename", String.class);
          if (filename == null) {
            URL url = message.getHeader("resourceUrl", URL.class);
            String basename = "original.dat";
            // A URL file part longer than 100 characters falls back to original.dat, and
            // File.getName then keeps only the last name element of whichever is chosen.
            if (url != null && url.getFile().length() <= 100) { 
              basename = url.getFile();
            }
            File path = new File(basename);
            filename = path.getName();
          } else {
            // Names made only of letters, hyphens and dots are kept. Any other name, including one
            // with digits or underscores, is replaced by the result of Misc.base64.
            if (!filename.matches("[A-Za-z\\-\\.]*")) {
              filename = Misc.base64(filename);
            }
          }
          
          Document metaData = store.createMetaDataDocument(filename);
          
          logger.info("Reading resource  '" + filename + "' to be stored as " + 
              wantedResourceId + " into collection " + collection);
          
          boolean cleanup =  "reset".equals(message.getHeader("reset", String.class));
          // Without a resourceId header the store chooses the id, and the log line below reports
          // it.
          String finalResourceId = (wantedResourceId != null) ?
              store.storeResource(wantedResourceId, metaData, is, cleanup) :
              store.storeResource(metaData, is, cleanup);
          logger.info("New resource stored as " + finalResourceId + " into collection " + collection);
      } else {
          throw new StoreException("Don't know how to handle message");
      }
    } catch (StoreException e) {
      // All errors, including the unhandled-message case, are logged with their stack trace and
      // rethrown, so the route sees the failure.
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      logger.error(writer.toString());
      throw e;
    } catch (Exception e) { 
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      logger.error(writer.toString());
      throw e;
    }
  
  }

}
