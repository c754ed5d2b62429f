/*
 * Enriches each object element of an incoming XML document from the stored media metadata of its
 * first resource reference, then sends the changed document as the out message with all in headers
 * and a soft header set to true. process gets the collection store named by the collection header,
 * reads each referenced resource's metadata document, and tags the object as picture or movie from
 * the metadata's mediaType. For pictures, processImageMetadata copies the EXIF capture date and
 * GPS position onto the object as Dublin Core temporal and spatial attributes. Objects without a
 * resource reference still get the enriched timestamp, but objects whose metadata cannot be read
 * do not.
 */
package com.zalsanex.enrich;

import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.util.Misc;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EXIFEnrichmentProcessor implements Processor {
  protected static Logger logger = Logger.getLogger(EXIFEnrichmentProcessor.class);
  /**
   * process uses this without a null check, so it has to be injected through setStoreFactory
   * before the first exchange arrives.
   */
  StoreBackendFactory factory;

  public void setStoreFactory(StoreBackendFactory factory) {
    this.factory = factory;
  }
  
  public void process(Exchange exchange) throws Exception {
    Message inMessage = exchange.getIn();
    String collection = inMessage.getHeader("collection", String.class);
    StoreCollectionBackend store = factory.getCollectionStore(collection);
    Document objectDoc = inMessage.getBody(Document.class);
    
    // getElementsByTagNameNS searches every descendant, so nested object elements are found and
    // enriched too.
    NodeList list = objectDoc.getElementsByTagNameNS("http://objectml.org/ns/200905/ObjectML", "object");
    logger.debug("Found " + list.getLength() + " object(s) to be enriched by analyzing the the EXIF data of their content image");

    for (int i = 0; i < list.getLength(); i++) {
      Element objectEl = (Element) list.item(i);
      // Only the first resource descendant is treated as the object's content, and any further
      // resource elements are ignored.
      NodeList rList = objectEl.getElementsByTagNameNS("http://objectml.org/ns/200905/ObjectML", "resource");
      if (rList.getLength() > 0) {
        Element resourceRefEl = (Element) rList.item(0);
        String resourceId = resourceRefEl.getAttributeNS("http://objectml.org/ns/200905/ObjectML", "ref");
        logger.debug("resource id =  "  + resourceId);
        
        XMLObject resourceDataFile= store.lookupResourceMetaData(resourceId);
        Document mediaDoc = null;
        // A metadata document that fails to parse is handled the same as a missing one: the object
        // is skipped and the others are still enriched.
        try {
          mediaDoc = resourceDataFile.getDocument();
        } catch (XMLException e) {
        }
        if (mediaDoc == null) {
          logger.error("No meta data for embedded resource " + resourceId + " found");
          continue;
        }
        NodeList  mdList = mediaDoc.getElementsByTagNameNS("http://objectml.org/ns/201103/media/", "metadata");
        // Only the first metadata element of the media document is consulted.
        Element resourceEl = (Element) mdList.item(0);
        
        String mediaType = resourceEl.getAttributeNS("http://objectml.org/ns/201103/media/", "mediaType");
        // Media types other than image and video leave memory:type unset, but the object still
        // receives the enriched timestamp below.
        if ("image".equals(mediaType)) {
          objectEl.setAttributeNS("http://109lab.com/ns/categories/content/memory", "memory:type", "picture");
          processImageMetadata(resourceEl, objectEl);
        } else if ("video".equals(mediaType)) {
          objectEl.setAttributeNS("http://109lab.com/ns/categories/content/memory", "memory:type", "movie");
        }
      }

      // This is reached for every object that was not skipped, including objects with no resource,
      // so it records when enrichment ran rather than whether metadata was found.
      objectEl.setAttributeNS("http://109lab.com/ns/categories/content/memory", "memory:enriched", Misc.formatDate(new Date()));
    }

    Message outMessage = exchange.getOut();
    // The in headers are copied before the body is replaced, so headers such as collection reach
    // later steps.
    outMessage.copyFrom(inMessage);
    outMessage.setBody(objectDoc);
    outMessage.setHeader("soft", true);
  }

  /**
   * Each attribute group is written only when its source attributes are non-empty, so a picture
   * without an EXIF date or GPS data gains neither dc:temporal nor dc:spatial.
   */
  public void processImageMetadata(Element resource, Element object) {
    final String exif = "http://objectml.org/ns/exif/";
    String dateIn = resource.getAttributeNS(exif, "DateTimeOriginal");
    // A DOM attribute that is absent is returned as an empty string, and both this check and the
    // GPS check rely on that.
    if(!"".equals(dateIn)) {
      Date date = Misc.parseDate(dateIn);
      String dateOut = Misc.formatDate(date);
      // The capture moment is written as an interval whose start and end are the same formatted
      // date, in the form date/date.
      object.setAttributeNS("http://purl.org/dc/terms", "dc:temporal", dateOut + "/" + dateOut);
    }
    
    String latitudeRef = resource.getAttributeNS(exif, "GPSLatitudeRef");
    String latitude = resource.getAttributeNS(exif, "GPSLatitude");
    String longitudeRef = resource.getAttributeNS(exif, "GPSLongitudeRef");
    String longitude = resource.getAttributeNS(exif, "GPSLongitude");
    
    // The hemisphere references are passed on even when they are empty, because only latitude and
    // longitude decide whether a location is written.
    if (!"".equals(latitude) && !"".equals(longitude)) {
      logger.debug("location info : " + latitude + " " + longitude);
      String locOut = Misc.formatLocation(latitudeRef, latitude, longitudeRef, longitude);
      logger.debug("formatted location info : " + locOut);
      object.setAttributeNS("http://purl.org/dc/terms", "dc:spatial", locOut);
    }
  }
}
