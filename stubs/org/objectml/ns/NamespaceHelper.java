/* Stand-in for the ObjectML library, which can't be had: the project only constructs it. */
package org.objectml.ns;

public class NamespaceHelper {
}
