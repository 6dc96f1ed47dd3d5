// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.commons.scxml2.model.EnterableState;

/** The executor's current configuration. */
public class Status {
    private final Set<EnterableState> active;

    Status(Set<EnterableState> active) { this.active = active; }

    /** The active atomic states, in document order. */
    public Set<EnterableState> getStates() {
        Set<EnterableState> out = new LinkedHashSet<>();
        for (EnterableState s : active) if (s.isAtomicState()) out.add(s);
        return out;
    }

    /** Every active state, compound ones included. */
    public Set<EnterableState> getActiveStates() { return new LinkedHashSet<>(active); }
}
