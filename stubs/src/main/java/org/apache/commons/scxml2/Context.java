// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

import java.util.Map;

/** A variable scope with a parent chain: get/has look upward, set writes where the name lives, setLocal writes here. */
public interface Context {
    void set(String name, Object value);
    void setLocal(String name, Object value);
    Object get(String name);
    boolean has(String name);
    boolean hasLocal(String name);
    Map<String, Object> getVars();
    Context getParent();
    void reset();
}
