/*
 * Merges the XML bodies of two exchanges at once by building a new OMLMergeFilter for each call.
 * The filter is given each non-null body as an InputSource, and it is serialized straight away
 * against a one-element oml:merge input document. The resulting text becomes the body of the
 * result exchange, and a later call reads that text back as a stream.
 */
package com.zalsanex.merge;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.transform.sax.SAXSource;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;
import org.objectml.store.OMLMergeFilter;
import org.objectml.xml.XMLException;
import org.objectml.xml.XMLHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Aggregates two XML collections into a merge document
 */
public class EncapsulateAggregationStrategy implements AggregationStrategy {
	static Logger logger = Logger.getLogger(EncapsulateAggregationStrategy.class);	
	public Exchange aggregate(Exchange one, Exchange two) {
		// The result is one when present, otherwise two.
		Exchange result = one!=null?one:two;
		try {

			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A fresh filter is made on every call, so nothing carries over between calls except
			// the serialized body text. Its parent reader has external entities and external DTD
			// loading turned off.
			OMLMergeFilter mergeFilter = new OMLMergeFilter();
			mergeFilter.setParent(reader);
			
			if(one!=null) {				
				Message oneIn = one.getIn();
				InputStream oneDoc = oneIn.getBody(InputStream.class);
				// Exchange one's stream is added before exchange two's, so the added sources keep
				// that order.
				mergeFilter.add(new InputSource(oneDoc));
			} else {
				logger.info("Exchange one was null");
			}
			
			if(two!=null) {				
				Message twoIn = two.getIn();				
				InputStream twoDoc = twoIn.getBody(InputStream.class);
				mergeFilter.add(new InputSource(twoDoc));				
			} else {
				logger.info("Exchange two was null");
			}
			
			Message resultMessage;
			
			// For an out-capable exchange the in headers are copied to the out message before the
			// body is set there.
			if(result.getPattern().isOutCapable()) {
				resultMessage = result.getOut();
				resultMessage.setHeaders(result.getIn().getHeaders());
			} else {
				resultMessage = result.getIn();					
			}
			
			// Serializing here reads the added streams, so both bodies are used up by the end of
			// this call.
			resultMessage.setBody(
					XMLHelper.serialize(new SAXSource(mergeFilter, new InputSource(new StringReader("<oml:merge xmlns:oml='http://objectml.org/ns/200905/ObjectML'/>"))))
			);
			
		} catch (XMLException e) {			
			// Failures are logged and fail the incoming exchange; the aggregated result stays as it was.
			logger.error(e);
			// Both catch blocks wrap the checked exception so it can leave aggregate.
			throw new RuntimeCamelException(e);
		} catch (SAXException e) {			
			logger.error(e);
			throw new RuntimeCamelException(e);
		}
		return result;
	}
}
