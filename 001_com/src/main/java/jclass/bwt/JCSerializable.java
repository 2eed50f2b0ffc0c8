/*
 * Interface that adds no members to the Serializable it extends.
 */
package jclass.bwt;

import sunw.io.Serializable;

public interface JCSerializable extends Serializable {
}
