// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.List;

public class Executable {
    private final List<Action> actions = new ArrayList<>();

    public List<Action> getActions() { return actions; }
    public void addAction(Action action) { actions.add(action); }
}
