/*
 * Interface that adds no members to the EventListener it extends.
 */
package jclass.bwt;

import sunw.util.EventListener;

public interface JCEventListener extends EventListener {
}
