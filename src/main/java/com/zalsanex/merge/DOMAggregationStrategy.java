package com.zalsanex.merge;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Aggregates two DOM documents representation of OML collections and preserves virtual collection 
 * attribute headers.
 */
public class DOMAggregationStrategy implements AggregationStrategy {
	static Logger logger = Logger.getLogger(DOMAggregationStrategy.class);	
	/**
	 * Null exchanges, bodies that do not convert to a Document, and documents without a root
	 * element all end early by returning the other exchange unchanged.
	 */
	public Exchange aggregate(Exchange one, Exchange two) {
		if (one==null) return two;
		if (two==null) return one;
		
		/* Organize XML */
		Message oneIn = one.getIn();
		Message twoIn = two.getIn();
		Document oneDoc = oneIn.getBody(Document.class);
		Document twoDoc = twoIn.getBody(Document.class);
		
		if (oneDoc==null) return two; 
		if (twoDoc==null) return one;
		
		/* Get collection header in message one */
		String oneColl = oneIn.getHeader("collection", String.class);		
		
		Element oneRoot = oneDoc.getDocumentElement();
		Element twoRoot = twoDoc.getDocumentElement();
		
		if(oneRoot==null) return two;
		if(twoRoot==null) return one;
		
		/* Test if the first doc have a object-list document type as root */
		if(!"http://objectml.org/ns/200905/ObjectML".equals(oneRoot.getNamespaceURI())||
				!"object-list".equals(oneRoot.getLocalName())) {			
			// A root that is not an oml:object-list is wrapped in a new one tagged with exchange
			// one's collection header, so the merge below always appends into an object-list.
			Element newOneRoot = oneDoc.createElementNS("http://objectml.org/ns/200905/ObjectML", "oml:object-list");
			newOneRoot.setAttributeNS("http://objectml.org/ns/200905/ObjectML", "oml:collection", oneColl);
			// Appending the old root here detaches it from the document first; a DOM document
			// accepts only one root element, so the wrapper can only be added afterwards.
			newOneRoot.appendChild(oneRoot);									
			oneDoc.appendChild(newOneRoot);
			oneRoot = newOneRoot;
		} 		
						
		/* Merge */
		if("http://objectml.org/ns/200905/ObjectML".equals(twoRoot.getNamespaceURI())&&
				"object-list".equals(twoRoot.getLocalName())) {
			NodeList children = twoRoot.getChildNodes();
			/* The child list is live: adopting a node removes it from twoRoot */
			while(children.getLength()>0) {
				Node child = children.item(0);
				oneDoc.adoptNode(child);
				oneRoot.appendChild(child);
			}				
		} else {
			// Any other root is moved whole into list one; adoptNode is required because the node
			// belongs to another Document.
			oneDoc.adoptNode(twoRoot);
			oneRoot.appendChild(twoRoot);
		}
		
		oneIn.setBody(oneDoc);
		return one;
	}
}
