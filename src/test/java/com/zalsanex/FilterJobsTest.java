/*
 * Checks the three jobs that rewrite ObjectML documents against the store of collection f1:
 * reference expansion, resource lookup and media URL retrieval. Each test first fills the store
 * through its queue, so the jobs meet one known object or resource beside one named none that is
 * not stored. Replies are compared as text, so attribute quoting and prefixes matter.
 */
package com.zalsanex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FilterJobsTest extends ContextTestSupport {
	@Test
	public void expandReplacesKnownRefsOnly() {
		requestText("object.store", "<oml:object " + OML + " oml:store-id='e1' title='stored'><oml:text>body</oml:text></oml:object>", "collection", "f1");
		String reply = requestText("object.expand", "<oml:object-list " + OML + "><oml:object oml:ref='e1'>stub</oml:object><oml:object oml:ref='none'/></oml:object-list>",
				"collection", "f1");
		// The ref element's own content, stub, is dropped in favour of the stored object with its
		// title and text.
		assertTrue(reply, reply.contains("title=\"stored\"") && reply.contains("body") && !reply.contains("stub"));
		// A ref with no stored object comes through as it was, and the list is still closed.
		assertTrue(reply, reply.contains("<oml:object oml:ref=\"none\"/>") && reply.endsWith("</oml:object-list>"));
	}

	@Test
	public void lookupAndUrlOfResources() throws Exception {
		request("media.store", MediaJobsTest.photo(), "collection", "f1", "resourceId", "r1", "filename", "photo.jpg");
		File directory = new File(store, "f1/resources/r1");
		String resources = "<oml:object " + OML + "><oml:resource oml:ref='r1'/><oml:resource oml:ref='none'/></oml:object>";

		String reply = requestText("resource.lookup", resources, "collection", "f1");
		assertTrue(reply, reply.contains("exif:GPSLatitudeRef=\"N\"") && reply.contains("media:mediaType=\"image\"")
				&& reply.contains("media:location=\"" + new File(directory, "photo.jpg").getPath() + "\""));
		assertTrue(reply, reply.contains("<oml:resource oml:ref=\"none\"/>"));

		// With resource.dimension small, media:location points at small.jpg, which the lookup
		// creates on demand.
		reply = requestText("resource.lookup", resources, "collection", "f1", "resource.dimension", "small");
		assertTrue(reply, reply.contains("media:location=\"" + new File(directory, "small.jpg").getPath() + "\""));
		assertTrue(new File(directory, "small.jpg").exists());

		reply = requestText("media.url", resources, "collection", "f1");
		assertTrue(reply, reply.contains("media:url=\"" + new File(directory, "photo.jpg").toURI() + "\""));
		assertTrue(reply, reply.contains("<oml:resource oml:ref=\"none\"/>"));
	}

	@Test
	public void malformedBodyFails() {
		// Called as beans rather than through queues, so the parse failure of the unclosed element
		// is left on the returned exchange.
		for (String processor : new String[] { "referenceExpansion", "resourceLookup", "mediaURLRetrieval" }) {
			assertNotNull(processor, call("bean:" + processor, "<oml:object", "collection", "f1").getException());
		}
	}
}
