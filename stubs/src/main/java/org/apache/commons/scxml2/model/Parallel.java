// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

/** All children are active together. */
public class Parallel extends TransitionalState {
    @Override public boolean isAtomicState() { return false; }
}
