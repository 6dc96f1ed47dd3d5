// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

import org.apache.commons.scxml2.model.EnterableState;
import org.apache.commons.scxml2.model.SCXML;

/** What an executing action sees: the executor's contexts, evaluator and state machine. */
public class ActionExecutionContext {
    private final SCXMLExecutor executor;

    public ActionExecutionContext(SCXMLExecutor executor) { this.executor = executor; }

    public SCXML getStateMachine() { return executor.getStateMachine(); }
    public Context getGlobalContext() { return executor.getRootContext(); }
    /** All states share the executor's root context in this replacement. */
    public Context getContext(EnterableState state) { return executor.getRootContext(); }
    public Evaluator getEvaluator() { return executor.getEvaluator(); }
    public SCXMLExecutor getExecutor() { return executor; }
}
