/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.objectml.xml.XMLHelper;
import org.objectml.xml.XMLObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.drew.imaging.FileType;
import com.drew.imaging.FileTypeDetector;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

/**
 * The store of one collection: objects/<store-id>.xml, a Lucene index in index/ and each resource
 * in resources/<id>/ beside its metadata.xml.
 */
public class StoreCollectionBackend {
	static final String OML = "http://objectml.org/ns/200905/ObjectML";
	static final String MEDIA = "http://objectml.org/ns/201103/media/";
	static final String EXIF = "http://objectml.org/ns/exif/";

	String collection;
	File directory;
	ImageConverter imageConverter;
	IndexWriter indexWriter;

	StoreCollectionBackend(String collection, File directory, ImageConverter imageConverter) {
		this.collection = collection;
		this.directory = directory;
		this.imageConverter = imageConverter;
	}

	/**
	 * Attribute fields are matched exactly, the "text" field is tokenized.
	 */
	public static Analyzer analyzer() {
		return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),
				Collections.<String, Analyzer>singletonMap("text", new StandardAnalyzer(Version.LUCENE_36)));
	}

	File objectFile(String storeId) {
		return new File(directory, "objects/" + storeId + ".xml");
	}

	Document loadObject(String storeId) throws StoreException {
		try {
			return new XMLObject(objectFile(storeId)).getDocument();
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	void saveObject(String storeId, Element object) throws StoreException {
		File file = objectFile(storeId);
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			XMLHelper.serialize(new DOMSource(object), writer);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * The object's store-id, set on it first when it has none.
	 */
	static String storeId(Element object) {
		String storeId = object.getAttributeNS(OML, "store-id");
		if (storeId.isEmpty()) {
			storeId = UUID.randomUUID().toString();
			object.setAttributeNS(OML, "oml:store-id", storeId);
		}
		return storeId;
	}

	public void storeObject(Element object, boolean overwrite, Logger logger) throws StoreException {
		String storeId = storeId(object);
		if (!overwrite && objectFile(storeId).exists()) {
			logger.warn("Object " + storeId + " is stored already in " + collection + ", kept");
			return;
		}
		saveObject(storeId, object);
	}

	/**
	 * A soft update sets the incoming attributes on the stored object and keeps its children.
	 */
	public void updateObject(Element object, boolean soft, String createIfNotExists) throws StoreException {
		String storeId = object.getAttributeNS(OML, "store-id");
		Document stored = storeId.isEmpty() ? null : loadObject(storeId);
		if (stored == null) {
			if (!"true".equals(createIfNotExists)) {
				throw new StoreException("Object '" + storeId + "' is not stored in " + collection);
			}
			storeId = storeId(object);
		} else if (soft) {
			NamedNodeMap attributes = object.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				stored.getDocumentElement().setAttributeNodeNS((Attr) stored.importNode(attributes.item(i), false));
			}
			object = stored.getDocumentElement();
		}
		saveObject(storeId, object);
	}

	public void removeObject(String storeId) throws StoreException {
		objectFile(storeId).delete();
		try {
			indexWriter.deleteDocuments(new Term("store-id", storeId));
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	public void openIndexWriter() throws StoreException {
		try {
			indexWriter = new IndexWriter(FSDirectory.open(new File(directory, "index")),
					new IndexWriterConfig(Version.LUCENE_36, analyzer()));
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * One document an object: each attribute untokenized under its local name, store-id stored, and
	 * all attribute values with the text content in "text".
	 */
	public void indexObject(Element object) throws StoreException {
		org.apache.lucene.document.Document document = new org.apache.lucene.document.Document();
		StringBuilder text = new StringBuilder();
		NamedNodeMap attributes = object.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
				continue;
			}
			String name = attribute.getLocalName();
			document.add(new Field(name, attribute.getValue(), "store-id".equals(name) ? Field.Store.YES : Field.Store.NO,
					Field.Index.NOT_ANALYZED));
			text.append(attribute.getValue()).append(' ');
		}
		document.add(new Field("text", text + object.getTextContent(), Field.Store.NO, Field.Index.ANALYZED));
		try {
			indexWriter.updateDocument(new Term("store-id", object.getAttributeNS(OML, "store-id")), document);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	public void optimizeIndex() throws StoreException {
		try {
			indexWriter.forceMerge(1);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	public void closeIndexWriter() throws StoreException {
		try {
			indexWriter.close();
			indexWriter = null;
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Writes an oml:object-list of the page's hits: whole objects at details 2 or more, only their
	 * store-ids at 1, none at 0. Returns the total number of hits.
	 */
	public long search(Query query, Writer writer, int page, int pageSize, SortField[] sortFields, Filter filter,
			int details) throws StoreException {
		try (IndexReader reader = IndexReader.open(FSDirectory.open(new File(directory, "index")))) {
			IndexSearcher searcher = new IndexSearcher(reader);
			int end = page * pageSize;
			TopDocs hits = (sortFields == null) ? searcher.search(query, filter, end)
					: searcher.search(query, filter, end, new Sort(sortFields));
			XMLStreamWriter xml = XMLHelper.createXMLWriter(writer);
			xml.writeStartElement("oml", "object-list", OML);
			xml.writeNamespace("oml", OML);
			xml.writeAttribute("oml", OML, "collection", collection);
			xml.writeAttribute("oml", OML, "count", String.valueOf(hits.totalHits));
			xml.writeCharacters("");
			for (int i = (page - 1) * pageSize; i < hits.scoreDocs.length && details > 0; i++) {
				ScoreDoc hit = hits.scoreDocs[i];
				String storeId = searcher.doc(hit.doc).get("store-id");
				if (details >= 2) {
					xml.flush();
					writer.write(FileUtils.readFileToString(objectFile(storeId), "UTF-8"));
				} else {
					xml.writeEmptyElement("oml", "object", OML);
					xml.writeAttribute("oml", OML, "store-id", storeId);
				}
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
			return hits.totalHits;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	File resourceDirectory(String resourceId) {
		return new File(directory, "resources/" + resourceId);
	}

	public Document createMetaDataDocument(String filename) throws StoreException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document metaData = factory.newDocumentBuilder().newDocument();
			Element root = metaData.createElementNS(MEDIA, "media:metadata");
			root.setAttributeNS(MEDIA, "media:filename", filename);
			metaData.appendChild(root);
			return metaData;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	public String storeResource(Document metaData, InputStream in, boolean cleanup) throws StoreException {
		return storeResource(UUID.randomUUID().toString(), metaData, in, cleanup);
	}

	/**
	 * Writes the stream under the metadata's filename and adds the media type and EXIF tags that
	 * the file holds to the metadata, which is saved beside it.
	 */
	public String storeResource(String resourceId, Document metaData, InputStream in, boolean cleanup)
			throws StoreException {
		File resourceDirectory = resourceDirectory(resourceId);
		Element root = metaData.getDocumentElement();
		File file = new File(resourceDirectory, root.getAttributeNS(MEDIA, "filename"));
		try {
			if (cleanup && resourceDirectory.exists()) {
				FileUtils.cleanDirectory(resourceDirectory);
			}
			FileUtils.copyInputStreamToFile(in, file);
			FileType fileType;
			try (InputStream stored = new BufferedInputStream(new FileInputStream(file))) {
				fileType = FileTypeDetector.detectFileType((BufferedInputStream) stored);
			}
			String mimeType = String.valueOf(fileType.getMimeType());
			if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
				root.setAttributeNS(MEDIA, "media:mediaType", mimeType.substring(0, 5));
				Metadata metadata = ImageMetadataReader.readMetadata(file);
				Directory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
				Directory gps = metadata.getFirstDirectoryOfType(GpsDirectory.class);
				setExif(root, "DateTimeOriginal", exif, ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
				setExif(root, "GPSLatitudeRef", gps, GpsDirectory.TAG_LATITUDE_REF);
				setExif(root, "GPSLatitude", gps, GpsDirectory.TAG_LATITUDE);
				setExif(root, "GPSLongitudeRef", gps, GpsDirectory.TAG_LONGITUDE_REF);
				setExif(root, "GPSLongitude", gps, GpsDirectory.TAG_LONGITUDE);
			}
			try (Writer writer = new FileWriter(new File(resourceDirectory, "metadata.xml"), StandardCharsets.UTF_8)) {
				XMLHelper.serialize(new DOMSource(metaData), writer);
			}
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return resourceId;
	}

	static void setExif(Element root, String name, Directory directory, int tag) {
		if (directory != null && directory.containsTag(tag)) {
			root.setAttributeNS(EXIF, "exif:" + name, directory.getString(tag));
		}
	}

	/**
	 * The stored original, or null for an unknown id.
	 */
	public File lookupResource(String resourceId) throws StoreException {
		try {
			Document metaData = lookupResourceMetaData(resourceId).getDocument();
			if (metaData == null) {
				return null;
			}
			return new File(resourceDirectory(resourceId), metaData.getDocumentElement().getAttributeNS(MEDIA, "filename"));
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	public XMLObject lookupResourceMetaData(String resourceId) {
		return new XMLObject(new File(resourceDirectory(resourceId), "metadata.xml"));
	}

	final static Pattern dimensionPattern = Pattern.compile("([0-9]+)x([0-9]+)");

	/**
	 * The original when size is null, else "<size>.<ext>" beside it, converted again when it is
	 * missing or older than the original.
	 */
	public File prepareResource(String resourceId, String size, String format) throws StoreException {
		File original = lookupResource(resourceId);
		if (original == null) {
			throw new StoreException("Unknown resource " + resourceId + " in " + collection);
		}
		if (size == null) {
			return original;
		}
		File target = new File(original.getParentFile(), size + ("image/png".equals(format) ? ".png" : ".jpg"));
		if (!target.exists() || FileUtils.isFileOlder(target, original)) {
			try {
				Matcher matcher = dimensionPattern.matcher(size);
				if (matcher.matches()) {
					imageConverter.convertImage(original, target,
							new Dimension(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
				} else {
					imageConverter.convertImage(original, target, size);
				}
			} catch (Exception e) {
				throw new StoreException(e);
			}
		}
		return target;
	}
}
