// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

/** Entering it raises done.state.PARENT for its parent state. */
public class Final extends State {
}
