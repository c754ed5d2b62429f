/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.xml;

public class XMLException extends Exception {
	public XMLException(Throwable cause) {
		super(cause);
	}
}
