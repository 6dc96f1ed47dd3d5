// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import org.apache.commons.scxml2.ActionExecutionContext;

/** &lt;raise event="..."/&gt;: queues an internal event, handled before the next external one. */
public class Raise extends Action {
    private String event;

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }

    @Override public void execute(ActionExecutionContext exctx) {
        exctx.getExecutor().raiseInternal(event);
    }
}
