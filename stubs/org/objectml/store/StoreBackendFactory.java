/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.io.File;

/**
 * Hands out the store of each collection, a folder of the store directory.
 */
public class StoreBackendFactory {
	File storeDirectory;
	ImageConverter imageConverter;

	public void setStoreDirectory(String storeDirectory) {
		this.storeDirectory = new File(storeDirectory);
	}

	public void setImageConverter(ImageConverter imageConverter) {
		this.imageConverter = imageConverter;
	}

	public StoreCollectionBackend getCollectionStore(String collection) throws StoreException {
		if (collection == null || collection.isEmpty()) {
			throw new StoreException("No collection given");
		}
		return new StoreCollectionBackend(collection, new File(storeDirectory, collection), imageConverter);
	}
}
