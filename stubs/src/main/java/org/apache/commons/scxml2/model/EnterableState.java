// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

/** A state that can be entered; all onentry (onexit) blocks of a state add to one OnEntry (OnExit). */
public abstract class EnterableState extends TransitionTarget {
    private final OnEntry onEntry = new OnEntry();
    private final OnExit onExit = new OnExit();
    private int order;

    public OnEntry getOnEntry() { return onEntry; }
    public OnExit getOnExit() { return onExit; }
    /** Document order, used to enter and exit states in a stable order. */
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public abstract boolean isAtomicState();
}
