/*
 * Drives the image and PDF conversion jobs of collection k1, one resource id per test. The inputs
 * are a two-page PDF built here with MagickImage and the photo.jpg fixture. Outputs are read back
 * from the resource folder or from the reply body. The tests cover splitting PDF pages, converting
 * to given dimensions with EXIF orientation applied, reusing an up-to-date converted file, and
 * cropping by media.prepare.
 */
package com.zalsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import magick.ImageInfo;
import magick.MagickImage;

import org.junit.Test;

public class MagickJobsTest extends ContextTestSupport {
	static File resource(String resourceId, String name) {
		return new File(store, "k1/resources/" + resourceId + "/" + name);
	}

	/**
	 * A blank white image of the given size, such as 60x80; two of these become the PDF's pages.
	 */
	static MagickImage page(String size) throws Exception {
		ImageInfo info = new ImageInfo("xc:white");
		info.setSize(size);
		return new MagickImage(info);
	}

	@Test
	public void pdfPagesToJpeg() throws Exception {
		File pdf = File.createTempFile("two", ".pdf");
		MagickImage pages = new MagickImage(new MagickImage[] { page("60x80"), page("60x80") });
		pages.setFileName(pdf.getAbsolutePath());
		pages.writeImage(new ImageInfo(pdf.getAbsolutePath()));
		request("media.store", Files.readAllBytes(pdf.toPath()), "collection", "k1", "resourceId", "b1", "filename", "preview.pdf");

		Files.copy(pdf.toPath(), new File(store, "k1/resources/outside.pdf").toPath());
		// The component points out of b1's folder to a copy of the PDF, and the assertion below
		// expects no pages from it.
		request("media.pdf2jpeg", "", "collection", "k1", "resourceId", "b1", "resource.component", "../outside.pdf",
				"convert.frame.start", 0, "convert.frame.end", -1);
		assertFalse(resource("b1", "page1.jpg").exists());
		// Frames 0 to -1 of the stored PDF give page1.jpg and page2.jpg, numbered from one, and
		// nothing past the second page.
		request("media.pdf2jpeg", "", "collection", "k1", "resourceId", "b1", "resource.component", "preview.pdf",
				"convert.frame.start", 0, "convert.frame.end", -1);
		assertTrue(resource("b1", "page1.jpg").exists() && resource("b1", "page2.jpg").exists());
		assertFalse(resource("b1", "page3.jpg").exists());
	}

	@Test
	public void componentIsConvertedUprightOnceAndOriginalLoaded() throws Exception {
		byte[] photo = MediaJobsTest.photo();
		request("media.store", photo, "collection", "k1", "resourceId", "b2", "filename", "original.book");
		Object[] headers = { "collection", "k1", "resourceId", "b2", "resourceComponent", "cover", "resourceFormat", "image/jpeg",
				"convert.source", "original.book", "convert.target", "cover.jpg", "convert.dimensions", "400x300" };
		// Although it is stored as original.book, the photo is still read as an image, and the
		// cover comes back as JPEG bytes in the reply.
		byte[] cover = request("resource.component", "", headers).getOut().getBody(byte[].class);
		BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(cover));
		// 16x8 with orientation 6 is 8x16 upright: scaled, not cropped
		assertEquals(400, image.getWidth());
		// The width is fitted to 400 from the 8x16 upright image: 400 / 8 = 50, so the height is
		// 16 × 50 = 800, above the 300 asked for.
		assertEquals(800, image.getHeight());

		File coverFile = resource("b2", "cover.jpg");
		// Dates the cover a minute after the original so it counts as newer than its source; an
		// unchanged modification time after the second request shows it was not written again.
		coverFile.setLastModified(resource("b2", "original.book").lastModified() + 60000);
		long modified = coverFile.lastModified();
		request("resource.component", "", headers);
		assertEquals(modified, coverFile.lastModified());

		// The original comes back byte for byte, not converted.
		assertArrayEquals(photo, request("resource.original", "", "collection", "k1", "resourceId", "b2").getOut().getBody(byte[].class));
	}

	@Test
	public void prepareWithDimensionsCrops() throws Exception {
		request("media.store", MediaJobsTest.photo(), "collection", "k1", "resourceId", "b3", "filename", "photo.jpg");
		// 40x30 is cut out exactly, unlike the component job above, which keeps the aspect ratio.
		request("media.prepare", "", "collection", "k1", "resourceId", "b3", "resourceSize", "40x30");
		BufferedImage image = ImageIO.read(resource("b3", "40x30.jpg"));
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());

		// byte 49 holds photo.jpg's EXIF orientation: 2 is a horizontal mirror, so its red left half ends up right
		byte[] mirrored = MediaJobsTest.photo();
		mirrored[49] = 2;
		request("media.store", mirrored, "collection", "k1", "resourceId", "b4", "filename", "photo.jpg");
		// With orientation 2 the upright image is still 16x8, so preparing at 16x8 keeps every
		// pixel for the colour check below.
		request("media.prepare", "", "collection", "k1", "resourceId", "b4", "resourceSize", "16x8");
		image = ImageIO.read(resource("b4", "16x8.jpg"));
		assertTrue(new Color(image.getRGB(0, 4)).getBlue() > 200 && new Color(image.getRGB(15, 4)).getRed() > 200);
	}
}
