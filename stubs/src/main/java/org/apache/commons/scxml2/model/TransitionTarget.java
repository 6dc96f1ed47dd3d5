// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

public abstract class TransitionTarget {
    private String id;
    private TransitionalState parent;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public TransitionalState getParent() { return parent; }
    public void setParent(TransitionalState parent) { this.parent = parent; }

    /** True when this target is the given state or lies inside it. */
    public boolean isDescendantOf(TransitionTarget ancestor) {
        for (TransitionTarget t = this; t != null; t = t.getParent()) if (t == ancestor) return true;
        return false;
    }

    public int getDepth() {
        int d = 0;
        for (TransitionTarget t = getParent(); t != null; t = t.getParent()) d++;
        return d;
    }
}
