// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.List;

public abstract class TransitionalState extends EnterableState {
    private final List<Transition> transitions = new ArrayList<>();
    private final List<EnterableState> children = new ArrayList<>();

    public List<Transition> getTransitionsList() { return transitions; }
    public void addTransition(Transition transition) { transition.setParent(this); transitions.add(transition); }
    public List<EnterableState> getChildren() { return children; }
    public void addChild(EnterableState child) { child.setParent(this); children.add(child); }
    @Override public boolean isAtomicState() { return children.isEmpty(); }
}
