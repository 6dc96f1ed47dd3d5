// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import org.apache.commons.scxml2.ActionExecutionContext;

/** Executable content inside onentry/onexit/transition; custom actions subclass it. */
public abstract class Action {
    private EnterableState parentEnterableState;

    /** The state whose onentry/onexit holds this action, or the source state of its transition. */
    public EnterableState getParentEnterableState() { return parentEnterableState; }
    public void setParentEnterableState(EnterableState state) { this.parentEnterableState = state; }

    public abstract void execute(ActionExecutionContext exctx) throws Exception;
}
