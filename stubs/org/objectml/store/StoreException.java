/* Stand-in for the ObjectML library, which can't be had: written from this project's callers. */
package org.objectml.store;

public class StoreException extends Exception {
	public StoreException(String message) {
		super(message);
	}

	public StoreException(Throwable cause) {
		super(cause);
	}
}
