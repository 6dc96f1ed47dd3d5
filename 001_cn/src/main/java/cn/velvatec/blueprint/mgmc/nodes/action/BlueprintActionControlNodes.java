/*
 * Registers four blueprint nodes that control action playback on an entity: two jump an action to
 * a time or a named section, one sets the section an action moves to next, and one reads the
 * section currently playing. Each execute reads its input ports, calls the matching
 * ActionPlaybackControlCenter method, stores the accepted flag and a failure reason (plus the
 * section name for the reader) as per-node runtime values, and then calls trigger. getValue serves
 * those stored values to readers of the output ports. The set and get nodes resolve a request id,
 * preferring the explicit input over a context property.
 */
package cn.velvatec.blueprint.mgmc.nodes.action;

import cn.velvatec.action.runtime.ActionCurrentSectionResult;
import cn.velvatec.action.runtime.ActionPlaybackControlCenter;
import cn.velvatec.action.runtime.ActionPlaybackControlResult;
import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

public final class BlueprintActionControlNodes {

    /**
     * Guards register so the four node definitions are added only once per class load.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * All four nodes share this category, so they are grouped together.
     */
    private static final String CATEGORY = "node_category.state_tree.action";
    /**
     * These strings serve both as port ids in the builder and as the keys that handlers read
     * inputs and store runtime outputs under. Renaming one therefore changes the declared port id
     * and the lookup together.
     */
    private static final String ACTION_ID = "action_id";
    private static final String PACK_ID = "pack_id";
    private static final String REQUEST_ID = "request_id";
    private static final String TARGET_TIME = "target_time";
    private static final String SECTION_NAME = "section_name";
    private static final String SOURCE_SECTION = "source_section";
    private static final String NEXT_SECTION = "next_section";
    private static final String CURRENT_SECTION = "current_section";
    private static final String FAILURE_REASON = "failure_reason";

    private BlueprintActionControlNodes() {
    }

    public static void register() {
        // Only the first call gets through. The flag is set before the four registrations, so a
        // failure partway through is not retried.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerJumpActionToTime();
        registerJumpActionToSection();
        registerSetActionNextSection();
        registerGetActionCurrentSection();
    }

    /**
     * This node has exec in and out. Its inputs are the target entity, an action id (default
     * empty) and a target time (default 0.0); its outputs are an accepted flag and a failure
     * reason.
     */
    private static void registerJumpActionToTime() {
        NodeHelper.setup("dbe_npc", "jump_action_to_time", "node.action.jump_to_time.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(TARGET_TIME, "node.action.port.target_time", NodeDefinition.PortType.FLOAT,
                        -11141291, 0.0D)
                .output("result", "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING,
                        -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The time port is declared FLOAT but is read through doubleInput, so the
                        // value arrives as a double.
                        ActionPlaybackControlResult result = ActionPlaybackControlCenter.jumpToTime(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                MgmcNodeSupport.doubleInput(node, ctx, TARGET_TIME));
                        // The accepted flag goes into the node's result slot, which the result
                        // port reads back in getValue.
                        MgmcNodeSupport.setResult(node, ctx, result.getAccepted());
                        // Empty on success. On failure, getFailure is read only then, and its enum
                        // constant name is lowercased with Locale.ROOT, so a constant FOO_BAR
                        // becomes foo_bar whatever the default locale; a Turkish locale, for
                        // instance, would otherwise alter the letter i.
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON,
                                result.getAccepted() ? "" : result.getFailure().name().toLowerCase(Locale.ROOT));
                        // Called after both outputs are stored, so nodes run from here that read
                        // result or failure_reason see this execution's values.
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Only the declared output ports are answered; any other id yields null.
                        if ("result".equals(portId)) {
                            return MgmcNodeSupport.getResult(node, ctx);
                        }
                        if (FAILURE_REASON.equals(portId)) {
                            // Falls back to an empty string before execute has stored a reason.
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return null;
                    }
                });
    }

    /**
     * Same shape as the time jump, with a section name string in place of the time input and no
     * request id.
     */
    private static void registerJumpActionToSection() {
        NodeHelper.setup("dbe_npc", "jump_action_to_section", "node.action.jump_to_section.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SECTION_NAME, "node.action.port.section_name", NodeDefinition.PortType.STRING,
                        -13312, "")
                .output("result", "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING,
                        -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The section name is passed as read from its port; unlike the request id,
                        // it is not trimmed here.
                        ActionPlaybackControlResult result = ActionPlaybackControlCenter.jumpToSection(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                MgmcNodeSupport.stringInput(node, ctx, SECTION_NAME));
                        MgmcNodeSupport.setResult(node, ctx, result.getAccepted());
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON,
                                result.getAccepted() ? "" : result.getFailure().name().toLowerCase(Locale.ROOT));
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) {
                            return MgmcNodeSupport.getResult(node, ctx);
                        }
                        if (FAILURE_REASON.equals(portId)) {
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return null;
                    }
                });
    }

    /**
     * Unlike the jump nodes, this one also takes a pack id (default "default"), a request id and a
     * source section, and its exec ports are declared before its data ports.
     */
    private static void registerSetActionNextSection() {
        NodeHelper.setup("dbe_npc", "set_action_next_section", "node.npc.set_action_next_section.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING,
                        -13312, "default")
                .input(REQUEST_ID, "node.npc.port.request_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(SOURCE_SECTION, "node.action.port.source_section", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(NEXT_SECTION, "node.action.port.next_section", NodeDefinition.PortType.STRING,
                        -13312, "")
                .output("result", "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING,
                        -13312)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The call order is entity, pack, action, source section, next section,
                        // request id, which differs from the port order, where action id comes
                        // before pack id.
                        ActionPlaybackControlResult result = ActionPlaybackControlCenter.setNextSection(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                MgmcNodeSupport.stringInput(node, ctx, SOURCE_SECTION),
                                MgmcNodeSupport.stringInput(node, ctx, NEXT_SECTION),
                                actionControlRequestId(node, ctx));
                        MgmcNodeSupport.setResult(node, ctx, result.getAccepted());
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON,
                                result.getAccepted() ? "" : result.getFailure().name().toLowerCase(Locale.ROOT));
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) {
                            return MgmcNodeSupport.getResult(node, ctx);
                        }
                        if (FAILURE_REASON.equals(portId)) {
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return null;
                    }
                });
    }

    /**
     * Reports whether the action's current section was found, along with the section name and a
     * failure reason. Its result port uses the found label rather than accepted.
     */
    private static void registerGetActionCurrentSection() {
        NodeHelper.setup("dbe_npc", "get_action_current_section", "node.npc.get_action_current_section.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY,
                        -11141121)
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING,
                        -13312, "default")
                .input(REQUEST_ID, "node.npc.port.request_id", NodeDefinition.PortType.STRING,
                        -13312, "")
                .output("result", "node.action.port.found", NodeDefinition.PortType.BOOLEAN,
                        -7208703)
                .output(CURRENT_SECTION, "node.action.port.current_section", NodeDefinition.PortType.STRING,
                        -13312)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING,
                        -13312)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Takes the same pack, action and resolved request id as the set node, but
                        // no section inputs.
                        ActionCurrentSectionResult result = ActionPlaybackControlCenter.getCurrentSection(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                actionControlRequestId(node, ctx));
                        MgmcNodeSupport.setResult(node, ctx, result.getAccepted());
                        // Stored whatever the accepted flag is, so after a failure this output
                        // holds whatever section name the result carries.
                        MgmcNodeSupport.setRuntime(node, ctx, CURRENT_SECTION, result.getSectionName());
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON,
                                result.getAccepted() ? "" : result.getFailure().name().toLowerCase(Locale.ROOT));
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) {
                            return MgmcNodeSupport.getResult(node, ctx);
                        }
                        if (CURRENT_SECTION.equals(portId)) {
                            // Defaults to an empty string until execute has run.
                            return MgmcNodeSupport.getRuntime(node, ctx, CURRENT_SECTION, "");
                        }
                        if (FAILURE_REASON.equals(portId)) {
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return null;
                    }
                });
    }

    // Uses the explicit request id input, else the one inherited from the running action slot.
    private static String actionControlRequestId(JsonObject node, NodeContext ctx) {
        // Trimming makes a whitespace-only input count as empty: "  " falls through to the
        // inherited id, while " abc " returns abc.
        String explicit = MgmcNodeSupport.stringInput(node, ctx, REQUEST_ID).trim();
        if (!explicit.isEmpty()) {
            return explicit;
        }
        // The property may hold any object; it is converted with toString and trimmed, and an
        // absent property yields an empty string. Only the set-next-section and current-section
        // nodes call this; the jump nodes pass no request id.
        Object inherited = ctx.properties.get("spark.action.slot.request_id");
        return inherited == null ? "" : inherited.toString().trim();
    }
}
