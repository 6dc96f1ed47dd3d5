/*
 * Gives the blueprint nodes run for one StateTree script request a single scope object. Tree
 * variables are read and written on the root SCXML context, while state variables are looked up
 * through a chain of NodeContext maps and their per-context defaults. Outputs and queued events
 * are buffered here and copied out afterwards. It forwards timers and lifecycle tasks to the
 * StateTreeInstance and keeps a list of active sub-graph frames. It also handles deferred
 * completion: the executor arms it after a run that has not exited, and a later markExited then
 * builds a success result and dispatches it, but only while the owning state is still active.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.evaluator.StateTreeScriptDispatch;
import cn.velvatec.state_tree.evaluator.StateTreeVariableResolver;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult;
import cn.velvatec.state_tree.runtime.StateTreeInstance;
import cn.velvatec.state_tree.runtime.StateTreeTaskStatus;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kotlin.Unit;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import org.apache.commons.scxml2.Context;

/**
 * Bridges StateTree SCXML variables and output buffers into MGMC blueprint variables.
 */
public final class BlueprintStateTreeScopeBridge implements BlueprintStateTreeVariableScope {
    /**
     * Prefix for queued events that ask for a state change; gotoEventName appends the trimmed
     * target, so "idle" becomes "__state_tree.goto.idle".
     */
    public static final String GOTO_EVENT_PREFIX = "__state_tree.goto.";

    private final StateTreeScriptRequest request;
    /**
     * Outermost SCXML context, found once in the constructor; every tree variable read and write
     * goes here, so a value set from any nested scope is seen tree-wide.
     */
    private final Context rootContext;
    private final StateTreeInstance instance;
    /**
     * Insertion-ordered and wrapped as synchronized so setOutput can be called from other threads;
     * outputs() still locks the map itself, because copying iterates it and iteration needs the
     * lock.
     */
    private final Map<String, Object> outputs = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Each entry is a map with "name" and "payload" keys, kept in the order queueEvent added them.
     */
    private final List<Map<String, Object>> queuedEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guards exited together with the pending and applied flags, so armAsyncCompletion and
     * markExited see one consistent state and cannot both skip completion.
     */
    private final Object asyncCompletionLock = new Object();
    private final Object subGraphLock = new Object();
    /**
     * A plain ArrayList, so every access holds subGraphLock.
     */
    private final List<SubGraphFrame> subGraphFrames = new ArrayList<>();
    /**
     * The name, hash and start time are captured by armAsyncCompletion and used later by
     * completeAsync to build the deferred result.
     */
    private String asyncBlueprintName = "";
    private String asyncBlueprintHash = "";
    private long asyncStartNs;
    /**
     * Volatile so exited() can be read without taking asyncCompletionLock.
     */
    private volatile boolean exited;
    /**
     * Pending is set once by armAsyncCompletion; applied is set by markExited before completeAsync
     * runs, so the deferred result is dispatched at most once.
     */
    private boolean asyncCompletionPending;
    private boolean asyncCompletionApplied;

    public BlueprintStateTreeScopeBridge(StateTreeScriptRequest request) {
        this.request = request;
        // root dereferences the SCXML context, so the request must carry a non-null one.
        this.rootContext = root(request.getScxmlContext());
        this.instance = request.getInstance();
    }

    /**
     * Resolves the name on the root SCXML context through StateTreeVariableResolver, the same
     * lookup getStateTreeVariable uses; a blank name gives null.
     */
    public Object get(NodeContext ctx, String name) {
        String key = cleanName(name);
        if (key.isEmpty()) {
            return null;
        }
        return StateTreeVariableResolver.INSTANCE.getVar(rootContext, key);
    }

    @Override
    public boolean hasStateTreeVariable(String name) {
        String key = cleanName(name);
        if (key.isEmpty()) {
            return false;
        }
        // Key presence is checked first so a variable that holds null still counts; if getVars
        // throws, the resolver is used instead, and there a null value reads as absent.
        try {
            return rootContext.getVars().containsKey(key);
        } catch (Throwable ignored) {
            return StateTreeVariableResolver.INSTANCE.getVar(rootContext, key) != null;
        }
    }

    public Object getStateVariable(NodeContext ctx, String name) {
        String key = cleanName(name);
        if (ctx == null || key.isEmpty()) {
            return null;
        }
        // Walks from ctx up through parentContext. At each level, a value in variables wins over
        // that level's defaults, and the first level holding either ends the search. Example: the
        // child has no "hp", the parent has default hp=10, and the grandparent has variables hp=5;
        // the result is 10.
        for (NodeContext current = ctx; current != null; current = current.parentContext) {
            if (current.variables.containsKey(key)) {
                return current.variables.get(key);
            }
            if (hasStateVariableDefault(current, key)) {
                return getStateVariableDefault(current, key);
            }
        }
        return null;
    }

    public boolean hasStateVariable(NodeContext ctx, String name) {
        String key = cleanName(name);
        if (ctx == null || key.isEmpty()) {
            return false;
        }
        // Uses the same walk as getStateVariable, so the two always agree, and a key mapped to
        // null still counts as present.
        for (NodeContext current = ctx; current != null; current = current.parentContext) {
            if (current.variables.containsKey(key) || hasStateVariableDefault(current, key)) {
                return true;
            }
        }
        return false;
    }

    public boolean setStateVariable(NodeContext ctx, String name, Object value) {
        String key = cleanName(name);
        if (ctx == null || key.isEmpty()) {
            return false;
        }
        // Writes only into the given context and not into any parent, so the value shadows parent
        // values for ctx and its children while parents keep their own.
        ctx.variables.put(key, value);
        return true;
    }

    @Override
    public boolean setStateTreeVariable(String name, Object value) {
        String key = cleanName(name);
        if (key.isEmpty()) {
            return false;
        }
        StateTreeVariableResolver.INSTANCE.setVar(rootContext, key, value);
        return true;
    }

    @Override
    public Object getStateTreeVariable(String name) {
        String key = cleanName(name);
        if (key.isEmpty()) {
            return null;
        }
        return StateTreeVariableResolver.INSTANCE.getVar(rootContext, key);
    }

    public boolean setOutput(String name, Object value) {
        String key = cleanName(name);
        if (key.isEmpty()) {
            return false;
        }
        // A repeated key replaces the value but keeps its first position in the LinkedHashMap.
        outputs.put(key, value);
        return true;
    }

    public boolean queueEvent(String name, Object payload) {
        String eventName = cleanName(name);
        // Condition scripts cannot queue events; elsewhere the event is only buffered here, not
        // sent to the instance.
        if (eventName.isEmpty() || request.getPhase() == StateTreeScriptPhase.CONDITION) {
            return false;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", eventName);
        event.put("payload", normalizePayload(payload));
        queuedEvents.add(event);
        return true;
    }

    /**
     * Unlike queueEvent, this goes straight to the instance in any phase. A map payload becomes
     * the event payload with its keys stringified, and anything else is wrapped under "payload",
     * so emitEventNow("hit", 5) enqueues {"payload": 5}.
     */
    public boolean emitEventNow(String name, Object payload) {
        String eventName = cleanName(name);
        if (eventName.isEmpty() || instance == null) {
            return false;
        }
        Object normalized = normalizePayload(payload);
        if (normalized instanceof Map<?, ?> map) {
            Map<String, Object> eventPayload = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    eventPayload.put(entry.getKey().toString(), entry.getValue());
                }
            }
            instance.enqueueScriptEvent(eventName, eventPayload);
        } else {
            Map<String, Object> eventPayload = new LinkedHashMap<>();
            eventPayload.put("payload", normalized);
            instance.enqueueScriptEvent(eventName, eventPayload);
        }
        return true;
    }

    /**
     * Example: " combat " queues "__state_tree.goto.combat" with payload {"target_state_id":
     * "combat"}; because it goes through queueEvent, it is also refused in the CONDITION phase.
     */
    public boolean queueGotoState(String targetStateId) {
        String target = cleanName(targetStateId);
        if (target.isEmpty()) {
            return false;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("target_state_id", target);
        return queueEvent(gotoEventName(target), payload);
    }

    public boolean executeSubGraph(String subGraphId, JsonObject parentNode, NodeContext parentContext) {
        return executeSubGraph(subGraphId, "", parentNode, parentContext);
    }

    public boolean executeSubGraph(
            String subGraphId,
            String subGraphRef,
            JsonObject parentNode,
            NodeContext parentContext
    ) {
        // Only the id must be non-blank; the ref is passed on as given and may be empty.
        String cleanSubGraphId = cleanName(subGraphId);
        if (cleanSubGraphId.isEmpty()) {
            return false;
        }
        return BlueprintStateTreeSubGraphRunner.execute(
                request,
                this,
                cleanSubGraphId,
                subGraphRef,
                parentNode,
                parentContext
        );
    }

    public boolean isSubGraphActive(String subGraphId) {
        String cleanSubGraphId = cleanName(subGraphId);
        if (cleanSubGraphId.isEmpty()) {
            return false;
        }
        // Matches a frame at any depth, not only the innermost.
        synchronized (subGraphLock) {
            return subGraphFrames.stream().anyMatch(frame -> cleanSubGraphId.equals(frame.subGraphId()));
        }
    }

    public boolean isSubGraphRefActive(String subGraphRef) {
        String cleanSubGraphRef = cleanName(subGraphRef);
        if (cleanSubGraphRef.isEmpty()) {
            return false;
        }
        synchronized (subGraphLock) {
            return subGraphFrames.stream().anyMatch(frame -> cleanSubGraphRef.equals(frame.subGraphRef()));
        }
    }

    public int activeSubGraphDepth() {
        synchronized (subGraphLock) {
            return subGraphFrames.size();
        }
    }

    public static String gotoEventName(String targetStateId) {
        String target = cleanName(targetStateId);
        return target.isEmpty() ? "" : GOTO_EVENT_PREFIX + target;
    }

    /**
     * Scopes a node id by its owning state, so state "patrol" and node "wait1" give
     * "patrol:wait1"; with no state id the node id is returned alone.
     */
    public String taskNodeId(String nodeId) {
        String cleanNodeId = cleanName(nodeId);
        if (cleanNodeId.isEmpty()) {
            return "";
        }
        String ownerStateId = cleanName(request.getStateId());
        return ownerStateId.isEmpty() ? cleanNodeId : ownerStateId + ":" + cleanNodeId;
    }

    public StateTreeTaskStatus ensureLifecycleTask(
            String taskId,
            String title,
            long durationMs,
            Supplier<StateTreeTaskStatus> evaluateStatus,
            Supplier<StateTreeTaskStatus> timeoutStatus,
            Runnable onRunning,
            Consumer<StateTreeTaskStatus> onComplete
    ) {
        // Returns FAILED when there is no instance or the id is blank. A blank title falls back to
        // the id, a blank owner state is passed as null, and a negative duration is clamped to 0.
        String cleanTaskId = cleanName(taskId);
        if (instance == null || cleanTaskId.isEmpty()) {
            return StateTreeTaskStatus.FAILED;
        }
        String cleanTitle = cleanName(title);
        String ownerStateId = cleanName(request.getStateId());
        return instance.ensureLifecycleTask(
                cleanTaskId,
                cleanTitle.isEmpty() ? cleanTaskId : cleanTitle,
                ownerStateId.isEmpty() ? null : ownerStateId,
                Math.max(0L, durationMs),
                evaluateStatus,
                timeoutStatus,
                onRunning,
                onComplete
        );
    }

    public void resetLifecycleTask(String taskId, String reason) {
        String cleanTaskId = cleanName(taskId);
        if (instance == null || cleanTaskId.isEmpty()) {
            return;
        }
        String cleanReason = cleanName(reason);
        // A blank reason is sent as "restart".
        instance.resetLifecycleTask(cleanTaskId, cleanReason.isEmpty() ? "restart" : cleanReason);
    }

    public boolean startNamedDelay(String timerId, long durationMs, JsonObject node, NodeContext ctx) {
        String cleanTimerId = cleanName(timerId);
        if (instance == null || cleanTimerId.isEmpty() || node == null || ctx == null) {
            return false;
        }
        // A zero or negative duration fires the node's "exec" output at once on the calling thread
        // and starts no timer.
        if (durationMs <= 0L) {
            NodeLogicRegistry.triggerExec(node, "exec", ctx);
            return true;
        }
        // The callback returns Unit.INSTANCE because the instance takes a Kotlin function
        // returning Unit; it fires "exec" with the captured node and context.
        instance.startNamedDelay(cleanTimerId, durationMs, () -> {
            NodeLogicRegistry.triggerExec(node, "exec", ctx);
            return Unit.INSTANCE;
        });
        return true;
    }

    public int resetNamedDelay(String timerId) {
        String cleanTimerId = cleanName(timerId);
        if (instance == null || cleanTimerId.isEmpty()) {
            return 0;
        }
        // Returns the count reported by cancelNamedDelay, or 0 when there is no instance or the id
        // is blank.
        return instance.cancelNamedDelay(cleanTimerId);
    }

    /**
     * If ctx carries a sub-graph frame, only that frame exits: the parent node continues if async
     * continuation is enabled and the frame is removed, while the whole script is not marked
     * exited. A frame already closed is ignored. Without a frame, this falls through to
     * markExited().
     */
    public void markExited(NodeContext ctx) {
        SubGraphFrame subGraphFrame = subGraphFrame(ctx);
        if (subGraphFrame != null) {
            if (subGraphFrame.markExited()) {
                subGraphFrame.continueParentIfAsync();
                leaveSubGraph(subGraphFrame);
            }
            return;
        }
        markExited();
    }

    public void markExited() {
        boolean shouldCompleteAsync;
        // The decision to complete is made under the lock, but completeAsync runs after the lock
        // is released so that dispatch does not hold it. A second call finds applied already set
        // and does nothing more.
        synchronized (asyncCompletionLock) {
            exited = true;
            shouldCompleteAsync = asyncCompletionPending && !asyncCompletionApplied;
            if (shouldCompleteAsync) {
                asyncCompletionApplied = true;
            }
        }
        if (shouldCompleteAsync) {
            completeAsync();
        }
    }

    /**
     * Same as the sub-graph branch of markExited(ctx), but it reports false when ctx has no frame
     * or the frame is already closed.
     */
    public boolean markSubGraphExited(NodeContext ctx) {
        SubGraphFrame subGraphFrame = subGraphFrame(ctx);
        if (subGraphFrame == null) {
            return false;
        }
        boolean marked = subGraphFrame.markExited();
        if (marked) {
            subGraphFrame.continueParentIfAsync();
            leaveSubGraph(subGraphFrame);
        }
        return marked;
    }

    SubGraphFrame enterSubGraph(String subGraphId, JsonObject parentNode, NodeContext parentContext) {
        return enterSubGraph(subGraphId, "", parentNode, parentContext);
    }

    /**
     * Adds a new active frame to the list; each frame entered must later be passed to
     * leaveSubGraph, or it keeps counting toward the depth and the active checks.
     */
    SubGraphFrame enterSubGraph(
            String subGraphId,
            String subGraphRef,
            JsonObject parentNode,
            NodeContext parentContext
    ) {
        SubGraphFrame frame = new SubGraphFrame(cleanName(subGraphId), cleanName(subGraphRef), parentNode, parentContext);
        synchronized (subGraphLock) {
            subGraphFrames.add(frame);
        }
        return frame;
    }

    void leaveSubGraph(SubGraphFrame frame) {
        if (frame == null) {
            return;
        }
        // The frame is closed before removal, so any later markExited on it returns false.
        frame.close();
        synchronized (subGraphLock) {
            subGraphFrames.remove(frame);
        }
    }

    /**
     * Arms only for an ON_ENTRY request with an instance and a non-blank state id. It refuses once
     * exited, pending or applied is set, so each bridge arms at most once. A null name or hash is
     * stored as "".
     */
    public boolean armAsyncCompletion(String blueprintName, String blueprintHash, long startNs) {
        if (!asyncCompletionEligible()) {
            return false;
        }
        synchronized (asyncCompletionLock) {
            if (exited || asyncCompletionPending || asyncCompletionApplied) {
                return false;
            }
            asyncBlueprintName = blueprintName == null ? "" : blueprintName;
            asyncBlueprintHash = blueprintHash == null ? "" : blueprintHash;
            asyncStartNs = startNs;
            asyncCompletionPending = true;
            return true;
        }
    }

    public List<String> activeStates() {
        if (instance == null) {
            return Collections.emptyList();
        }
        return instance.activeStates();
    }

    public Map<String, Object> outputs() {
        synchronized (outputs) {
            return new LinkedHashMap<>(outputs);
        }
    }

    public List<Map<String, Object>> queuedEvents() {
        synchronized (queuedEvents) {
            return new ArrayList<>(queuedEvents);
        }
    }

    public boolean exited() {
        return exited;
    }

    private static Context root(Context ctx) {
        Context current = ctx;
        // Follows getParent until it returns null, which yields the outermost context.
        while (current.getParent() != null) {
            current = current.getParent();
        }
        return current;
    }

    private void completeAsync() {
        // If the owning state is no longer active, for example because the tree left it before the
        // blueprint exited, the result is dropped with only a debug log.
        if (!asyncCompletionStillValid()) {
            DbeNpc.LOGGER.debug(
                    "state_tree.script async_complete skipped entity={} tree={} state={} active={}",
                    request.getEntity().getUUID(),
                    request.getStateTreeId(),
                    request.getStateId(),
                    instance == null ? Collections.emptyList() : instance.activeStates()
            );
            return;
        }
        // Measured from the original start, so the waiting time is included: a start at
        // 1_000_000_000 ns and a current reading of 3_500_000_000 ns give 2500 ms.
        long durationMs = (System.nanoTime() - asyncStartNs) / 1_000_000L;
        // No NodeContext is passed, so the result is built from this bridge's outputs and events,
        // with kind "success".
        StateTreeScriptResult result = BlueprintStateTreeResultMapper.map(
                request,
                asyncBlueprintName,
                asyncBlueprintHash,
                null,
                this,
                durationMs,
                "success"
        );
        StateTreeScriptDispatch.completeResult(request, result, true);
    }

    private boolean asyncCompletionEligible() {
        if (request.getPhase() != StateTreeScriptPhase.ON_ENTRY) {
            return false;
        }
        if (instance == null) {
            return false;
        }
        // A blank state id disqualifies the request, because completion validity is checked
        // against the active state ids.
        return !cleanName(request.getStateId()).isEmpty();
    }

    private boolean asyncCompletionStillValid() {
        if (!asyncCompletionEligible()) {
            return false;
        }
        // Re-checks eligibility and then requires the owning state id to still be among the
        // instance's active states.
        return instance.activeStates().contains(cleanName(request.getStateId()));
    }

    private static boolean hasStateVariableDefault(NodeContext ctx, String key) {
        // Defaults live in the context property "state_variable_defaults"; a value that is not a
        // Map is ignored, and containsKey lets a null default count.
        Object value = ctx.properties.get("state_variable_defaults");
        return value instanceof Map<?, ?> map && map.containsKey(key);
    }

    private static Object getStateVariableDefault(NodeContext ctx, String key) {
        Object value = ctx.properties.get("state_variable_defaults");
        return value instanceof Map<?, ?> map ? map.get(key) : null;
    }

    private static String cleanName(String name) {
        // Null becomes "", and surrounding whitespace is trimmed, so a name of only spaces counts
        // as blank.
        return name == null ? "" : name.trim();
    }

    private static SubGraphFrame subGraphFrame(NodeContext ctx) {
        if (ctx == null) {
            return null;
        }
        // A frame is found only through the "state_tree_subgraph_frame" property of the given
        // context itself; parent contexts are not searched.
        Object value = ctx.properties.get("state_tree_subgraph_frame");
        return value instanceof SubGraphFrame frame ? frame : null;
    }

    /**
     * A non-map payload is returned unchanged. A map is copied in order with toString keys and
     * null keys dropped, so keys with equal strings, such as 1 and "1", collapse and the later one
     * wins.
     */
    private static Object normalizePayload(Object payload) {
        if (payload instanceof Map<?, ?> map) {
            Map<String, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    normalized.put(entry.getKey().toString(), entry.getValue());
                }
            }
            return normalized;
        }
        return payload;
    }

    /**
     * Holds one sub-graph run. It stays active until close, its exited flag is set by markExited
     * while active, and it can resume its parent node at most once when async continuation is
     * enabled.
     */
    public static final class SubGraphFrame {
        private final String subGraphId;
        private final String subGraphRef;
        private final JsonObject parentNode;
        private final NodeContext parentContext;
        private volatile boolean active = true;
        private volatile boolean exited;
        private volatile boolean asyncContinuationEnabled;
        private volatile boolean continuationTriggered;

        private SubGraphFrame(String subGraphId, String subGraphRef, JsonObject parentNode, NodeContext parentContext) {
            this.subGraphId = subGraphId;
            this.subGraphRef = subGraphRef;
            this.parentNode = parentNode;
            this.parentContext = parentContext;
        }

        /**
         * Returns false once the frame is closed, so exits that arrive after leaving are ignored;
         * while the frame is active, repeated calls return true again.
         */
        public boolean markExited() {
            if (!active) {
                return false;
            }
            exited = true;
            return true;
        }

        public boolean exited() {
            return exited;
        }

        public String subGraphId() {
            return subGraphId;
        }

        public String subGraphRef() {
            return subGraphRef;
        }

        /**
         * Once enabled, an exit of this frame triggers the parent node's "exec" output.
         */
        void enableAsyncContinuation() {
            asyncContinuationEnabled = true;
        }

        void continueParentIfAsync() {
            if (!asyncContinuationEnabled
                    || continuationTriggered
                    || parentNode == null
                    || parentContext == null) {
                return;
            }
            // The flag is set before triggering, so an exit reached again while the parent's chain
            // runs does not fire a second time.
            continuationTriggered = true;
            NodeLogicRegistry.triggerExec(parentNode, "exec", parentContext);
        }

        private void close() {
            active = false;
        }
    }
}
