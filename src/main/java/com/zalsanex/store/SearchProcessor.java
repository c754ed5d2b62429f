/*
 * Runs a search against one collection's store backend and puts the resulting XML text in the
 * exchange's out message. The collection comes from the "collection" header, while the query,
 * page, page size and sort fields come from a SearchRequestWrapper built from the in message. The
 * store factory must be set before process runs. If anything in the search fails, an empty
 * oml:error element is written into the same writer instead.
 */
package com.zalsanex.store;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.objectml.search.SearchRequestWrapper;
import org.objectml.store.StoreBackendFactory;
import org.objectml.store.StoreCollectionBackend;
import org.objectml.xml.XMLHelper;

public class SearchProcessor implements Processor {
	static Logger logger = Logger.getLogger(SearchProcessor.class);
	
	StoreBackendFactory factory;
	
	public void setStoreFactory(StoreBackendFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		try {
			// Only search when the exchange can carry a response
			if (exchange.getPattern().isOutCapable()) {

				Message requestMessage = exchange.getIn();
				Message outputMessage = exchange.getOut();
				// Copies the request headers onto the response so they travel with the result.
				outputMessage.setHeaders(requestMessage.getHeaders());
		
				// Prepare response
				StringWriter writer = new StringWriter();
				// Default granularity
				int details = 2; 
				// But if the requestor supplied a granularity in the header then use it
				Integer headerDetails = requestMessage.getHeader("org.objectml.search.granularity", Integer.class);
				// A granularity header of 3 gives details 3, and without the header the search
				// uses 2.
				if (headerDetails != null) details = headerDetails;
		
				try {
					// Extract the collection name from the header
					String collection = requestMessage.getHeader("collection",String.class);
					StoreCollectionBackend store = factory.getCollectionStore(collection);
		
					// Build the search request from the message
					SearchRequestWrapper searchRequest =  new SearchRequestWrapper(requestMessage); 
					
					int page = searchRequest.getPage();
					int pageSize = searchRequest.getPageSize();
					SortField [] sortFields = searchRequest.getSortFields();
					Query query = searchRequest.getQuery();
					
					logger.info("Searching in collection " + collection);
		
					// The backend streams its results into writer and returns the hit count, which
					// is only logged.
					long count = store.search(query, writer, page, pageSize, sortFields, null, details);
		
					logger.info(" Found " + count + 
							" results for query " +  
							exchange.getExchangeId());
		
				} catch (Exception e) {
					logger.error(e);
					// Any text the search wrote before failing stays in the writer, so the error
					// element follows it.
					XMLStreamWriter sw = XMLHelper.createXMLWriter(writer);
					sw.writeStartElement("oml","error",
							"http://objectml.org/ns/200905/ObjectML");
					sw.writeNamespace("oml", 
							"http://objectml.org/ns/200905/ObjectML");
					sw.writeEndElement();
					sw.writeEndDocument();
					sw.close();
					
				} 
			
				// Closing a StringWriter has no effect, so toString still returns everything
				// written.
				writer.close();

				String results = writer.toString();
				outputMessage.setBody(results, String.class);
				
			} else {
				logger.warn("Not running search since we have no where to send the output");
			}
		} catch (XMLStreamException e) {
			// If the error element itself cannot be written, the out body is never set.
			logger.error(e);
		}
	}

}
