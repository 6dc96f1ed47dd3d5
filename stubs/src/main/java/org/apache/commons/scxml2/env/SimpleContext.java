// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.env;

import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.scxml2.Context;

/**
 * Stores variables locally, falling back to the parent for absent names; unlike the library, a
 * locally stored null still shadows the parent.
 */
public class SimpleContext implements Context {
    private final Context parent;
    private final Map<String, Object> vars = new LinkedHashMap<>();

    public SimpleContext() { this(null); }

    public SimpleContext(Context parent) { this.parent = parent; }

    @Override public void set(String name, Object value) {
        if (!vars.containsKey(name) && parent != null && parent.has(name)) parent.set(name, value);
        else vars.put(name, value);
    }
    @Override public void setLocal(String name, Object value) { vars.put(name, value); }
    @Override public Object get(String name) {
        if (vars.containsKey(name)) return vars.get(name);
        return parent != null ? parent.get(name) : null;
    }
    @Override public boolean has(String name) { return vars.containsKey(name) || (parent != null && parent.has(name)); }
    @Override public boolean hasLocal(String name) { return vars.containsKey(name); }
    @Override public Map<String, Object> getVars() { return vars; }
    @Override public Context getParent() { return parent; }
    @Override public void reset() { vars.clear(); }
}
