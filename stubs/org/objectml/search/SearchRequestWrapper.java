/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.search;

import org.apache.camel.Message;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.Version;
import org.objectml.store.StoreCollectionBackend;

/**
 * Reads a search request from a message: the body is the query, the headers the page, page size
 * and sort field.
 */
public class SearchRequestWrapper {
	Message message;

	public SearchRequestWrapper(Message message) {
		this.message = message;
	}

	public int getPage() {
		Integer page = message.getHeader("org.objectml.search.page", Integer.class);
		return page == null ? 1 : page;
	}

	public int getPageSize() {
		Integer pageSize = message.getHeader("org.objectml.search.pageSize", Integer.class);
		return pageSize == null ? 10 : pageSize;
	}

	/**
	 * None means by relevance.
	 */
	public SortField[] getSortFields() {
		String sort = message.getHeader("org.objectml.search.sort", String.class);
		return sort == null ? null : new SortField[] { new SortField(sort, SortField.STRING) };
	}

	public Query getQuery() throws ParseException {
		QueryParser parser = new QueryParser(Version.LUCENE_36, "text", StoreCollectionBackend.analyzer());
		return parser.parse(message.getBody(String.class));
	}
}
