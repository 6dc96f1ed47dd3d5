/*
 * Registers the state tree structure nodes with the MGMC node engine, once per run. register()
 * calls one builder per node. Each builder sets the node's id under "dbe_npc", its shared
 * category, its colour and its ports, then attaches a handler. At run time each handler looks up
 * the state tree scope bridge in ctx.properties, and the variable nodes may use a separate
 * variable scope instead. When no scope is present, the nodes that take an action report false
 * rather than failing. Each node with a result port stores its boolean through
 * MgmcNodeSupport.setResult before passing execution on, and reads it back from the same place in
 * getValue.
 */
package cn.velvatec.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;
import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScopeBridge;
import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeVariableScope;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

/**
 * The State Tree structure nodes: the four event entries, blueprint and sub-graph exits, sub-graph calls, goto,
 * send event and the state / state tree variables.
 */
public final class BlueprintStateTreeNodes {
    /**
     * compareAndSet makes register() idempotent, even with concurrent callers: only the first call
     * performs the registration, and every later call returns at once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /**
     * Every node built here uses this category, so the editor menu lists them together.
     */
    private static final String CATEGORY = "node_category.state_tree.structure";

    private BlueprintStateTreeNodes() {
    }

    public static void register() {
        // Flips the flag before any node is registered, so a second caller cannot slip in while
        // this first call is still working.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerEvent(BlueprintStateTreeEventTypes.ON_STATE_TREE_SCRIPT);
        registerEvent(BlueprintStateTreeEventTypes.ON_STATE_TREE_CONDITION);
        registerEvent(BlueprintStateTreeEventTypes.ON_STATE_TREE_EVENT);
        registerEvent(BlueprintStateTreeEventTypes.ON_STATE_TREE_SUBGRAPH);
        registerBlueprintExit();
        registerSubGraphExit();
        registerSubGraph();
        registerGoto();
        registerSendEvent();
        registerVariableNodes();
    }

    private static void registerEvent(String type) {
        // Keeps the text after the first colon, so a type written as "prefix:name" gives the node
        // id "name". With no colon, indexOf returns -1 and substring(0) keeps the whole type.
        String id = type.substring(type.indexOf(':') + 1);
        // An entry node has an exec output but no exec input, so it can only start a chain. Its
        // name key follows the pattern node.npc.<id>.name.
        NodeHelper.setup("dbe_npc", id, "node.npc." + id + ".name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execOut()
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // An entry node does no work of its own; it only passes execution on to
                        // whatever is wired after it.
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    /** The event member ports the editor shows on the entry node read the event's payload. */
                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The fixed entity port gives the entity that triggered the event. Every
                        // other port is answered from the event payload.
                        if ("entity".equals(portId)) {
                            return ctx.triggerEntity;
                        }
                        // The payload is read before the port id is checked, because every branch
                        // below needs it.
                        Object payload = ctx.properties.get(BlueprintEventPayloads.EVENT_PAYLOAD);
                        if (BlueprintEventPayloads.EVENT_PAYLOAD.equals(portId)) {
                            return payload;
                        }
                        // The port id doubles as a key into a Map payload. For example, a payload
                        // {"amount": 3} answers port "amount" with 3. A payload that is not a Map,
                        // or a missing key, gives null.
                        return payload instanceof Map<?, ?> map ? map.get(portId) : null;
                    }
                });
    }

    private static void registerBlueprintExit() {
        NodeHelper.setup("dbe_npc", "blueprint_exit", "node.npc.blueprint_exit.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Without a scope bridge the exit is a no-op. The node has no exec output
                        // either way, so the chain ends here.
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        if (scope != null) {
                            scope.markExited(ctx);
                        }
                    }
                });
    }

    private static void registerSubGraphExit() {
        NodeHelper.setup("dbe_npc", "state_tree_subgraph_exit", "node.npc.state_tree_subgraph_exit.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Mirrors blueprint_exit, but marks only the current sub-graph as exited
                        // instead of the whole blueprint.
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        if (scope != null) {
                            scope.markSubGraphExited(ctx);
                        }
                    }
                });
    }

    /**
     * Runs the sub-graph; when it exits within this call the exec pin fires here, otherwise the sub-graph frame
     * fires it once the sub-graph exits later.
     */
    private static void registerSubGraph() {
        NodeHelper.setup("dbe_npc", "state_tree_subgraph", "node.npc.state_tree_subgraph.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("sub_state_id", "node.npc.port.sub_state_id", NodeDefinition.PortType.STRING, -13312, "")
                .input("display_name", "node.npc.port.display_name", NodeDefinition.PortType.STRING, -13312, "")
                .input("subgraph_ref", "node.npc.port.subgraph_ref", NodeDefinition.PortType.STRING, -13312, "")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // The && short-circuits, so without a scope executeSubGraph is never
                        // called and the result is false. The node JSON and the context are passed
                        // along with the ids, and display_name is not read here.
                        boolean result = scope != null && scope.executeSubGraph(
                                MgmcNodeSupport.stringInput(node, ctx, "sub_state_id"),
                                MgmcNodeSupport.stringInput(node, ctx, "subgraph_ref"),
                                node,
                                ctx);
                        // The result is stored before triggering, so nodes downstream that read
                        // the result port see this call's value rather than an older one.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        // A false result, including the no-scope case, fires nothing here.
                        if (result) {
                            MgmcNodeSupport.trigger(node, ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Returns the stored result whatever portId is asked for, since result is
                        // the only output port.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGoto() {
        NodeHelper.setup("dbe_npc", "state_tree_goto", "node.npc.state_tree_goto.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("target_state", "node.npc.port.target_state", NodeDefinition.PortType.STRING, -13312, "")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // Goto only queues the target state through the scope; the state change is
                        // not made inside this call.
                        boolean result = scope != null
                                && scope.queueGotoState(MgmcNodeSupport.stringInput(node, ctx, "target_state"));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        // Unlike the sub-graph call, execution continues whether or not the goto
                        // was queued; callers can branch on the result port.
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerSendEvent() {
        NodeHelper.setup("dbe_npc", "state_tree_send_event", "node.npc.state_tree_send_event.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .execIn()
                .execOut()
                .input("event_name", "node.npc.port.event_name", NodeDefinition.PortType.STRING, -13312, "")
                .input("payload", "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // The event name is passed exactly as entered, with no trimming, and the
                        // payload input is evaluated only when a scope exists.
                        boolean result = scope != null && scope.queueEvent(
                                MgmcNodeSupport.stringInput(node, ctx, "event_name"),
                                NodeLogicRegistry.evaluateInput(node, "payload", ctx));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * State variables live on the blueprint context chain (scope bridge); state tree variables on the tree's
     * variable scope.
     */
    private static void registerVariableNodes() {
        // A pure value node with no exec pins: registerValue evaluates it each time a connected
        // port asks. It gives null when there is no scope.
        NodeHelper.setup("dbe_npc", "get_state_variable", "node.npc.get_state_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input("name", "node.npc.port.variable", NodeDefinition.PortType.STRING, -13312, "")
                .output("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .registerValue((node, portId, ctx) -> {
                    BlueprintStateTreeScopeBridge scope = scope(ctx);
                    // The variable name is passed untrimmed here, unlike the state tree variable
                    // nodes below, which trim it.
                    return scope == null ? null : scope.getStateVariable(ctx, MgmcNodeSupport.stringInput(node, ctx, "name"));
                });
        NodeHelper.setup("dbe_npc", "set_state_variable", "node.npc.set_state_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .execIn()
                .execOut()
                .input("name", "node.npc.port.variable", NodeDefinition.PortType.STRING, -13312, "")
                .input("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // ctx is passed along with the name because state variables are looked up
                        // on the blueprint context chain.
                        boolean result = scope != null && scope.setStateVariable(ctx,
                                MgmcNodeSupport.stringInput(node, ctx, "name"),
                                NodeLogicRegistry.evaluateInput(node, "value", ctx));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
        NodeHelper.setup("dbe_npc", "get_state_tree_variable", "node.npc.get_state_tree_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input("name", "node.npc.port.variable", NodeDefinition.PortType.STRING, -13312, "")
                .output("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .registerValue((node, portId, ctx) -> {
                    BlueprintStateTreeVariableScope scope = variableScope(ctx);
                    // The name is trimmed, so " hp " and "hp" read the same state tree variable.
                    return scope == null ? null : scope.getStateTreeVariable(MgmcNodeSupport.stringInput(node, ctx, "name").trim());
                });
        NodeHelper.setup("dbe_npc", "set_state_tree_variable", "node.npc.set_state_tree_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .execIn()
                .execOut()
                .input("name", "node.npc.port.variable", NodeDefinition.PortType.STRING, -13312, "")
                .input("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeVariableScope scope = variableScope(ctx);
                        // Trimming here matches get_state_tree_variable, so both nodes use the
                        // same name for the same input text.
                        String name = MgmcNodeSupport.stringInput(node, ctx, "name").trim();
                        // A blank name is refused before setStateTreeVariable is called. Because
                        // of the short-circuit, the value input is then never evaluated.
                        boolean result = scope != null && !name.isBlank()
                                && scope.setStateTreeVariable(name, NodeLogicRegistry.evaluateInput(node, "value", ctx));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static BlueprintStateTreeScopeBridge scope(NodeContext ctx) {
        // Node handlers find the bridge under this property key. A missing entry or one of another
        // type yields null.
        Object value = ctx.properties.get("spark.state_tree.scope");
        return value instanceof BlueprintStateTreeScopeBridge bridge ? bridge : null;
    }

    private static BlueprintStateTreeVariableScope variableScope(NodeContext ctx) {
        Object value = ctx.properties.get("spark.state_tree.variable_scope");
        // Prefers a dedicated variable scope and otherwise falls back to the scope bridge. The
        // declared return type requires that bridge to be a BlueprintStateTreeVariableScope as
        // well. It is null when neither is present.
        return value instanceof BlueprintStateTreeVariableScope scope ? scope : scope(ctx);
    }
}
