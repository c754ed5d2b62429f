/*
 * Copies headers whose names start with a configured prefix from the resource exchange onto the
 * original exchange's message, and returns the original. On an out-capable exchange the original's
 * in message is first copied into its out message, and that message receives the headers.
 */
package com.zalsanex.merge;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;

public class HeaderTransferAggregationStrategy implements AggregationStrategy {

	Logger logger = Logger.getLogger(HeaderTransferAggregationStrategy.class);
	
	/**
	 * While true, a transferred header replaces any value of the same name; when false, only
	 * headers still missing are set.
	 */
	boolean overwrite = true;	
	/**
	 * Must be set before aggregate runs: key.startsWith(null) throws NullPointerException as soon
	 * as the resource has any header.
	 */
	String transferPrefix = null;		
	
	public void setTransferPrefix(String prefix) {
		transferPrefix=prefix;
	}
	
	public Exchange aggregate(Exchange original, Exchange resource) {
		Message resultMessage;
		
		// Copying the whole in message first keeps its body and headers on the out message, which
		// is the one updated below.
		if(original.getPattern().isOutCapable()) {
			resultMessage = original.getOut();
			resultMessage.copyFrom(original.getIn());
		} else {
			resultMessage = original.getIn();					
		}
		
		/* Process headers in resource exchange */
		Map<String, Object> resourceHeaders = resource.getIn().getHeaders();
		for(Map.Entry<String, Object> entry : resourceHeaders.entrySet()) {
			String key = entry.getKey();
			// With prefix "resource.", a header "resource.id" is transferred and "collection" is
			// not.
			if(key.startsWith(transferPrefix)) {
				if(overwrite || resultMessage.getHeader(entry.getKey())==null) {
					resultMessage.setHeader(entry.getKey(), entry.getValue());
					logger.debug("Transfering\t"+entry.getKey()+"\t-> "+entry.getValue());					
				}
			}
		}
		
		return original;
	}
}
