/*
 * Collects exchange bodies into a single OMLMergeFilter and later serializes that filter as the
 * route's result. Each call to aggregate looks for a body that is already an OMLMergeFilter, such
 * as one set by an earlier call, and reuses it. Any other body is copied to a temporary file and
 * added to that filter. When neither body is a filter, a new one is built. The result body stays
 * an unserialized filter until process runs, which writes its SAX output into the out message.
 */
package com.zalsanex.merge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.transform.sax.SAXSource;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.objectml.store.OMLMergeFilter;
import org.objectml.util.FileManager;
import org.objectml.xml.XMLHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Aggregates two exchanges
 */
public class EncapsFileAggregationStrategy implements AggregationStrategy, Processor {
	static Logger logger = Logger.getLogger(EncapsFileAggregationStrategy.class);	
	public Exchange aggregate(Exchange one, Exchange two) {
		// Defaults to two, or to one when two is null; it is replaced below by whichever exchange
		// already carries a filter.
		Exchange result = two!=null?two:one;
		try {			
			Vector<File> contentToBeMerged = new Vector<File>();
			OMLMergeFilter mergeFilter = null;
			
			if(one!=null) {
				/* Perform mapping of exchange one body */
				Message oneIn = one.getIn();
				Object oneContent = oneIn.getBody();
				
				// Reusing the existing filter and making its exchange the result lets each later
				// call append to the same filter.
				if(oneContent instanceof OMLMergeFilter) {		
					mergeFilter = (OMLMergeFilter) oneContent;
					result = one;
				} else {
					// The whole body is spooled to a new temporary file and the stream is closed
					// before the file is queued, so the filter gets a complete file.
					File temp = FileManager.getSystemFileManager().newTempFile();				
					OutputStream os = new FileOutputStream(temp);					
					IOUtils.copy(oneIn.getBody(InputStream.class), os);
					os.close();
					contentToBeMerged.add(temp);
				}									
			} else {
				logger.info("Exchange one was null");
			}			
			
			if(two!=null) {
				/* Perform mapping of exchange two body */
				Message twoIn = two.getIn();
				Object twoContent = twoIn.getBody();
				
				if(twoContent instanceof OMLMergeFilter) {
					// With two filters the first one found is kept, and the body of exchange two
					// is neither merged nor used as the result; only an error is logged.
					if(mergeFilter != null) {
						logger.error("Oops !! Merge got two OMLMergeFilters to aggregate !!");  /* shouldn't ever happen */
					} else {
						mergeFilter = (OMLMergeFilter) twoContent;
						result = two;
					}
				} else {
					File temp = FileManager.getSystemFileManager().newTempFile();				
					OutputStream os = new FileOutputStream(temp);					
					IOUtils.copy(twoIn.getBody(InputStream.class), os);
					os.close();
					contentToBeMerged.add(temp);
				}			 												
			} else {
				logger.info("Exchange two was null");
			}
									
			// Neither body was a filter, so a new one is created over a SAX reader that has
			// external entities and external DTD loading turned off.
			if(mergeFilter == null ) {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				mergeFilter = new OMLMergeFilter();
				mergeFilter.setParent(reader);
			}
						
			// Files are added in queue order, so content from exchange one comes before content
			// from exchange two.
			for( File content : contentToBeMerged  ) {
				mergeFilter.add(content);
			}						
			
			if(result != null) {
				// On an out-capable exchange the in headers are copied to the out message so they
				// survive; otherwise the filter replaces the in body.
				if(result.getPattern().isOutCapable()) {
					Message resultMessage = result.getOut();
					resultMessage.setHeaders(result.getIn().getHeaders());
					resultMessage.setBody(mergeFilter);
				} else {
					Message resultMessage = result.getIn();
					resultMessage.setBody(mergeFilter);					
				}
			} else {
				/* This should not happen !! */
				logger.info("Both one and two null ??!!");
			}
			
		} catch (SAXException e) {			
			// Errors are logged and fail the incoming exchange; the aggregated result stays as it was.
			logger.error(e);
			// The checked exception is wrapped so it can leave aggregate, which declares none.
			throw new RuntimeCamelException(e);
		} catch (IOException e) {			
			logger.error(e);
			throw new RuntimeCamelException(e);
		}
		
		return result;
	}
	
	/**
	 * The filter is run over a one-element oml:merge input document and serialized. The sources
	 * added in aggregate can reach the output only through the filter.
	 */
	public void process(Exchange exchange) throws Exception {
		Message in = exchange.getIn();
		Object inBody = in.getBody();
		
		if( inBody instanceof OMLMergeFilter ) {
			OMLMergeFilter mergeFilter = (OMLMergeFilter) inBody;
			
			// Only out-capable exchanges get a result; the in message is left as it was.
			if(exchange.getPattern().isOutCapable()) {
				Message resultMessage = exchange.getOut();
				resultMessage.setHeaders(exchange.getIn().getHeaders());
				resultMessage.setBody(
						XMLHelper.serialize(new SAXSource(mergeFilter, new InputSource(new StringReader("<oml:merge xmlns:oml='http://objectml.org/ns/200905/ObjectML'/>"))))
				);
			} else {
				/* No one is to receive the result. Do nothing */
				logger.info("Skipping non output capable exchange");
			}
		} else {
			// Bodies that are not filters pass through unchanged.
			logger.info("Skipping message since its not an OMLMergeFilter object");
		}
	}
}
