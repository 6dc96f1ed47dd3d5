// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

/** A compound or atomic state; entering it enters its initial child (initial attribute, else the first child). */
public class State extends TransitionalState {
    private String initial;

    public String getInitial() { return initial; }
    public void setInitial(String initial) { this.initial = initial; }
}
