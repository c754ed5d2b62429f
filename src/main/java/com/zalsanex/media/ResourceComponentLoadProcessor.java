/*
 * Maps message headers to files inside the directory named by resource.directory, and offers
 * predicates that routes use to decide whether a derived component file must be regenerated. A
 * component's file name is the resourceComponent header plus an extension chosen from
 * resourceFormat. The original is always original.book in the same directory. process and
 * loadResourceOriginal put the File itself, not its contents, into the message body.
 */
package com.zalsanex.media;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.objectml.util.Misc;

public class ResourceComponentLoadProcessor implements Processor {
  protected static Logger logger = Logger.getLogger(ResourceComponentLoadProcessor.class);

  public void process(Exchange exchange) {
    Message inMessage = exchange.getIn();
    File resourceFile = getResourceFile(inMessage); 

    Message outMessage = exchange.getOut();
    outMessage.setHeaders(inMessage.getHeaders());
    outMessage.setBody(resourceFile);
  }
  
  public void loadResourceOriginal(Exchange exchange) {
    Message in = exchange.getIn(); 

    String resourceDir = in.getHeader("resource.directory", String.class);
    File resourceData = new File(resourceDir, "original.book");
    
    Message out;
    // For exchanges that are not out-capable, the in message itself receives the body.
    if (exchange.getPattern().isOutCapable()) {
      out = exchange.getOut();
      out.setHeaders(in.getHeaders());
    } else {
      out = in;
    }
    out.setBody(resourceData);
  }

  public File getResourceOriginal(Message message) {
    String resourceDir = message.getHeader("resource.directory", String.class);
    return new File(resourceDir, "original.book");
  }
  
  public File getResourceFile(Message message) {
    String resourceDir = message.getHeader("resource.directory", String.class);
    String component = message.getHeader("resourceComponent", String.class);
    String resourceFormat = message.getHeader("resourceFormat", String.class);
    // png is the fallback for any format not listed, including a missing header.
    String extension = "png";
    if ("image/jpeg".equals(resourceFormat)) {
      extension="jpg";
    } else if ("application/pdf".equals(resourceFormat)) {
      extension="pdf";
    } else if ("text/xsl-fo".equals(resourceFormat)) {
      extension="fo";
    }
    File dir = new File(resourceDir);
    File file = new File(dir, component + "." + extension);
    // A component name that normalises outside the directory, such as ../other, raises
    // IllegalArgumentException, which then also comes out of every predicate that calls this.
    Path base = dir.toPath().toAbsolutePath().normalize();
    if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException("Path outside of directory " + resourceDir + ": " + component);
    }
    return file;
  }
  
  public boolean resourceExists(Exchange exchange) {
    File resourceFile = getResourceFile(exchange.getIn());
    return (resourceFile != null && resourceFile.exists());
  }
  
  public boolean resourceDoesntExists(Exchange exchange) {
      return !resourceExists(exchange);
  }

  public boolean resourceUpToDate(Exchange exchange) {
    Message in = exchange.getIn(); 
    File resourceFile = getResourceFile(in);
    File originalFile = getResourceOriginal(in);
    
    // Without an original there is nothing to compare against, so an existing component counts as
    // up to date.
    if (originalFile == null || !originalFile.exists()) {
      return (resourceFile != null && resourceFile.exists());
    }
    // As a side effect, the original's modification time is set as a header, but only when the
    // original exists.
    in.setHeader("original.modified", Misc.formatDate(new Date(originalFile.lastModified())));
    
    if (resourceFile == null || !resourceFile.exists()) {
      return false;
    }
    // isFileOlder is strict, so a component with the same timestamp as the original counts as up
    // to date.
    return !FileUtils.isFileOlder(resourceFile, originalFile);
  }

  public boolean resourceNeedsUpdate(Exchange exchange) {
    return !resourceUpToDate(exchange);
  }
}
