// Stand-in for Apache Commons SCXML2 (not served by any registry): a small working replacement written from its callers.
package org.apache.commons.scxml2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import org.apache.commons.scxml2.env.SimpleContext;
import org.apache.commons.scxml2.model.Action;
import org.apache.commons.scxml2.model.EnterableState;
import org.apache.commons.scxml2.model.Executable;
import org.apache.commons.scxml2.model.Final;
import org.apache.commons.scxml2.model.Parallel;
import org.apache.commons.scxml2.model.SCXML;
import org.apache.commons.scxml2.model.State;
import org.apache.commons.scxml2.model.Transition;
import org.apache.commons.scxml2.model.TransitionTarget;
import org.apache.commons.scxml2.model.TransitionalState;

/**
 * Runs an SCXML model: go() enters the initial states (and their initial children); each event takes, for every
 * active atomic state, the first enabled transition of it or its nearest ancestor (event matching, cond through
 * the Evaluator), exits the states left (onexit, innermost first), runs the transition's actions and enters the
 * targets (onentry, outermost first). Eventless transitions and raised/done.state events are handled after
 * every step. Actions that throw are logged (java.util.logging, "org.apache.commons.scxml2") and skipped, as the library reports errors and goes on.
 */
public class SCXMLExecutor {
    private static final Logger LOG = Logger.getLogger("org.apache.commons.scxml2");
    private static final int MAX_MICROSTEPS = 1000;
    private static final Comparator<EnterableState> DOC_ORDER = Comparator.comparingInt(EnterableState::getOrder);

    private SCXML stateMachine;
    private Evaluator evaluator;
    private Context rootContext;
    private final Set<EnterableState> active = new TreeSet<>(DOC_ORDER);
    private final Deque<TriggerEvent> externalQueue = new ArrayDeque<>();
    private final Deque<TriggerEvent> internalQueue = new ArrayDeque<>();
    private boolean running;
    /** Set while a step runs: an event sent from an action then waits in the queue (run to completion). */
    private boolean processing;

    public SCXMLExecutor() {}

    public SCXMLExecutor(Evaluator evaluator) { this.evaluator = evaluator; }

    public SCXML getStateMachine() { return stateMachine; }
    public void setStateMachine(SCXML stateMachine) { this.stateMachine = stateMachine; }
    public Evaluator getEvaluator() { return evaluator; }
    public void setEvaluator(Evaluator evaluator) { this.evaluator = evaluator; }

    public Context getRootContext() {
        if (rootContext == null) rootContext = evaluator != null ? evaluator.newContext(null) : new SimpleContext();
        return rootContext;
    }

    public void setRootContext(Context rootContext) { this.rootContext = rootContext; }
    public Status getStatus() { return new Status(new LinkedHashSet<>(active)); }
    public boolean isRunning() { return running; }

    /** Starts (or restarts) the machine in its initial configuration. */
    public void go() {
        if (stateMachine == null) throw new IllegalStateException("No state machine set");
        active.clear();
        externalQueue.clear();
        internalQueue.clear();
        running = true;
        List<TransitionTarget> targets = resolve(stateMachine.getInitial());
        if (targets.isEmpty() && !stateMachine.getChildren().isEmpty()) targets = List.of(stateMachine.getChildren().get(0));
        processing = true;
        try {
            for (TransitionTarget t : targets) enterPath(null, (EnterableState) t);
            settle();
        } finally {
            processing = false;
        }
    }

    /** Queues an event; it is processed by the next triggerEvent(s) call (or the step running now). */
    public void addEvent(TriggerEvent event) { if (event != null) externalQueue.add(event); }

    public void triggerEvent(TriggerEvent event) {
        addEvent(event);
        triggerEvents();
    }

    public void triggerEvents(TriggerEvent[] events) {
        for (TriggerEvent e : events) addEvent(e);
        triggerEvents();
    }

    /** Processes every queued external event in order. */
    public void triggerEvents() {
        if (processing) return;
        processing = true;
        try {
            while (running && !externalQueue.isEmpty()) {
                TriggerEvent event = externalQueue.poll();
                setEventVariable(event);
                microstep(select(event.getName()));
                settle();
            }
        } finally {
            processing = false;
        }
    }

    /** Queues an internal event (&lt;raise&gt;). */
    public void raiseInternal(String name) {
        if (name != null && !name.isBlank()) internalQueue.add(new TriggerEvent(name, TriggerEvent.SIGNAL_EVENT));
    }

    private void setEventVariable(TriggerEvent event) {
        getRootContext().setLocal("_event", event);
    }

    /** Takes eventless transitions, then internal events, until nothing more is enabled. */
    private void settle() {
        for (int i = 0; running && i < MAX_MICROSTEPS; i++) {
            List<Transition> eventless = select(null);
            if (!eventless.isEmpty()) { microstep(eventless); continue; }
            TriggerEvent internal = internalQueue.poll();
            if (internal == null) return;
            setEventVariable(internal);
            microstep(select(internal.getName()));
        }
    }

    /** For each active atomic state, the first enabled transition of it or its nearest ancestor. */
    private List<Transition> select(String eventName) {
        List<Transition> chosen = new ArrayList<>();
        for (EnterableState atomic : new Status(active).getStates()) {
            outer:
            for (TransitionTarget s = atomic; s != null; s = s.getParent()) {
                if (!(s instanceof TransitionalState ts)) continue;
                for (Transition t : ts.getTransitionsList()) {
                    boolean eventOk = eventName == null ? t.getEvent() == null : t.matches(eventName);
                    if (eventOk && condOk(t)) {
                        if (!chosen.contains(t)) chosen.add(t);
                        break outer;
                    }
                }
            }
        }
        return chosen;
    }

    private boolean condOk(Transition t) {
        String cond = t.getCond();
        if (cond == null || cond.isBlank()) return true;
        if (evaluator == null) return false;
        try {
            return evaluator.evalCond(getRootContext(), cond);
        } catch (RuntimeException e) {
            LOG.warning("SCXML: cond '" + cond + "' failed: " + e);
            return false;
        }
    }

    private void microstep(List<Transition> transitions) {
        Set<EnterableState> exited = new LinkedHashSet<>();
        for (Transition t : transitions) {
            TransitionalState source = t.getParent();
            if (exited.contains(source)) continue;
            List<TransitionTarget> targets = resolve(t.getNext());
            if (targets.isEmpty()) {
                run(t);
                continue;
            }
            TransitionalState domain = domain(t, source, targets);
            List<EnterableState> leaving = new ArrayList<>();
            for (EnterableState s : active) if (s != domain && s.isDescendantOf(domain) || domain == null) leaving.add(s);
            leaving.sort(DOC_ORDER.reversed());
            leaving.sort(Comparator.comparingInt(EnterableState::getDepth).reversed());
            for (EnterableState s : leaving) {
                run(s.getOnExit());
                active.remove(s);
                exited.add(s);
            }
            run(t);
            for (TransitionTarget target : targets) enterPath(domain, (EnterableState) target);
        }
    }

    /** The state whose descendants are exited and entered: the nearest compound ancestor holding source and targets. */
    private TransitionalState domain(Transition t, TransitionalState source, List<TransitionTarget> targets) {
        boolean internal = "internal".equals(t.getType()) && source instanceof State && !source.isAtomicState()
                && targets.stream().allMatch(x -> x != source && x.isDescendantOf(source));
        if (internal) return source;
        for (TransitionalState a = source.getParent(); a != null; a = a.getParent()) {
            if (a instanceof Parallel) continue;
            TransitionalState anc = a;
            if (targets.stream().allMatch(x -> x.isDescendantOf(anc))) return a;
        }
        return null;
    }

    /** Enters every state from below domain down to target, then target's initial descendants. */
    private void enterPath(TransitionalState domain, EnterableState target) {
        List<EnterableState> path = new ArrayList<>();
        for (TransitionTarget s = target; s != null && s != domain; s = s.getParent()) path.add(0, (EnterableState) s);
        for (EnterableState s : path) {
            if (s != target && s instanceof Parallel p) {
                enter(s);
                for (EnterableState c : p.getChildren()) if (!target.isDescendantOf(c)) enterDefault(c);
            } else enter(s);
        }
        enterDescendants(target);
    }

    private void enterDefault(EnterableState s) {
        enter(s);
        enterDescendants(s);
    }

    private void enterDescendants(EnterableState s) {
        if (s instanceof Parallel p) {
            for (EnterableState c : p.getChildren()) enterDefault(c);
        } else if (s instanceof State st && !st.getChildren().isEmpty()) {
            List<TransitionTarget> initial = resolve(st.getInitial());
            if (initial.isEmpty()) enterDefault(st.getChildren().get(0));
            else for (TransitionTarget t : initial) enterPath(st, (EnterableState) t);
        }
    }

    private void enter(EnterableState s) {
        if (!active.add(s)) return;
        run(s.getOnEntry());
        if (s instanceof Final) {
            // When every child of a parallel reaches a final state, SCXML also raises done.state
            // for the parallel, but this replacement never raises it.
            TransitionalState parent = s.getParent();
            if (parent == null) running = false;
            else if (parent.getId() != null) raiseInternal("done.state." + parent.getId());
        }
    }

    private void run(Executable executable) {
        ActionExecutionContext exctx = new ActionExecutionContext(this);
        for (Action action : executable.getActions()) {
            try {
                action.execute(exctx);
            } catch (Exception e) {
                LOG.warning("SCXML: action " + action.getClass().getSimpleName() + " failed: " + e);
            }
        }
    }

    private List<TransitionTarget> resolve(String ids) {
        List<TransitionTarget> out = new ArrayList<>();
        if (ids == null || ids.isBlank()) return out;
        for (String id : ids.trim().split("\\s+")) {
            TransitionTarget t = stateMachine.getTargets().get(id);
            if (t == null) throw new IllegalStateException("Unknown SCXML target '" + id + "'");
            out.add(t);
        }
        return out;
    }
}
