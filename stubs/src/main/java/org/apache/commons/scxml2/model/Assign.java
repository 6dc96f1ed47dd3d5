// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2.model;

import org.apache.commons.scxml2.ActionExecutionContext;

/** &lt;assign location="..." expr="..."/&gt;: evaluates expr and assigns it through the evaluator. */
public class Assign extends Action {
    private String location;
    private String expr;

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getExpr() { return expr; }
    public void setExpr(String expr) { this.expr = expr; }

    @Override public void execute(ActionExecutionContext exctx) {
        Object value = exctx.getEvaluator().eval(exctx.getGlobalContext(), expr);
        exctx.getEvaluator().evalAssign(exctx.getGlobalContext(), location, value);
    }
}
