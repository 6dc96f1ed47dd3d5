/*
 * Registers nine blueprint node types under the dbe_npc namespace that drive an entity's
 * animation-graph parameters, facing and head-look settings, action-slot playback and blade-trail
 * effects. Each node's execute handler reads its inputs through MgmcNodeSupport and
 * NodeLogicRegistry and passes them to a private static helper. It then stores the outcome as
 * per-node result and runtime values before triggering the exec output, and getValue later serves
 * those stored values to the data ports. Most helpers reach the entity's graph controller through
 * IEntityAnimatable and AnimController, and report failure when the entity is not animatable or
 * the controller is missing. A static flag lets only the first call to register do any
 * registering.
 */
package cn.velvatec.blueprint.mgmc.nodes.animation;

import cn.velvatec.action.runtime.ActionSlotPlaybackRequests;
import cn.velvatec.action.runtime.ActionSlotPlaybackSubmission;
import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimController;
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController;
import cn.tallenia.spark_core.visual_effect.trail.BladeTrailPayload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Port ids used in more than one place are kept as constants. This keeps the id declared in setup
 * identical to the key written by setRuntime and read back in getValue; a mismatch would leave an
 * output port reading a key that execute never wrote.
 */
public final class BlueprintAnimationGraphNodes {
    /**
     * Flipped once by register through compareAndSet. Because the flip is atomic, two threads
     * calling register at the same moment still register the nodes only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CAT_ANIMATION_BASIC = "node_category.animation.basic";
    private static final String PARAMS = "params";
    private static final String APPLIED_COUNT = "applied_count";
    private static final String REQUEST_NAME = "request_name";
    private static final String REQUEST_ID = "request_id";
    private static final String PAYLOAD = "payload";
    private static final String ACTION_ID = "action_id";
    private static final String PACK_ID = "pack_id";
    private static final String SLOT_ID = "slot_id";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String STARTING_SECTION = "starting_section";
    private static final String OWNER = "owner";
    private static final String MODE = "mode";
    private static final String ANIMATION_WEIGHT = "animation_weight";
    private static final String ENABLED = "enabled";
    private static final String CLEAR = "clear";
    private static final String TRAIL_ID = "trail_id";
    private static final String BONE = "bone";
    private static final String LIFETIME = "lifetime";
    private static final String LENGTH = "length";
    private static final String WIDTH = "width";
    private static final String TEXTURE = "texture";
    /**
     * Default for the start node's texture port, the fixed texture the stop node sends, and the
     * fallback normalizeString substitutes when a texture input is null or blank.
     */
    private static final String DEFAULT_TRAIL_TEXTURE = "spark_core:textures/test.png";
    /**
     * Graph parameter keys written by playAnimation; each play request overwrites all four on the
     * graph controller.
     */
    private static final String ANIMATION_REQUEST_ID = "spark.ability.animation.request_id";
    private static final String ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name";
    private static final String ANIMATION_REQUEST_NONCE = "spark.ability.animation.request_nonce";
    private static final String ANIMATION_REQUEST_PAYLOAD = "spark.ability.animation.payload";
    /**
     * Accepts an optional sign followed either by digits with an optional fraction or by a
     * leading-dot fraction. "-3", "+2.", ".5" and "4.25" match, while "1e3", "0x10" and "1,5" do
     * not, so normalizeSingleParameterValue keeps those as strings.
     */
    private static final java.util.regex.Pattern SIMPLE_NUMBER = java.util.regex.Pattern.compile("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    /**
     * No instances; the class only holds static registration and helper methods.
     */
    private BlueprintAnimationGraphNodes() {}

    /**
     * Public entry point that may be called more than once; every call after the first returns
     * without touching NodeHelper.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerSetAnimationGraphParameter();
        registerSetAnimationGraphParametersBatch();
        registerSetLocomotionFacingOwner();
        registerSetPlayerFacingMode();
        registerSetHeadLookControl();
        registerPlayAnimation();
        registerPlayAction();
        registerStartBladeTrail();
        registerStopBladeTrail();
    }

    /**
     * Single-parameter node. The value port accepts any type and is normalized before writing, so
     * a string such as "true" or "0.5" typed into the port reaches the graph as a Boolean or a
     * Double rather than as text.
     */
    private static void registerSetAnimationGraphParameter() {
        NodeHelper.setup("dbe_npc", "set_animation_graph_parameter", "node.npc.set_animation_graph_parameter.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .input("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406, true, "")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The helpers below treat any entity that is not IEntityAnimatable, null
                        // included, as a failure; they do not throw for it.
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        String name = MgmcNodeSupport.stringInput(node, ctx, "name");
                        // Normalization happens here rather than in setParameter, so only this
                        // node converts strings; the batch node never calls
                        // normalizeSingleParameterValue.
                        Object value = normalizeSingleParameterValue(NodeLogicRegistry.evaluateInput(node, "value", ctx));
                        // True even when the controller defers the write. False only for a
                        // non-animatable entity, a null or blank name, or a null value.
                        boolean result = setParameter(entity, name, value, ctx);
                        // The result is stored before the exec output is triggered, so getValue
                        // can serve it to the result port from then on.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Any other port id, including ids this node never declares, yields null.
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Batch node. The params input is evaluated as a raw object and turned into name/value writes
     * by GraphParameterBatchPayloads; the result port and applied_count both come from the same
     * BatchWriteResult.
     */
    private static void registerSetAnimationGraphParametersBatch() {
        NodeHelper.setup("dbe_npc", "ability_set_graph_parameters_batch", "node.npc.ability_set_graph_parameters_batch.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(PARAMS, "node.npc.port.params", NodeDefinition.PortType.ANY, -5592406, true, new JsonArray())
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(APPLIED_COUNT, "node.npc.port.applied_count", NodeDefinition.PortType.INT, -13391309)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        Object params = NodeLogicRegistry.evaluateInput(node, PARAMS, ctx);
                        // A non-animatable entity yields success false with zero applied, and
                        // params is never parsed in that case.
                        BatchWriteResult result = setParameters(entity, params, ctx);
                        MgmcNodeSupport.setResult(node, ctx, result.success());
                        // The count includes writes the controller deferred, not only those
                        // applied at once.
                        MgmcNodeSupport.setRuntime(node, ctx, APPLIED_COUNT, result.appliedCount());
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "result" -> MgmcNodeSupport.getResult(node, ctx);
                            // Before this node has run, applied_count is read through getRuntime
                            // with 0 passed as the fallback argument.
                            case APPLIED_COUNT -> MgmcNodeSupport.getRuntime(node, ctx, APPLIED_COUNT, 0);
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Owner-facing node. It writes or clears the persistent spark.locomotion.facing_owner
     * parameter, which the set_backward_walk_locked_facing node also writes, so whichever of the
     * two runs last decides the value.
     */
    private static void registerSetLocomotionFacingOwner() {
        NodeHelper.setup("dbe_npc", "set_locomotion_facing_owner", "node.npc.set_locomotion_facing_owner.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(OWNER, "node.npc.port.owner", NodeDefinition.PortType.STRING, -13312, "auto")
                .input(ENABLED, "node.npc.port.enabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .input(CLEAR, "node.npc.port.clear", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // The raw owner input is normalized by LocomotionFacingOwnerPayloads
                        // first, so the "auto" comparison below sees the normalized form.
                        String owner = LocomotionFacingOwnerPayloads.normalize(NodeLogicRegistry.evaluateInput(node, OWNER, ctx));
                        boolean enabled = MgmcNodeSupport.booleanInput(node, ctx, ENABLED);
                        boolean clear = MgmcNodeSupport.booleanInput(node, ctx, CLEAR);
                        // The parameter is cleared when clear is true, when enabled is false, or
                        // when the owner is "auto". Only enabled true, clear false and a non-auto
                        // owner write the owner. Example: owner "auto" with enabled true and clear
                        // false still clears.
                        boolean result = writeLocomotionFacingOwner(entity, owner, clear || !enabled || "auto".equals(owner));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Player-facing node registered as set_backward_walk_locked_facing. It writes the same
     * facing-owner parameter as the owner-facing node, always as either "movement" or "aiming",
     * and never clears it.
     */
    private static void registerSetPlayerFacingMode() {
        NodeHelper.setup("dbe_npc", "set_backward_walk_locked_facing", "node.npc.set_backward_walk_locked_facing.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(MODE, "node.npc.port.mode", NodeDefinition.PortType.ENUM, -13312,
                        true, "view", new String[]{"view", "movement"})
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // Read as a plain string, so a value outside the enum's two options still
                        // arrives here and becomes "aiming" in normalizePlayerFacingMode.
                        String mode = MgmcNodeSupport.stringInput(node, ctx, MODE);
                        boolean result = writePlayerFacingMode(entity, mode);
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Head-look node. The mode input picks a HeadLookMode that sets or clears persistent head-look
     * parameters, and the weight input is applied only after a successful write that is not a
     * clear.
     */
    private static void registerSetHeadLookControl() {
        NodeHelper.setup("dbe_npc", "set_head_look_control", "node.npc.set_head_look_control.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(MODE, "node.npc.port.mode", NodeDefinition.PortType.STRING, -13312, true, "view")
                .input(ANIMATION_WEIGHT, "node.npc.port.animation_weight", NodeDefinition.PortType.FLOAT, -11141291, true, 0.5F)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // Evaluated raw rather than as a string so that a Map input is accepted;
                        // normalizeHeadLookMode then reads its mode or owner key.
                        HeadLookMode mode = normalizeHeadLookMode(NodeLogicRegistry.evaluateInput(node, MODE, ctx));
                        // Clamped into 0..1 here and again inside writeHeadLookAnimationWeight;
                        // NaN or infinite input becomes 0.
                        float animationWeight = clamp01(MgmcNodeSupport.floatInput(node, ctx, ANIMATION_WEIGHT));
                        boolean result = writeHeadLookControl(entity, mode);
                        // Skipped for CLEAR, which has already removed the weight parameter along
                        // with the other head-look keys, and skipped when the control write
                        // failed. ANIMATION mode still writes the weight even though it switches
                        // head look off.
                        if (result && !mode.clear) {
                            writeHeadLookAnimationWeight(entity, animationWeight);
                        }
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Play-animation node. It publishes a request as four graph parameters and outputs the
     * generated request id and the payload actually written.
     */
    private static void registerPlayAnimation() {
        NodeHelper.setup("dbe_npc", "play_animation", "node.npc.play_animation.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(REQUEST_NAME, "node.npc.port.request_name", NodeDefinition.PortType.STRING, -13312, "")
                .input(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(REQUEST_ID, "node.npc.port.request_id", NodeDefinition.PortType.STRING, -13312)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // Trimmed here and again inside playAnimation; a name that is blank after
                        // trimming makes the request fail.
                        String requestName = MgmcNodeSupport.stringInput(node, ctx, REQUEST_NAME).trim();
                        Object payload = NodeLogicRegistry.evaluateInput(node, PAYLOAD, ctx);
                        AnimationPlayRequest request = playAnimation(entity, requestName, payload);
                        MgmcNodeSupport.setResult(node, ctx, request.applied());
                        MgmcNodeSupport.setRuntime(node, ctx, REQUEST_ID, request.requestId());
                        // The stored payload is the one written to the graph, so a missing payload
                        // input comes out as an empty map rather than null.
                        MgmcNodeSupport.setRuntime(node, ctx, PAYLOAD, request.payload());
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "result" -> MgmcNodeSupport.getResult(node, ctx);
                            case REQUEST_ID -> MgmcNodeSupport.getRuntime(node, ctx, REQUEST_ID, "");
                            // Before any run, and after a failed one, the payload port reads as an
                            // empty map and request_id as an empty string.
                            case PAYLOAD -> MgmcNodeSupport.getRuntime(node, ctx, PAYLOAD, Map.of());
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Action node. The four string inputs are forwarded to ActionSlotPlaybackRequests.submit, and
     * the returned submission's accepted flag, request id and reason feed the three outputs.
     */
    private static void registerPlayAction() {
        NodeHelper.setup("dbe_npc", "play_action", "node.npc.play_action.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(ACTION_ID, "node.action.port.action_id", NodeDefinition.PortType.STRING, -13312, "")
                .input(PACK_ID, "node.action.port.pack_id", NodeDefinition.PortType.STRING, -13312, "default")
                .input(SLOT_ID, "node.action.port.slot_id", NodeDefinition.PortType.STRING, -13312, "")
                .input(STARTING_SECTION, "node.action.port.starting_section", NodeDefinition.PortType.STRING, -13312, "")
                .output("result", "node.action.port.accepted", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(REQUEST_ID, "node.npc.port.request_id", NodeDefinition.PortType.STRING, -13312)
                .output(FAILURE_REASON, "node.action.port.failure_reason", NodeDefinition.PortType.STRING, -13312)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // pack_id defaults to "default" at its port; the other three string inputs
                        // default to empty strings, which reach submit unchanged.
                        ActionSlotPlaybackSubmission result = playAction(
                                entity,
                                MgmcNodeSupport.stringInput(node, ctx, ACTION_ID),
                                MgmcNodeSupport.stringInput(node, ctx, PACK_ID),
                                MgmcNodeSupport.stringInput(node, ctx, SLOT_ID),
                                MgmcNodeSupport.stringInput(node, ctx, STARTING_SECTION));
                        MgmcNodeSupport.setResult(node, ctx, result.getAccepted());
                        MgmcNodeSupport.setRuntime(node, ctx, REQUEST_ID, result.getRequestId());
                        // On the local rejection paths in playAction the reason is
                        // "entity_not_animatable" or "graph_controller_missing"; any other reason
                        // comes from submit.
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.getReason());
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "result" -> MgmcNodeSupport.getResult(node, ctx);
                            case REQUEST_ID -> MgmcNodeSupport.getRuntime(node, ctx, REQUEST_ID, "");
                            case FAILURE_REASON -> MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Start node. Every trail setting is exposed as a port, and sendBladeTrail normalizes and
     * floors them before building the network payload.
     */
    private static void registerStartBladeTrail() {
        NodeHelper.setup("dbe_npc", "start_blade_trail", "node.npc.start_blade_trail.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TRAIL_ID, "node.npc.port.trail_id", NodeDefinition.PortType.STRING, -13312, "default")
                .input(BONE, "node.npc.port.bone", NodeDefinition.PortType.STRING, -13312, "rightItem")
                .input(LENGTH, "node.npc.port.length", NodeDefinition.PortType.FLOAT, -11141291, 1.2F)
                .input(WIDTH, "node.npc.port.width", NodeDefinition.PortType.FLOAT, -11141291, 0.25F)
                .input(LIFETIME, "node.npc.port.lifetime", NodeDefinition.PortType.INT, -13391309, 15)
                .input(TEXTURE, "node.npc.port.texture", NodeDefinition.PortType.STRING, -13312, DEFAULT_TRAIL_TEXTURE)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // The second argument true marks the trail as active; the stop node sends
                        // the same payload type with false.
                        boolean result = sendBladeTrail(
                                entity,
                                true,
                                MgmcNodeSupport.stringInput(node, ctx, TRAIL_ID),
                                MgmcNodeSupport.stringInput(node, ctx, BONE),
                                MgmcNodeSupport.intInput(node, ctx, LIFETIME),
                                MgmcNodeSupport.floatInput(node, ctx, LENGTH),
                                MgmcNodeSupport.floatInput(node, ctx, WIDTH),
                                MgmcNodeSupport.stringInput(node, ctx, TEXTURE));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Stop node. Only the trail id is configurable, while the payload still needs a bone, sizes,
     * lifetime and texture, so fixed values fill those fields.
     */
    private static void registerStopBladeTrail() {
        NodeHelper.setup("dbe_npc", "stop_blade_trail", "node.npc.stop_blade_trail.name")
                .category(CAT_ANIMATION_BASIC)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TRAIL_ID, "node.npc.port.trail_id", NodeDefinition.PortType.STRING, -13312, "default")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // Only the trail id comes from the node. The other values are constants
                        // that already satisfy sendBladeTrail's floors, so they pass through
                        // unchanged.
                        boolean result = sendBladeTrail(
                                entity,
                                false,
                                MgmcNodeSupport.stringInput(node, ctx, TRAIL_ID),
                                "rightItem",
                                1,
                                1.2F,
                                0.25F,
                                DEFAULT_TRAIL_TEXTURE);
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        if ("result".equals(portId)) return MgmcNodeSupport.getResult(node, ctx);
                        return null;
                    }
                });
    }

    /**
     * Writes one graph parameter through AnimController.setGraphParameterOrDefer, which reports
     * whether the write landed immediately or was deferred; either outcome counts as success.
     */
    private static boolean setParameter(Entity entity, String name, Object value, NodeContext ctx) {
        // Invalid input is always logged at warn level. The debug traces below need both the
        // bridge trace flag and debug logging to be enabled.
        if (!(entity instanceof IEntityAnimatable<?> animatable)
                || name == null
                || name.isBlank()) {
            DbeNpc.LOGGER.warn("[StateTreeGraphParam] failed reason=invalid_input entity={} name={} value={}",
                    describeEntity(entity), name, describeValue(value));
            return false;
        }
        // A null value is skipped quietly, with only a debug trace, and returns false; the result
        // port reports failure without any warning being logged.
        if (value == null) {
            if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()) {
                DbeNpc.LOGGER.debug("[StateTreeGraphParam] skipped reason=null_value entity={} name={}",
                        describeEntity(entity), name);
            }
            return false;
        } else {
            // Only the name is trimmed; the value is written exactly as received.
            String parameterName = name.trim();
            var animController = animatable.getAnimController();
            // Fetched only for diagnostics. It may be null, in which case the traces print "none"
            // or "<deferred>" instead of controller details.
            var graphController = animController.getGraphAnimController();
            boolean appliedImmediately = animController.setGraphParameterOrDefer(parameterName, value);
            // These two parameter names get an info-level trace whenever the bridge trace flag is
            // on, without the debug check. The trace includes a read-back of the value from the
            // graph controller when one exists.
            if (("damaged_type".equals(parameterName) || "damaged_strength".equals(parameterName))
                    && DbeRuntimeDiagnostics.animationBridgeTraceEnabled()) {
                Object readBack = graphController != null ? graphController.getGraphParameter(parameterName) : null;
                DbeNpc.LOGGER.info("[DamagedGraphParamTrace] phase=write side={} entity={} tick={} thread={} stateTree={} state={} event={} name={} input={} delivery={} readback={} graph={} controller={}",
                        sideOf(entity),
                        describeEntity(entity),
                        tickOf(entity),
                        Thread.currentThread().getName(),
                        stateTreeOf(ctx),
                        stateOf(ctx),
                        eventOf(ctx),
                        parameterName,
                        describeValue(value),
                        appliedImmediately ? "immediate" : "deferred",
                        graphController != null ? describeValue(readBack) : "<deferred>",
                        graphController != null ? graphController.currentGraphIdForDiagnostics() : "none",
                        graphController != null ? Integer.toHexString(System.identityHashCode(graphController)) : "none");
            }
            if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()) {
                DbeNpc.LOGGER.debug("[StateTreeGraphParam] write side={} entity={} tick={} stateTree={} state={} phase={} event={} name={} value={} delivery={} graphController={}",
                        sideOf(entity), describeEntity(entity), tickOf(entity), stateTreeOf(ctx), stateOf(ctx), phaseOf(ctx), eventOf(ctx),
                        parameterName, describeValue(value),
                        appliedImmediately ? "immediate" : "deferred",
                        graphController != null ? graphController.getClass().getSimpleName() : "none");
            }
            // Reached for both immediate and deferred delivery.
            return true;
        }
    }

    /**
     * Applies a list of name/value writes in order through setGraphParameterOrDefer and counts
     * them. Entries with a blank name or a null value are skipped without being counted.
     */
    private static BatchWriteResult setParameters(Entity entity, Object params, NodeContext ctx) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)) {
            DbeNpc.LOGGER.warn("[StateTreeGraphParamBatch] failed reason=invalid_entity entity={} params={}",
                    describeEntity(entity), describeValue(params));
            return new BatchWriteResult(false, 0);
        }
        var animController = animatable.getAnimController();
        var graphController = animController.getGraphAnimController();
        // GraphParameterBatchPayloads turns params into writes; this method only sees the
        // resulting name/value pairs.
        var writes = GraphParameterBatchPayloads.parameterWrites(params);
        int attempted = 0;
        int applied = 0;
        for (var write : writes) {
            // Skipped entries raise neither attempted nor applied, so they do not affect success.
            if (write.name().isBlank() || write.value() == null) {
                continue;
            }
            attempted++;
            // Writes run in list order, so when a name appears twice its later value is written
            // after the earlier one.
            boolean appliedImmediately = animController.setGraphParameterOrDefer(write.name(), write.value());
            applied++;
            // Per-item traces are emitted only for names accepted by isJumpDiagnosticParameter.
            if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()
                    && isJumpDiagnosticParameter(write.name())) {
                DbeNpc.LOGGER.debug(
                        "[StateTreeGraphParamBatch] item side={} entity={} tick={} stateTree={} state={} phase={} event={} name={} value={} delivery={} graphController={}",
                        sideOf(entity), describeEntity(entity), tickOf(entity), stateTreeOf(ctx), stateOf(ctx), phaseOf(ctx), eventOf(ctx),
                        write.name(), describeValue(write.value()),
                        appliedImmediately ? "immediate" : "deferred",
                        graphController != null ? graphController.getClass().getSimpleName() : "none");
            }
        }
        // An empty write list is logged at warn level with the runtime type of params, which shows
        // what the parser was given. The method still returns success true with 0 applied.
        if (writes.isEmpty()) {
            DbeNpc.LOGGER.warn(
                    "[StateTreeGraphParamBatch] no_writes side={} entity={} paramsType={} params={}",
                    sideOf(entity), describeEntity(entity), describeType(params), describeValue(params));
        }
        // When every entry is skipped, both counters stay at 0 and success is true.
        boolean success = attempted == applied;
        if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()) {
            DbeNpc.LOGGER.debug(
                    "[StateTreeGraphParamBatch] write side={} entity={} tick={} stateTree={} state={} phase={} event={} attempted={} applied={} graphController={}",
                    sideOf(entity), describeEntity(entity), tickOf(entity), stateTreeOf(ctx), stateOf(ctx), phaseOf(ctx), eventOf(ctx), attempted, applied,
                    graphController != null ? graphController.getClass().getSimpleName() : "none");
        }
        return new BatchWriteResult(success, applied);
    }

    /**
     * Converts text from the single-parameter node into typed values. Non-strings pass through,
     * blank text becomes "", boolean words become Boolean, simple decimals become Double, and
     * anything else comes back as the original untrimmed text. Example: " On " gives true, "-2.5"
     * gives -2.5, "3" gives 3.0 as a Double, and " Idle " stays " Idle ".
     */
    private static Object normalizeSingleParameterValue(Object value) {
        if (!(value instanceof String text)) return value;
        String normalized = text.trim();
        if (normalized.isEmpty()) return "";
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        return switch (lower) {
            // Matching uses the trimmed, root-locale lower-cased text, so "TRUE", "Yes" and " y "
            // all give true; each list also includes non-English aliases.
            case "true", "yes", "y", "on", "是", "真" -> true;
            case "false", "no", "n", "off", "否", "假" -> false;
            // The number check runs on the trimmed text. Double.parseDouble accepts every string
            // SIMPLE_NUMBER matches, so this branch does not throw.
            default -> SIMPLE_NUMBER.matcher(normalized).matches()
                    ? Double.parseDouble(normalized)
                    : text;
        };
    }

    /**
     * Publishes an animation request. After checking the entity, the name and the graph
     * controller, it writes a fresh request id, the trimmed name, a nonce and the payload as graph
     * parameters, and returns the id and payload for the node's outputs.
     */
    private static AnimationPlayRequest playAnimation(Entity entity, String requestName, Object payload) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)
                || requestName == null
                || requestName.isBlank()) {
            DbeNpc.LOGGER.warn("[StateTreeAnimRequest] failed reason=invalid_input entity={} requestName={} payload={}",
                    describeEntity(entity), requestName, describeValue(payload));
            return AnimationPlayRequest.failed();
        }
        // This path has no deferral, unlike setParameter: without a graph controller the request
        // fails.
        var graphController = animatable.getAnimController().getGraphAnimController();
        if (graphController == null) {
            DbeNpc.LOGGER.warn("[StateTreeAnimRequest] failed reason=missing_graph_controller entity={} requestName={} payload={}",
                    describeEntity(entity), requestName.trim(), describeValue(payload));
            return AnimationPlayRequest.failed();
        }
        // A new random UUID string for each call, returned to the node's request_id output.
        String requestId = UUID.randomUUID().toString();
        // System.nanoTime rendered as an unsigned decimal string, so even a negative reading
        // becomes a digits-only nonce.
        String nonce = Long.toUnsignedString(System.nanoTime());
        // A null payload is replaced by an immutable empty map, both in the graph and in the
        // returned request.
        Object requestPayload = payload == null ? Map.of() : payload;
        // Uses setGraphParameter directly rather than the persistent or deferred writes used
        // elsewhere in this class. The four keys are written in id, name, nonce, payload order.
        graphController.setGraphParameter(ANIMATION_REQUEST_ID, requestId);
        graphController.setGraphParameter(ANIMATION_REQUEST_NAME, requestName.trim());
        graphController.setGraphParameter(ANIMATION_REQUEST_NONCE, nonce);
        graphController.setGraphParameter(ANIMATION_REQUEST_PAYLOAD, requestPayload);
        // Requests whose trimmed name starts with one of the two prefixes in
        // shouldTraceAnimationRequest are logged at info level even when the bridge trace flag is
        // off.
        if (shouldTraceAnimationRequest(requestName)) {
            DbeNpc.LOGGER.info("[StateTreeAttackRequestTrace] side={} entity={} tick={} requestName={} requestId={} nonce={} payload={} graphController={}",
                    sideOf(entity), describeEntity(entity), tickOf(entity), requestName.trim(), requestId, nonce,
                    describeValue(requestPayload), graphController.getClass().getSimpleName());
        }
        if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()) {
            DbeNpc.LOGGER.debug("[StateTreeAnimRequest] write side={} entity={} requestName={} requestId={} nonce={} payload={} graphController={}",
                    sideOf(entity), describeEntity(entity), requestName.trim(), requestId, nonce,
                    describeValue(requestPayload), graphController.getClass().getSimpleName());
        }
        return new AnimationPlayRequest(true, requestId, requestPayload);
    }

    /**
     * Checks the entity and the graph controller locally and returns a rejected submission with a
     * reason for either failure. Otherwise ActionSlotPlaybackRequests.submit decides acceptance,
     * the request id and the reason.
     */
    private static ActionSlotPlaybackSubmission playAction(Entity entity, String actionId,
                                                           String packId, String slotId, String startingSection) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)) {
            return new ActionSlotPlaybackSubmission(false, "", "entity_not_animatable", null);
        }
        var graphController = animatable.getAnimController().getGraphAnimController();
        if (graphController == null) {
            return new ActionSlotPlaybackSubmission(false, "", "graph_controller_missing", null);
        }
        return ActionSlotPlaybackRequests.submit(graphController, actionId, packId, slotId, startingSection);
    }

    /**
     * Thin wrapper that fixes the parameter key and log tag for the owner-facing node.
     */
    private static boolean writeLocomotionFacingOwner(Entity entity, String owner, boolean clear) {
        return writeLocomotionOwnerParameter(entity, "spark.locomotion.facing_owner", owner, clear,
                "StateTreeLocomotionFacingOwner");
    }

    /**
     * Never clears: the mode is always mapped to an owner string and written as a persistent
     * parameter.
     */
    private static boolean writePlayerFacingMode(Entity entity, String mode) {
        String owner = normalizePlayerFacingMode(mode);
        return writeLocomotionOwnerParameter(entity, "spark.locomotion.facing_owner", owner, false,
                "StateTreePlayerFacingMode");
    }

    /**
     * Maps mode aliases to one of two owner strings. Null, unknown text and the view-style aliases
     * all give "aiming", so only the listed movement aliases produce "movement". Example: "
     * Velocity " gives "movement", "camera" gives "aiming", and "sideways" gives "aiming".
     */
    private static String normalizePlayerFacingMode(String mode) {
        if (mode == null) return "aiming";
        return switch (mode.trim().toLowerCase()) {
            case "movement", "move", "velocity", "direction",
                    "移动方向", "根据移动方向" -> "movement";
            case "view", "camera", "aiming", "look",
                    "看向视角", "原版" -> "aiming";
            default -> "aiming";
        };
    }

    /**
     * Writes persistent head-look parameters for the chosen mode. The three branches are exclusive
     * and clear is checked first, so CLEAR never reaches the disabled branch even though its
     * enabled flag is also false.
     */
    private static boolean writeHeadLookControl(Entity entity, HeadLookMode mode) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)) {
            DbeNpc.LOGGER.warn("[StateTreeHeadLookControl] failed reason=invalid_entity entity={} mode={}",
                    describeEntity(entity), mode.id);
            return false;
        }
        var graphController = animatable.getAnimController().getGraphAnimController();
        if (graphController == null) {
            DbeNpc.LOGGER.warn("[StateTreeHeadLookControl] failed reason=missing_graph_controller entity={} mode={}",
                    describeEntity(entity), mode.id);
            return false;
        }
        // Clear removes all four head-look keys, including the animation weight.
        if (mode.clear) {
            graphController.clearPersistentGraphParameter("spark.locomotion.head_look_enabled");
            graphController.clearPersistentGraphParameter("spark.locomotion.head_facing_owner");
            graphController.clearPersistentGraphParameter("spark.locomotion.head_look_mode");
            graphController.clearPersistentGraphParameter("spark.locomotion.head_look_animation_weight");
        } else if (!mode.enabled) {
            graphController.setPersistentGraphParameter("spark.locomotion.head_look_enabled", false);
            graphController.setPersistentGraphParameter("spark.locomotion.head_look_mode", HeadLookMode.ANIMATION.id);
            graphController.clearPersistentGraphParameter("spark.locomotion.head_facing_owner");
        } else {
            graphController.setPersistentGraphParameter("spark.locomotion.head_look_enabled", true);
            graphController.setPersistentGraphParameter("spark.locomotion.head_look_mode", mode.runtimeMode);
            if ("auto".equals(mode.owner)) {
                graphController.clearPersistentGraphParameter("spark.locomotion.head_facing_owner");
            } else {
                graphController.setPersistentGraphParameter("spark.locomotion.head_facing_owner", mode.owner);
            }
        }
        // Logged at info level after every successful write, not gated by the trace flag.
        DbeNpc.LOGGER.info("[StateTreeHeadLookControl] write side={} entity={} mode={} enabled={} owner={} clear={} persistent=true graphController={}",
                sideOf(entity), describeEntity(entity), mode.id, mode.enabled, mode.owner, mode.clear,
                graphController.getClass().getSimpleName());
        return true;
    }

    /**
     * Writes the clamped weight as a persistent parameter. It returns false silently for a
     * non-animatable entity or a missing graph controller, and its caller ignores the result.
     */
    private static boolean writeHeadLookAnimationWeight(Entity entity, float animationWeight) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)) {
            return false;
        }
        var graphController = animatable.getAnimController().getGraphAnimController();
        if (graphController == null) {
            return false;
        }
        graphController.setPersistentGraphParameter("spark.locomotion.head_look_animation_weight",
                clamp01(animationWeight));
        return true;
    }

    /**
     * Shared by both facing nodes. It sets or clears one persistent graph parameter and logs
     * failures under the caller's tag, so warnings from the two nodes can be told apart.
     */
    private static boolean writeLocomotionOwnerParameter(Entity entity, String parameterName,
                                                         String owner, boolean clear, String logTag) {
        if (!(entity instanceof IEntityAnimatable<?> animatable)) {
            DbeNpc.LOGGER.warn("[{}] failed reason=invalid_entity entity={} parameter={} owner={} clear={}",
                    logTag, describeEntity(entity), parameterName, owner, clear);
            return false;
        }
        var graphController = animatable.getAnimController().getGraphAnimController();
        if (graphController == null) {
            DbeNpc.LOGGER.warn("[{}] failed reason=missing_graph_controller entity={} parameter={} owner={} clear={}",
                    logTag, describeEntity(entity), parameterName, owner, clear);
            return false;
        }
        // Clearing ignores the owner argument, which is still passed in so the logs show which
        // owner was requested.
        if (clear) {
            graphController.clearPersistentGraphParameter(parameterName);
        } else {
            graphController.setPersistentGraphParameter(parameterName, owner);
        }
        if (DbeRuntimeDiagnostics.animationBridgeTraceEnabled() && DbeNpc.LOGGER.isDebugEnabled()) {
            DbeNpc.LOGGER.debug("[{}] write side={} entity={} parameter={} owner={} clear={} persistent=true graphController={}",
                    logTag, sideOf(entity), describeEntity(entity), parameterName, owner, clear,
                    graphController.getClass().getSimpleName());
        }
        return true;
    }

    /**
     * Sends a blade-trail start or stop packet for an entity. It returns true once the payload is
     * handed to PacketDistributor and false when the guard below rejects the call.
     */
    private static boolean sendBladeTrail(Entity entity, boolean active, String trailId, String bone,
                                          int lifeTime, float length, float width, String texture) {
        // Returns false for a null entity, an entity without a level, or a client-side call,
        // because the distributor method used below sends from the server to clients.
        if (entity == null || entity.level() == null || entity.level().isClientSide) return false;
        String cleanTrailId = normalizeString(trailId, "default");
        String cleanBone = normalizeString(bone, "rightItem");
        String cleanTexture = normalizeString(texture, DEFAULT_TRAIL_TEXTURE);
        // Blank text inputs fall back to their defaults, length and width are floored at 0.01, and
        // lifetime is floored at 1. A width of 0 becomes 0.01 and a lifetime of -5 becomes 1. The
        // "plane" string and the four zero floats are the same for every trail sent from here.
        BladeTrailPayload payload = new BladeTrailPayload(
                entity.getId(),
                cleanTrailId,
                active,
                cleanBone,
                cleanTexture,
                "plane",
                Math.max(0.01F, length),
                Math.max(0.01F, width),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                Math.max(1, lifeTime)
        );
        // Goes to every player tracking the entity and, when the entity is itself a player, to
        // that player too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
        return true;
    }

    /**
     * Trims the value and substitutes the fallback for null or blank input. Example: "  bone  "
     * gives "bone", and "   " gives the fallback.
     */
    private static String normalizeString(String value, String fallback) {
        if (value == null) return fallback;
        String clean = value.trim();
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * Log helper returning "unknown" for a null entity, otherwise CLIENT or SERVER based on the
     * entity's level.
     */
    private static String sideOf(Entity entity) {
        if (entity == null) return "unknown";
        return entity.level().isClientSide ? "CLIENT" : "SERVER";
    }

    /**
     * Game time of the entity's level, or -1 when the entity or its level is null.
     */
    private static long tickOf(Entity entity) {
        return entity == null || entity.level() == null ? -1L : entity.level().getGameTime();
    }

    /**
     * Context readers used only in trace messages; each one reads a single fixed key through
     * contextProperty.
     */
    private static String stateTreeOf(NodeContext ctx) {
        return contextProperty(ctx, "state_tree_id");
    }

    private static String stateOf(NodeContext ctx) {
        return contextProperty(ctx, "state_id");
    }

    private static String phaseOf(NodeContext ctx) {
        return contextProperty(ctx, "phase");
    }

    private static String eventOf(NodeContext ctx) {
        return contextProperty(ctx, "event_name");
    }

    /**
     * Returns "" when the context, its property map or the key is missing. Present values go
     * through describeValue, so long ones are truncated.
     */
    private static String contextProperty(NodeContext ctx, String key) {
        if (ctx == null || ctx.properties == null) return "";
        Object value = ctx.properties.get(key);
        return value == null ? "" : describeValue(value);
    }

    /**
     * Formats an entity as its simple class name, numeric id and UUID, such as Zombie#42 followed
     * by "/" and the UUID; a null entity gives "null".
     */
    private static String describeEntity(Entity entity) {
        if (entity == null) {
            return "null";
        }
        return entity.getClass().getSimpleName() + "#" + entity.getId() + "/" + entity.getUUID();
    }

    /**
     * Selects which batch writes get per-item debug traces: the exact name "isJumping", or any
     * trimmed name starting with "jump".
     */
    private static boolean isJumpDiagnosticParameter(String name) {
        if (name == null) return false;
        String clean = name.trim();
        return "isJumping".equals(clean) || clean.startsWith("jump") || clean.startsWith("jump.");
    }

    /**
     * Selects animation requests for the info-level trace by the prefix of the trimmed name; a
     * null name is never traced.
     */
    private static boolean shouldTraceAnimationRequest(String requestName) {
        if (requestName == null) return false;
        String clean = requestName.trim();
        return clean.startsWith("attack") || clean.startsWith("wukong_attack");
    }

    /**
     * Limits log output size. Text up to 512 characters is returned whole, while longer text is
     * cut to 512 characters followed by its length. Example: a 600-character string becomes its
     * first 512 characters followed by "...(len=600)".
     */
    private static String describeValue(Object value) {
        if (value == null) {
            return "null";
        }
        String text = String.valueOf(value);
        if (text.length() <= 512) {
            return text;
        }
        return text.substring(0, 512) + "...(len=" + text.length() + ")";
    }

    /**
     * Runtime class name for logs, used when a batch parses to no writes.
     */
    private static String describeType(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Turns a raw mode input into a HeadLookMode. A map contributes the value of the first key
     * present among mode, owner, facing_owner and facingOwner, and any other value is used through
     * toString. Lower-casing and turning '-' and ' ' into '_' lets "Follow-Camera" and "follow
     * camera" both reach VIEW.
     */
    private static HeadLookMode normalizeHeadLookMode(Object raw) {
        Object value = raw;
        // containsKey is used, so a key that is present with a null value stops the search and
        // yields null, which maps to VIEW.
        if (raw instanceof Map<?, ?> map) {
            value = firstPresent(map, "mode", "owner", "facing_owner", "facingOwner");
        }
        if (value == null) {
            return HeadLookMode.VIEW;
        }
        String normalized = value.toString().trim().toLowerCase(java.util.Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        // Empty text and every unrecognized word fall back to VIEW, so a misspelled mode enables
        // view-following head look rather than failing. "off", "false" and "disabled" select
        // ANIMATION instead.
        return switch (normalized) {
            case "view", "camera", "look", "follow_view", "follow_camera", "跟随镜头", "镜头", "" ->
                    HeadLookMode.VIEW;
            case "additive", "add", "mixed", "blend", "叠加", "混合" ->
                    HeadLookMode.ADDITIVE;
            case "movement", "move", "moving", "locomotion", "follow_movement", "跟随移动", "移动" ->
                    HeadLookMode.MOVEMENT;
            case "auto", "default", "默认", "自动" ->
                    HeadLookMode.AUTO;
            case "animation", "anim", "off", "disabled", "disable", "false",
                    "关闭", "使用动画", "关闭使用动画", "关闭_使用动画" ->
                    HeadLookMode.ANIMATION;
            case "clear", "reset", "清除", "重置" ->
                    HeadLookMode.CLEAR;
            default -> HeadLookMode.VIEW;
        };
    }

    /**
     * Returns the value of the first listed key the map contains, even when that value is null, or
     * null when none of the keys is present.
     */
    private static Object firstPresent(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    /**
     * Clamps to 0..1 and maps NaN and both infinities to 0, so positive infinity gives 0 rather
     * than 1. Example: 1.7 gives 1.0, -0.2 gives 0.0, and 0.5 stays 0.5.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Each constant carries its id, an enabled flag, a head facing owner, the runtime mode written
     * to the graph, and a clear flag. The enabled and clear flags choose the branch in
     * writeHeadLookControl. Owner and runtimeMode are written only on the enabled branch, and the
     * disabled branch writes the ANIMATION id as the mode.
     */
    private enum HeadLookMode {
        VIEW("view", true, "view", "view", false),
        ADDITIVE("additive", true, "view", "additive", false),
        MOVEMENT("movement", true, "movement", "view", false),
        AUTO("auto", true, "auto", "view", false),
        ANIMATION("animation", false, "view", "animation", false),
        CLEAR("clear", false, "auto", "view", true);

        private final String id;
        private final boolean enabled;
        private final String owner;
        private final String runtimeMode;
        private final boolean clear;

        HeadLookMode(String id, boolean enabled, String owner, String runtimeMode, boolean clear) {
            this.id = id;
            this.enabled = enabled;
            this.owner = owner;
            this.runtimeMode = runtimeMode;
            this.clear = clear;
        }
    }

    /**
     * Outcome of a batch write: the success flag plus the number of writes handed to the
     * controller.
     */
    private record BatchWriteResult(boolean success, int appliedCount) {}

    /**
     * Outcome of playAnimation. failed() supplies an empty id and an empty map, so the node stores
     * non-null outputs after a failure too.
     */
    private record AnimationPlayRequest(boolean applied, String requestId, Object payload) {
        private static AnimationPlayRequest failed() {
            return new AnimationPlayRequest(false, "", Map.of());
        }
    }

}
