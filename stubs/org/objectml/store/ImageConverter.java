/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

import java.awt.Dimension;
import java.io.File;

/**
 * Makes the prepared sizes of a stored image.
 */
public interface ImageConverter {
	boolean convertImage(File origFile, File targetFile, Dimension wantedDimension) throws Exception;

	boolean convertImage(File origFile, File targetFile, String namedSize) throws Exception;
}
