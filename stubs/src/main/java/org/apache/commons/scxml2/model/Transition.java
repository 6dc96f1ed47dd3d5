// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.List;

/** event: space separated descriptors (null = eventless); next: space separated target ids (null = targetless). */
public class Transition extends Executable {
    private String event;
    private String cond;
    private String next;
    private String type;
    private TransitionalState parent;

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }
    public String getCond() { return cond; }
    public void setCond(String cond) { this.cond = cond; }
    public String getNext() { return next; }
    public void setNext(String next) { this.next = next; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public TransitionalState getParent() { return parent; }
    public void setParent(TransitionalState parent) { this.parent = parent; }

    /** SCXML event matching: a descriptor matches the name itself, its dotted sub-names, or all with "*". */
    public boolean matches(String name) {
        if (event == null || name == null) return false;
        for (String d : event.trim().split("\\s+")) {
            if (d.isEmpty()) continue;
            if (d.equals("*")) return true;
            if (d.endsWith(".*")) d = d.substring(0, d.length() - 2);
            else if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
            if (name.equals(d) || name.startsWith(d + ".")) return true;
        }
        return false;
    }
}
