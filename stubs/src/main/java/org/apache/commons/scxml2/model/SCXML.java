// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The document root: its top-level states, the initial attribute and every target by id. */
public class SCXML {
    private String initial;
    private final List<EnterableState> children = new ArrayList<>();
    private final Map<String, TransitionTarget> targets = new LinkedHashMap<>();

    public String getInitial() { return initial; }
    public void setInitial(String initial) { this.initial = initial; }
    public List<EnterableState> getChildren() { return children; }
    public void addChild(EnterableState child) { children.add(child); }
    public Map<String, TransitionTarget> getTargets() { return targets; }
    public void addTarget(TransitionTarget target) { if (target.getId() != null) targets.put(target.getId(), target); }
}
