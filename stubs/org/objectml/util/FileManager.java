/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.util;

import java.io.File;
import java.io.IOException;

public class FileManager {
	static FileManager systemFileManager = new FileManager();

	public static FileManager getSystemFileManager() {
		return systemFileManager;
	}

	public File newTempFile() throws IOException {
		return File.createTempFile("oml", ".xml");
	}
}
