/*
 * Exercises the media jobs of collection m1. These store a resource from bytes, from a resourceUrl
 * or from an ActiveMQ BlobMessage, read its EXIF tags into metadata.xml, enrich stored objects
 * from them, prepare sizes and report paths. photo() supplies the JPEG fixture with its date and
 * GPS tags, and metadata() reads what the store wrote for a resource. A job's failure is checked
 * by calling its bean directly, where the exception stays on the exchange.
 */
package com.zalsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.BlobMessage;
import org.apache.activemq.ActiveMQSession;
import org.apache.camel.Exchange;
import org.junit.Test;
import org.objectml.store.StoreException;

public class MediaJobsTest extends ContextTestSupport {
	static byte[] photo() throws Exception {
		return Files.readAllBytes(Paths.get("src/test/resources/photo.jpg"));
	}

	static String metadata(String resourceId) throws Exception {
		return read(new File(store, "m1/resources/" + resourceId + "/metadata.xml"));
	}

	@Test
	public void storeReadsExifAndEnrichUpdatesStoredObject() throws Exception {
		request("media.store", photo(), "collection", "m1", "resourceId", "p1", "filename", "photo.jpg");
		String metadata = metadata("p1");
		assertTrue(metadata, metadata.contains("mediaType=\"image\"") && metadata.contains("DateTimeOriginal=\"2011:03:05 14:22:10\""));

		// o0's resource has no metadata: it is skipped and o1 is still enriched
		String objects = "<oml:object-list " + OML + "><oml:object oml:store-id='o0'><oml:resource oml:ref='none'/></oml:object>"
				+ "<oml:object oml:store-id='o1'><oml:resource oml:ref='p1'/></oml:object></oml:object-list>";
		// The objects are stored first so that enrich can update the stored o1.xml as well as the
		// reply.
		requestText("object.store", objects, "collection", "m1");
		String reply = requestText("object.enrich", objects, "collection", "m1");
		String stored = read(new File(store, "m1/objects/o1.xml"));
		// The EXIF date 2011:03:05 14:22:10 becomes an interval that starts and ends at the same
		// instant, and latitude and longitude are joined with a comma.
		for (String expected : new String[] { "memory:type=\"picture\"", "dc:temporal=\"2011-03-05T14:22:10Z/2011-03-05T14:22:10Z\"",
				"dc:spatial=\"52.370094,-4.895168\"", "memory:enriched=" }) {
			assertTrue(reply, reply.contains(expected));
			assertTrue(stored, stored.contains(expected));
		}
		// Enrichment adds attributes and keeps the object's resource child.
		assertTrue(stored, stored.contains("oml:resource"));
	}

	@Test
	public void storeWithoutExifNamesFromResourceUrlOrBase64AndResets() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A PNG written by ImageIO has no EXIF tags, so its metadata gets a media type but no exif
		// attributes.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// With no filename header, the file is named after the last part of resourceUrl,
		// plain.png.
		request("media.store", png.toByteArray(), "collection", "m1", "resourceId", "p2", "resourceUrl", "http://example.org/pics/plain.png");
		assertTrue(new File(store, "m1/resources/p2/plain.png").exists());
		assertFalse(metadata("p2").contains("exif:"));
		assertTrue(metadata("p2").contains("mediaType=\"image\""));

		request("media.store", photo(), "collection", "m1", "resourceId", "p3", "filename", "img1.jpg");
		// img1.jpg is stored under the name aW1nMS5qcGc= rather than as given.
		assertTrue(new File(store, "m1/resources/p3/aW1nMS5qcGc=").exists());
		// The reset header clears the resource folder before storing, so the earlier file is gone.
		request("media.store", photo(), "collection", "m1", "resourceId", "p3", "filename", "photo.jpg", "reset", "reset");
		assertFalse(new File(store, "m1/resources/p3/aW1nMS5qcGc=").exists());

		// A null body cannot be stored and fails with StoreException.
		assertTrue(call("bean:mediaStore", null, "collection", "m1", "resourceId", "p6").getException() instanceof StoreException);
	}

	@Test
	public void storeFromBlobMessage() throws Exception {
		File upload = File.createTempFile("upload", ".jpg");
		Files.write(upload.toPath(), photo());
		Connection connection = spring.getBean(ActiveMQConnectionFactory.class).createConnection();
		ActiveMQSession session = (ActiveMQSession) connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Built on a plain ActiveMQ session, not through Camel. The file goes to the blob upload
		// location set in ContextTestSupport, and BlobMessageConverter passes the message on for
		// the store to read.
		BlobMessage blob = session.createBlobMessage(upload);
		blob.setStringProperty("collection", "m1");
		blob.setStringProperty("resourceId", "p4");
		blob.setStringProperty("filename", "blob.jpg");
		session.createProducer(session.createQueue("media.store")).send(blob);
		connection.close();
		File stored = new File(store, "m1/resources/p4/metadata.xml");
		// The send is one-way, so this waits up to 100 × 100 ms, ten seconds in all, for
		// metadata.xml to be written.
		for (int i = 0; i < 100 && stored.length() == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(metadata("p4").contains("GPSLatitude"));
		// A length equal to the fixture's shows the whole blob was copied.
		assertEquals(photo().length, new File(store, "m1/resources/p4/blob.jpg").length());
	}

	@Test
	public void prepareAndPath() throws Exception {
		request("media.store", photo(), "collection", "m1", "resourceId", "p5", "filename", "photo.jpg");
		byte[] small = request("media.prepare", "", "collection", "m1", "resourceId", "p5", "resourceSize", "small").getOut().getBody(byte[].class);
		// The named size small gives an image 96 pixels wide, kept as small.jpg.
		assertEquals(96, ImageIO.read(new java.io.ByteArrayInputStream(small)).getWidth());
		assertTrue(new File(store, "m1/resources/p5/small.jpg").exists());

		Exchange failed = call("bean:mediaPrepare", "none", "collection", "m1", "resourceId", "unknown", "resourceSize", "small");
		assertTrue(failed.getException() instanceof StoreException);

		Exchange path = request("media.path", "kept", "collection", "m1", "resourceId", "p5");
		// media.path leaves the body as sent and puts the original's filename and the resource
		// folder in headers.
		assertEquals("kept", path.getOut().getBody(String.class));
		assertEquals("photo.jpg", path.getOut().getHeader("resource.original"));
		assertEquals(new File(store, "m1/resources/p5").getPath(), path.getOut().getHeader("resource.directory"));
	}
}
