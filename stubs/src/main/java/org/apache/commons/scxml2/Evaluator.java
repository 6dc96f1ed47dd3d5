// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

public interface Evaluator {
    String getSupportedDatamodel();
    boolean requiresGlobalContext();
    Context newContext(Context parent);
    Object cloneData(Object data);
    Object eval(Context ctx, String expression);
    boolean evalCond(Context ctx, String expression);
    Object evalScript(Context ctx, String script);
    void evalAssign(Context ctx, String location, Object data);
}
