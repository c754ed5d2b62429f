/*
 * Covers storing, updating, indexing, searching and deleting ObjectML objects. Each test uses its
 * own collection, c1 to c3, and is checked against the files under objects/ or against the search
 * reply. object() gives the path where the store writes an object, objects/<store-id>.xml in the
 * collection's folder.
 */
package com.zalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.camel.Exchange;
import org.junit.Test;
import org.objectml.store.StoreException;

public class StoreJobsTest extends ContextTestSupport {
	static File object(String collection, String storeId) {
		return new File(store, collection + "/objects/" + storeId + ".xml");
	}

	@Test
	public void storeGivesNewIdAndOverwriteFalseKeepsStoredObject() throws Exception {
		// There is no collection header: the list's oml:collection names c1, and the object,
		// having no store-id, is given one.
		String reply = requestText("object.store", "<oml:object-list " + OML + " oml:collection='c1'><oml:object title='new'/></oml:object-list>");
		// Pulls the generated store-id out of the reply.
		String storeId = reply.replaceAll("(?s).*store-id=\"([^\"]+)\".*", "$1");
		assertTrue(object("c1", storeId).exists());

		requestText("object.store", "<oml:object " + OML + " oml:collection='c1' oml:store-id='" + storeId + "' title='second'/>",
				"object.store.overwrite", false);
		assertTrue(read(object("c1", storeId)).contains("new"));
		requestText("object.store", "<oml:object " + OML + " oml:collection='c1' oml:store-id='" + storeId + "' title='second'/>");
		assertTrue(read(object("c1", storeId)).contains("second"));
	}

	@Test
	public void softUpdateKeepsChildrenAndHardUpdateReplaces() throws Exception {
		requestText("object.store", "<oml:object " + OML + " oml:store-id='u1' a='1'><oml:text>kept</oml:text></oml:object>", "collection", "c2");
		// A soft update adds b to the stored attributes and keeps a and the text child.
		requestText("object.update", "<oml:object " + OML + " oml:store-id='u1' b='2'/>", "collection", "c2", "soft", "true");
		String stored = read(object("c2", "u1"));
		assertTrue(stored, stored.contains("a=\"1\"") && stored.contains("b=\"2\"") && stored.contains("kept"));

		// Without soft, the incoming object replaces the stored one whole.
		requestText("object.update", "<oml:object " + OML + " oml:store-id='u1' c='3'/>", "collection", "c2");
		stored = read(object("c2", "u1"));
		assertTrue(stored, stored.contains("c=\"3\"") && !stored.contains("kept") && !stored.contains("a=\"1\""));
	}

	@Test
	public void updateOfUnknownObjectStoresOnlyWithCreateIfNotExists() throws Exception {
		// Called as a bean so the failure stays on the exchange; u2 is unknown, and nothing is
		// written.
		Exchange failed = call("bean:objectUpdate", "<oml:object " + OML + " oml:store-id='u2'/>", "collection", "c2");
		assertTrue(failed.getException() instanceof StoreException);
		assertFalse(object("c2", "u2").exists());
		requestText("object.update", "<oml:object " + OML + " oml:store-id='u2'/>", "collection", "c2", "createIfNotExists", "true");
		assertTrue(object("c2", "u2").exists());
	}

	@Test
	public void indexSearchAndDelete() throws Exception {
		String objects = "<oml:object-list " + OML + ">"
				+ "<oml:object oml:store-id='s1' kind='photo' name='b'>Amsterdam canals</oml:object>"
				+ "<oml:object oml:store-id='s2' kind='photo' name='a'>Rotterdam harbour</oml:object>"
				+ "<oml:object oml:store-id='s3' kind='movie' name='c'>Amsterdam at night</oml:object></oml:object-list>";
		requestText("object.store", objects, "collection", "c3");
		requestText("object.index", objects, "collection", "c3");

		// Attribute fields match whole values, so kind:photo finds s1 and s2. Sorting on name puts
		// s2 (a) before s1 (b), and the default detail returns whole objects with their text.
		String reply = requestText("object.search", "kind:photo", "collection", "c3", "org.objectml.search.sort", "name");
		assertTrue(reply, reply.contains("oml:count=\"2\"") && reply.indexOf("s2") < reply.indexOf("s1") && reply.contains("harbour"));
		assertFalse(reply.contains("s3"));

		// amsterdam matches s1 and s3 through the tokenized text field. Sorted by name they are
		// s1, then s3, so with a page size of 1, page 2 holds s3. Granularity 1 writes store-ids
		// only, so the text night is absent, while count stays the total of 2.
		reply = requestText("object.search", "amsterdam", "collection", "c3", "org.objectml.search.granularity", 1,
				"org.objectml.search.pageSize", 1, "org.objectml.search.page", 2, "org.objectml.search.sort", "name");
		assertTrue(reply, reply.contains("oml:count=\"2\"") && reply.contains("oml:store-id=\"s3\"") && !reply.contains("s1"));
		assertFalse(reply.contains("night"));

		// Deleting removes both the file and the index entry, so amsterdam then finds only s3.
		requestText("object.delete", "<oml:object " + OML + " oml:store-id='s1'/>", "collection", "c3");
		assertFalse(object("c3", "s1").exists());
		reply = requestText("object.search", "amsterdam", "collection", "c3");
		assertTrue(reply, reply.contains("oml:count=\"1\""));
	}

	@Test
	public void badQueryGivesError() {
		// The unclosed parenthesis fails to parse, and the reply is an empty oml:error.
		String reply = requestText("object.search", "kind:(photo", "collection", "c3");
		// The XML declaration is dropped before comparing.
		assertEquals("<oml:error xmlns:oml=\"http://objectml.org/ns/200905/ObjectML\"></oml:error>", reply.replace("<?xml version=\"1.0\" ?>", ""));
	}
}
