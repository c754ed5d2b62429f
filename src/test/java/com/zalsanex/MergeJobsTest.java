/*
 * Sends several bodies one-way to a merging queue in collection g1 and takes the single merged
 * result from that queue's output queue. The regular expressions fix the order and nesting of the
 * merged elements.
 */
package com.zalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MergeJobsTest extends ContextTestSupport {
	static String merge(String queue, String output, String... bodies) {
		for (String body : bodies) {
			template.sendBodyAndHeader("activemq:queue:" + queue, body, "collection", "g1");
		}
		// Waits at most ten seconds for the merged body.
		return consumer.receiveBody("activemq:queue:" + output, 10000, String.class);
	}

	@Test
	public void domMergeWrapsOtherRoots() {
		String merged = merge("object.merge", "object.merged", "<oml:object " + OML + " oml:store-id='d1'/>",
				"<oml:object-list " + OML + "><oml:object oml:store-id='d2'/><oml:object oml:store-id='d3'/></oml:object-list>");
		// The single object and the list's two objects end up side by side, in sending order, in
		// one object-list that carries the collection.
		assertTrue(merged, merged.matches("(?s).*<oml:object-list [^>]*oml:collection=\"g1\".*d1.*d2.*d3.*</oml:object-list>"));
	}

	@Test
	public void encapsulate() {
		String merged = merge("object.encapsulate", "object.encapsulated", "<a/>", "<b/>");
		assertTrue(merged, merged.matches("(?s)<oml:merge [^>]*>.*<a/>.*<b/></oml:merge>"));

		// a malformed body fails on its own and the next body is merged
		merged = merge("object.encapsulate", "object.encapsulated", "<a", "<b/>");
		// Only <b/> is left inside the merge element.
		assertTrue(merged, merged.matches("(?s)<oml:merge [^>]*><b/></oml:merge>"));
	}

	@Test
	public void gatherAddsToCarriedFilter() throws Exception {
		String merged = merge("object.gather", "object.gathered", "<a/>", "<b>2</b>", "<c/>");
		// With no (?s) flag and no gaps in the pattern, the bodies must sit back to back on one
		// line.
		assertTrue(merged, merged.matches("<oml:merge [^>]*><a/><b>2</b><c/></oml:merge>"));

		// no file stays open on the temp files that held the bodies
		int open = 0;
		// Each entry under /proc/self/fd links to a file this process holds open, so this check
		// runs only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalFile().getName().matches("oml[0-9]+\\.xml") ? 1 : 0;
		}
		assertEquals(0, open);
	}
}
