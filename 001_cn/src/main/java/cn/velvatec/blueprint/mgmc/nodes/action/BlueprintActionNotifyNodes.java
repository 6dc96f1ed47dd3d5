/*
 * Registers blueprint nodes for action-notify graphs with the node engine: two entry nodes that
 * route control by the notify phase or by the collision type, plus action nodes for hit stop,
 * collision particles, hitbox windows, action events and exit filtering. Most nodes read their
 * situation from NodeContext.properties, which the running graph's caller fills with keys such as
 * phase, collision_type, window_id, window_parameters and window_runtime_state. Action nodes with
 * data outputs store their results with setRuntimeData under the node's id, and their getValue
 * reads them back with a default, so a data port read before its node has executed yields that
 * default. Only the first call to register() registers anything.
 */
package cn.velvatec.blueprint.mgmc.nodes.action;

import cn.velvatec.action.input.ActionBlueprintEventBridge;
import cn.velvatec.action.input.ActionRouteEventCatalog;
import cn.velvatec.action.runtime.ActionNotifyGraphControl;
import cn.velvatec.action.runtime.ActionPlaybackControlCenter;
import cn.velvatec.action.runtime.blueprint.ActionHitboxCollisionRuntime;
import cn.velvatec.action.runtime.blueprint.ActionHitboxScopeController;
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor;
import cn.velvatec.action.window.ActionWindowCapability;
import cn.velvatec.action.window.ActionWindowTypeRegistry;
import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.particle.action.CollisionParticleEffectRuntime;
import cn.tallenia.spark_core.gas.HitboxWindowRuntime;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;

public final class BlueprintActionNotifyNodes {
    /**
     * Set by the first register() call through compareAndSet; any later or concurrent call sees
     * true and returns without registering the nodes again.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.action.notify";
    private static final String UPDATE = "update";
    private static final String EXIT = "exit";
    private static final String EXIT_CONDITION = "exit_condition";
    private static final String DEFENDED = "defended";
    private static final String RUNNING = "running";
    private static final String ATTACKER = "attacker";
    private static final String ATTACK_FIELDS = "attack_fields";
    private static final String HIT_COUNT = "hit_count";
    private static final String PAYLOAD = "payload";
    private static final String ATTACK_BODY = "attack_body";
    private static final String ATTACK_ATTACK = "attack_attack";
    private static final String ATTACK_DEFENSE = "attack_defense";
    private static final String COLLISION_COLLISION = "collision_collision";
    private static final String CLOSED_COUNT = "closed_count";
    private static final String COLLISION_TYPE = "collision_type";
    private static final String CURRENT_FIELDS = "current_fields";
    private static final String OTHER_FIELDS = "other_fields";
    private static final String OTHER_ENTITY = "other_entity";
    private static final String COLLISION_POSITION = "collision_position";
    private static final String PARTICLE_STYLE = "particle_style";
    private static final String PARTICLE_COUNT = "particle_count";
    /**
     * The exit condition that matches every exit reason, including an empty one; see
     * exitReasonMatches.
     */
    private static final String ANY_EXIT = "any";
    private static final String SPEED_MULTIPLIER = "speed_multiplier";
    private static final String DURATION_SECONDS = "duration_seconds";
    private static final String HIT_STOP_TARGET = "hit_stop_target";
    /**
     * Has the same string value as ATTACKER, but is used only as a hit-stop target option and in
     * normalizeHitStopTarget.
     */
    private static final String HIT_STOP_ATTACKER = "attacker";
    private static final String HIT_STOP_VICTIM = "victim";
    private static final String HIT_STOP_BOTH = "both";
    /**
     * Enum options offered by the hit-stop target port; the port defaults to HIT_STOP_BOTH, which
     * is also the fallback for unrecognized input.
     */
    private static final String[] HIT_STOP_TARGETS = {HIT_STOP_ATTACKER, HIT_STOP_VICTIM, HIT_STOP_BOTH};
    /**
     * Enum options for the exit-condition port. Apart from ANY_EXIT, a value matches only when the
     * runtime exit_reason property normalizes to the same string.
     */
    private static final String[] EXIT_CONDITIONS = {
            ANY_EXIT, "natural", "interrupt", "stop", "seek", "loop_boundary", "graph_request"
    };

    private BlueprintActionNotifyNodes() {}

    public static void register() {
        // compareAndSet flips the flag atomically, so two threads calling register() at once
        // cannot both get past this check.
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerEntry();
        registerHitboxCollisionEntry();
        registerCancelCurrentHitbox();
        registerCloseActionHitboxes();
        registerDefenseHitboxCheck();
        // Besides the hit-stop node, this call also registers the collision particle node, because
        // registerActionHitStop ends by calling registerCollisionParticleEffect.
        registerActionHitStop();
        registerSendActionEvent();
        registerCloseWindow();
        registerExitCondition();
    }

    private static void registerActionHitStop() {
        NodeHelper.setup("dbe_npc", "apply_action_hit_stop", "node.npc.apply_action_hit_stop.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(HIT_STOP_TARGET, "node.npc.port.hit_stop_target", NodeDefinition.PortType.ENUM,
                        -13312, true, HIT_STOP_BOTH, HIT_STOP_TARGETS)
                .input(SPEED_MULTIPLIER, "node.npc.port.speed_multiplier", NodeDefinition.PortType.FLOAT,
                        -11141291, Float.valueOf(0.05F))
                .input(DURATION_SECONDS, "node.npc.port.duration_seconds", NodeDefinition.PortType.FLOAT,
                        -11141291, Float.valueOf(0.08F))
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The owner is the graph's trigger entity. It may be null, in which case
                        // the outcome depends on how applyOwnerHitStop treats null.
                        Entity owner = ctx.triggerEntity;
                        // The raw enum value is normalized first, so localized aliases, mixed case
                        // and unknown text all resolve to one of the three targets. For example,
                        // "Victim " becomes "victim".
                        String target = normalizeHitStopTarget(MgmcNodeSupport.stringInput(node, ctx, HIT_STOP_TARGET));
                        float speedMultiplier = MgmcNodeSupport.floatInput(node, ctx, SPEED_MULTIPLIER);
                        float durationSeconds = MgmcNodeSupport.floatInput(node, ctx, DURATION_SECONDS);
                        boolean wantsAttacker = hitStopTargetsAttacker(target);
                        boolean wantsVictim = hitStopTargetsVictim(target);
                        // The victim list is only resolved when the target includes the victim
                        // side, so a striking-side-only hit stop never looks up the collision
                        // entity or the executor's hit-stop targets.
                        List<Entity> victims = wantsVictim ? hitStopVictims(ctx) : Collections.emptyList();
                        // The && short-circuits, so applyOwnerHitStop is not called on the owner
                        // at all when the target is victim-only.
                        boolean attackerAccepted = wantsAttacker
                                && ActionPlaybackControlCenter.applyOwnerHitStop(owner, speedMultiplier, durationSeconds);
                        int acceptedVictims = 0;
                        for (Entity victim : victims) {
                            if (ActionPlaybackControlCenter.applyOwnerHitStop(victim, speedMultiplier, durationSeconds)) {
                                acceptedVictims++;
                            }
                        }
                        // The victim side counts as accepted when at least one victim accepted the
                        // hit stop. Example: target both, owner rejected and two victims of which
                        // one accepted gives victimAccepted true and result true.
                        boolean victimAccepted = wantsVictim && acceptedVictims > 0;
                        boolean accepted = attackerAccepted || victimAccepted;
                        // The result is stored before the exec output fires, so nodes downstream
                        // of exec can already read the result port.
                        ctx.setRuntimeData(nodeId(node), "result", accepted);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Returns Boolean.FALSE for the result port until execute has run for this
                        // node id, and null for any other port.
                        return "result".equals(portId)
                                ? ctx.getRuntimeData(nodeId(node), "result", Boolean.FALSE)
                                : null;
                    }
                });
        // Registration of the particle node is chained here rather than listed in register().
        registerCollisionParticleEffect();
    }

    private static void registerCollisionParticleEffect() {
        NodeHelper.setup("dbe_npc", "play_collision_particle", "node.npc.play_collision_particle.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(PARTICLE_STYLE, "node.npc.port.particle_style", NodeDefinition.PortType.STRING,
                        -13312, "parry_spark")
                .input(PARTICLE_COUNT, "node.npc.port.particle_count", NodeDefinition.PortType.INT,
                        -13391309, Integer.valueOf(10))
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The collision position is only present while the graph runs from a
                        // collision dispatch; otherwise this is null.
                        Object collisionPosition = ctx.properties.get(COLLISION_POSITION);
                        // Both the collision point and the executor's hit position are handed to
                        // resolvePoint, which decides the point the effect is played at.
                        Object effectPosition = CollisionParticleEffectRuntime.resolvePoint(
                                collisionPosition,
                                ActionNotifyGraphBlueprintExecutor.hitPosition(ctx));
                        // The style and count come from the node's inputs; the port defaults are
                        // "parry_spark" and 10 when the inputs are left unconnected.
                        boolean result = CollisionParticleEffectRuntime.play(
                                ctx.triggerEntity,
                                effectPosition,
                                MgmcNodeSupport.stringInput(node, ctx, PARTICLE_STYLE),
                                MgmcNodeSupport.intInput(node, ctx, PARTICLE_COUNT));
                        // Stored before exec fires so downstream nodes see this play's result
                        // rather than an earlier one.
                        ctx.setRuntimeData(nodeId(node), "result", result);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "result".equals(portId)
                                ? ctx.getRuntimeData(nodeId(node), "result", Boolean.FALSE)
                                : null;
                    }
                });
    }

    private static void registerDefenseHitboxCheck() {
        // This node has no plain exec output. Control leaves only through RUNNING, when nothing
        // was defended and the phase is not exit, or through DEFENDED, once per accepted
        // attack-box contact.
        NodeHelper.setup("dbe_npc", "defense_hitbox_check", "node.npc.defense_hitbox_check.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(RUNNING, "node.npc.port.running", NodeDefinition.PortType.EXEC, -1)
                .output(DEFENDED, "node.npc.port.defended", NodeDefinition.PortType.EXEC, -1)
                .output(ATTACKER, "node.npc.port.attacker", NodeDefinition.PortType.ENTITY, -11141121)
                .output(ATTACK_FIELDS, "node.npc.port.attack_fields", NodeDefinition.PortType.ANY, -5592406)
                .output(HIT_COUNT, "node.npc.port.hit_count", NodeDefinition.PortType.INT, -13391309)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // All work is delegated to executeDefenseHitboxCheck, which also writes
                        // the four data outputs read back below.
                        executeDefenseHitboxCheck(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        String id = nodeId(node);
                        return switch (portId) {
                            case ATTACKER -> {
                                // A missing striker is stored as Optional.empty(), so anything
                                // that is not an Entity, including that empty Optional, is turned
                                // into null for the port.
                                Object raw = ctx.getRuntimeData(id, ATTACKER, Optional.empty());
                                yield raw instanceof Entity ? raw : null;
                            }
                            case ATTACK_FIELDS -> ctx.getRuntimeData(id, ATTACK_FIELDS, Collections.emptyMap());
                            // HIT_COUNT holds the total number of attack-box contacts in the
                            // sample, not the index of the contact currently being reported.
                            case HIT_COUNT -> ctx.getRuntimeData(id, HIT_COUNT, 0);
                            case PAYLOAD -> ctx.getRuntimeData(id, PAYLOAD, Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    private static void registerHitboxCollisionEntry() {
        // Entry node with no exec input: the graph's caller starts execution here, and it forwards
        // control to exactly one of four exec outputs chosen from the collision_type property.
        NodeHelper.setup("dbe_npc", "on_hitbox_collision", "node.npc.on_hitbox_collision.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output(ATTACK_BODY, "node.npc.hitbox_collision.port.attack_body", NodeDefinition.PortType.EXEC, -1)
                .output(ATTACK_ATTACK, "node.npc.hitbox_collision.port.attack_attack", NodeDefinition.PortType.EXEC, -1)
                .output(ATTACK_DEFENSE, "node.npc.hitbox_collision.port.attack_defense", NodeDefinition.PortType.EXEC, -1)
                .output(COLLISION_COLLISION, "node.npc.hitbox_collision.port.collision_collision", NodeDefinition.PortType.EXEC, -1)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(OTHER_ENTITY, "node.npc.port.other_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(COLLISION_TYPE, "node.npc.port.collision_type", NodeDefinition.PortType.STRING, -13312)
                .output(CURRENT_FIELDS, "node.npc.port.current_hitbox_fields", NodeDefinition.PortType.ANY, -5592406)
                .output(OTHER_FIELDS, "node.npc.port.other_hitbox_fields", NodeDefinition.PortType.ANY, -5592406)
                .output(COLLISION_POSITION, "node.npc.port.collision_position", NodeDefinition.PortType.ANY, -5592406)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A missing collision_type becomes the empty string, which
                        // collisionExecutionPort maps to null.
                        String type = String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE, ""));
                        String port = collisionExecutionPort(type);
                        // Unknown or absent collision types fire no output, so the graph stops at
                        // this node.
                        if (port != null) {
                            NodeLogicRegistry.triggerExec(node, port, ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            // The port values are read straight from the context on each read, not
                            // stored as runtime data, so they reflect whatever collision the
                            // context currently describes.
                            case "entity" -> ctx.triggerEntity;
                            // Resolved on each read by looking up the numeric
                            // collision_other_entity_id in the owner's level; see
                            // collisionOtherEntity.
                            case OTHER_ENTITY -> collisionOtherEntity(ctx);
                            // Returns a display label rather than the raw type, so the string port
                            // output differs from the value used to choose the exec port.
                            case COLLISION_TYPE -> collisionTypeName(
                                    String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE, "")));
                            case CURRENT_FIELDS -> ctx.properties.getOrDefault(
                                    "collision_current_fields", Collections.emptyMap());
                            case OTHER_FIELDS -> ctx.properties.getOrDefault(
                                    "collision_other_fields", Collections.emptyMap());
                            // Unlike the other map ports, this has no default and returns null
                            // when no collision position was supplied.
                            case COLLISION_POSITION -> ctx.properties.get(COLLISION_POSITION);
                            case PAYLOAD -> ctx.properties.getOrDefault(
                                    "collision_payload", Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    private static void registerCancelCurrentHitbox() {
        NodeHelper.setup("dbe_npc", "cancel_current_hitbox", "node.npc.cancel_current_hitbox.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The window being cancelled is the one currently dispatching a collision,
                        // or else the one named by the window properties; see
                        // currentHitboxWindowKey.
                        Entity owner = ctx.triggerEntity;
                        Map<String, Object> runtimeState = collisionRuntimeState(ctx);
                        HitboxWindowRuntime.WindowKey key = currentHitboxWindowKey(owner, ctx);
                        // Every condition must hold: an owner, a runtime-state map, a window key,
                        // and a collision_type property, the last meaning the node is running
                        // inside a collision dispatch. Outside that, nothing is cancelled and the
                        // result is false.
                        boolean valid = owner != null && runtimeState != null && key != null
                                && ctx.properties.containsKey(COLLISION_TYPE);
                        if (valid) {
                            // The collision runtime state is cancelled first and then the hitbox
                            // window is closed for the same owner and key.
                            ActionHitboxCollisionRuntime.cancel(runtimeState);
                            HitboxWindowRuntime.close(owner, key);
                        }
                        // The exec output fires whether or not anything was cancelled; the result
                        // port carries whether it was.
                        ctx.setRuntimeData(nodeId(node), "result", valid);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "result".equals(portId)
                                ? ctx.getRuntimeData(nodeId(node), "result", Boolean.FALSE)
                                : null;
                    }
                });
    }

    private static void registerCloseActionHitboxes() {
        NodeHelper.setup("dbe_npc", "close_action_hitboxes", "node.npc.close_action_hitboxes.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(CLOSED_COUNT, "node.npc.port.closed_count", NodeDefinition.PortType.INT, -13391309)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The scope controller is only present when the caller put one under
                        // action_hitbox_scope; any other object there is treated as absent.
                        Object raw = ctx.properties.get("action_hitbox_scope");
                        ActionHitboxScopeController controller = raw instanceof ActionHitboxScopeController value
                                ? value : null;
                        // Without a controller nothing is closed and the count is 0. With one, the
                        // count is whatever closeCurrentSectionWindows returns.
                        int closed = controller == null ? 0 : controller.closeCurrentSectionWindows();
                        String id = nodeId(node);
                        // The result reports whether a controller was found, not whether any
                        // window was closed: a controller that closes 0 windows still gives true.
                        ctx.setRuntimeData(id, "result", controller != null);
                        // The literal "closed_count" here and the CLOSED_COUNT constant read in
                        // getValue are the same key.
                        ctx.setRuntimeData(id, "closed_count", closed);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "result" -> ctx.getRuntimeData(nodeId(node), "result", false);
                            case CLOSED_COUNT -> ctx.getRuntimeData(nodeId(node), CLOSED_COUNT, 0);
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Samples the owner's current hitbox window for accepted attack-box contacts and either
     * reports each one through DEFENDED or clears the outputs and falls through to RUNNING. The
     * RUNNING branch is skipped when the phase is exit, so an exiting window ends the check
     * without a continuation.
     */
    private static void executeDefenseHitboxCheck(JsonObject node, NodeContext ctx) {
        String id = nodeId(node);
        // The phase is normalized here, so "EXIT" and " exit " both stop the RUNNING continuation.
        String phase = normalize(String.valueOf(ctx.properties.getOrDefault("phase", "")));
        // The entity input falls back to the trigger entity when it resolves to nothing, per
        // entityOrTrigger.
        Entity owner = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        String windowType = String.valueOf(ctx.properties.getOrDefault("window_type", ""));
        // The window type must have the DEFENSE_HITBOX capability in the standard registry; a
        // window of any other type, or one with no window_type property, never samples contacts.
        if (owner == null || !ActionWindowTypeRegistry.Companion.standard()
                .hasCapability(windowType, ActionWindowCapability.DEFENSE_HITBOX)) {
            // Outputs are cleared before branching so that values left by an earlier execution of
            // this node are not read as a fresh defense.
            clearDefenseOutputs(id, ctx);
            if (defenseCheckShouldContinue(phase)) NodeLogicRegistry.triggerExec(node, RUNNING, ctx);
            return;
        }
        HitboxWindowRuntime.WindowKey key = currentHitboxWindowKey(owner, ctx);
        // A window that is not ready is treated like one with no contacts. When sampling, the
        // owner's current position is passed for both position arguments.
        HitboxWindowRuntime.SampleResult sample = HitboxWindowRuntime.isReady(key)
                ? HitboxWindowRuntime.sample(owner, key, owner.position(), owner.position())
                : null;
        // Only contacts against attack boxes count as defended hits; body, defense-box and
        // collision-box contacts in the same sample are dropped.
        List<HitboxWindowRuntime.CollisionContact> contacts = sample == null ? Collections.emptyList()
                : sample.getAcceptedContacts().stream()
                .filter(candidate -> candidate.getObjectType()
                        == HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
                .toList();
        if (contacts.isEmpty()) {
            clearDefenseOutputs(id, ctx);
            if (defenseCheckShouldContinue(phase)) NodeLogicRegistry.triggerExec(node, RUNNING, ctx);
            return;
        }
        // DEFENDED fires once per contact, and the outputs are overwritten before each firing, so
        // each downstream run sees the fields of the contact that triggered it. After the loop the
        // outputs hold the last contact's values.
        for (HitboxWindowRuntime.CollisionContact contact : contacts) {
            // The striker is looked up by entity id in the owner's level; if it is gone,
            // Optional.empty() is stored and the port reads null.
            Entity attacker = owner.level().getEntity(contact.getEntityId());
            ctx.setRuntimeData(id, ATTACKER, attacker == null ? Optional.empty() : attacker);
            ctx.setRuntimeData(id, ATTACK_FIELDS, contact.getTargetFields());
            ctx.setRuntimeData(id, HIT_COUNT, contacts.size());
            // The payload is shared by all contacts of the same sample.
            ctx.setRuntimeData(id, PAYLOAD, sample.getPayload());
            NodeLogicRegistry.triggerExec(node, DEFENDED, ctx);
        }
    }

    /**
     * Event-sending node with two exec outputs and no data outputs: control goes to sent or failed
     * according to what ActionBlueprintEventBridge.send returns.
     */
    private static void registerSendActionEvent() {
        NodeHelper.setup("dbe_npc", "send_action_event", "node.npc.send_action_event.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("event_target", "node.npc.port.event_target", NodeDefinition.PortType.ENTITY, -11141121)
                .input("event_source", "node.npc.port.event_source", NodeDefinition.PortType.ENTITY, -11141121)
                .input("event_name", "node.npc.port.event_name", NodeDefinition.PortType.ENUM, -13312,
                        true, "block_succeeded", ActionRouteEventCatalog.blueprintOptions())
                .input("event_fields", "node.npc.port.event_custom_fields", NodeDefinition.PortType.ANY, -5592406)
                .output("sent", "node.npc.port.event_sent", NodeDefinition.PortType.EXEC, -1)
                .output("failed", "node.npc.port.event_failed", NodeDefinition.PortType.EXEC, -1)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Both entities default to null when their inputs are unconnected; send
                        // receives them as they are.
                        Entity target = MgmcNodeSupport.entityInput(node, ctx, "event_target", null);
                        Entity source = MgmcNodeSupport.entityInput(node, ctx, "event_source", null);
                        // The event name and fields are evaluated raw rather than through typed
                        // helpers, so fields can be any object the connected port yields.
                        Object rawEvent = NodeLogicRegistry.evaluateInput(node, "event_name", ctx);
                        Object fields = NodeLogicRegistry.evaluateInput(node, "event_fields", ctx);
                        boolean sent = ActionBlueprintEventBridge.send(target, source,
                                rawEvent == null ? "" : String.valueOf(rawEvent), fields);
                        NodeLogicRegistry.triggerExec(node, sent ? "sent" : "failed", ctx);
                    }
                });
    }

    /**
     * Every phase other than exit continues, including an empty or unknown phase. Example:
     * "Update" gives true, " EXIT" gives false.
     */
    static boolean defenseCheckShouldContinue(String phase) {
        return !"exit".equals(normalize(phase));
    }

    /**
     * Resolves the window key in a fixed order: an explicit collision_current_window key wins
     * outright; otherwise the key is built from window_execution_id and a window id that defaults
     * to "default" but can be overridden by a non-blank windowId in window_parameters.
     */
    private static HitboxWindowRuntime.WindowKey currentHitboxWindowKey(Entity owner, NodeContext ctx) {
        Object currentWindow = ctx.properties.get("collision_current_window");
        if (currentWindow instanceof HitboxWindowRuntime.WindowKey key) return key;
        // A missing execution id becomes the empty string, so all windows without one share the
        // same scope.
        String scopeId = String.valueOf(ctx.properties.getOrDefault("window_execution_id", ""));
        String windowId = String.valueOf(ctx.properties.getOrDefault("window_id", "default"));
        Object rawParameters = ctx.properties.get("window_parameters");
        if (rawParameters instanceof JsonObject parameters) {
            // A windowId inside a typedFields object takes the place of a top-level one. If
            // typedFields is absent or not an object, the top-level windowId is checked instead.
            JsonObject fields = parameters.has("typedFields") && parameters.get("typedFields").isJsonObject()
                    ? parameters.getAsJsonObject("typedFields")
                    : parameters;
            // Only primitive values are read; a windowId that is an object or array is ignored.
            // Example: {"typedFields":{"windowId":" slash "}} gives the window id "slash".
            if (fields.has("windowId") && fields.get("windowId").isJsonPrimitive()) {
                String configured = fields.get("windowId").getAsString().trim();
                // A blank configured id keeps the previous value, so "   " does not replace
                // "default" or the window_id property.
                if (!configured.isEmpty()) windowId = configured;
            }
        }
        return HitboxWindowRuntime.key(owner, scopeId, windowId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> collisionRuntimeState(NodeContext ctx) {
        Object raw = ctx.properties.get("window_runtime_state");
        return raw instanceof Map ? (Map<String, Object>) raw : null;
    }

    /**
     * Trims and lowercases with Locale.ROOT, then maps each English value and its localized
     * aliases to a canonical target. Null, empty and unrecognized values all fall back to both, so
     * a bad port value still stops both sides.
     */
    static String normalizeHitStopTarget(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case HIT_STOP_ATTACKER, "攻击者", "攻击方" -> HIT_STOP_ATTACKER;
            case HIT_STOP_VICTIM, "受击者", "受击方" -> HIT_STOP_VICTIM;
            case HIT_STOP_BOTH, "双方" -> HIT_STOP_BOTH;
            default -> HIT_STOP_BOTH;
        };
    }

    /**
     * Normalizes again so callers may pass a raw, untrimmed or aliased value. Example: "BOTH"
     * gives true, and so does an unknown value, since it falls back to both.
     */
    static boolean hitStopTargetsAttacker(String value) {
        String normalized = normalizeHitStopTarget(value);
        return HIT_STOP_ATTACKER.equals(normalized) || HIT_STOP_BOTH.equals(normalized);
    }

    /**
     * Mirrors hitStopTargetsAttacker for the victim side; only a value that normalizes to the
     * striking side alone gives false.
     */
    static boolean hitStopTargetsVictim(String value) {
        String normalized = normalizeHitStopTarget(value);
        return HIT_STOP_VICTIM.equals(normalized) || HIT_STOP_BOTH.equals(normalized);
    }

    /**
     * Needs both a trigger entity, to reach a level, and a numeric collision_other_entity_id. A
     * Long or Double id is narrowed with intValue before the lookup.
     */
    private static Entity collisionOtherEntity(NodeContext ctx) {
        Entity owner = ctx.triggerEntity;
        Object raw = ctx.properties.get("collision_other_entity_id");
        if (owner == null || !(raw instanceof Number number)) return null;
        return owner.level().getEntity(number.intValue());
    }

    /**
     * Prefers the single entity from the current collision. Only when there is none does it fall
     * back to the executor's hit-stop targets, which may be an entity, an Optional or a
     * collection.
     */
    private static List<Entity> hitStopVictims(NodeContext ctx) {
        Entity collisionEntity = collisionOtherEntity(ctx);
        // List.of gives an immutable single-element list; the caller only iterates it.
        if (collisionEntity != null) return List.of(collisionEntity);
        List<Entity> result = new ArrayList<>();
        collectEntities(ActionNotifyGraphBlueprintExecutor.hitStopTargets(ctx), result);
        return result;
    }

    /**
     * Recursively flattens entities out of nested Optionals and Iterables into result, skipping
     * values already present by equals. Any other value, including null and strings, is silently
     * ignored. Example: [a, Optional.of(b), [a]] yields [a, b].
     */
    private static void collectEntities(Object value, List<Entity> result) {
        if (value instanceof Entity entity) {
            if (!result.contains(entity)) result.add(entity);
            return;
        }
        if (value instanceof Optional<?> optional) {
            collectEntities(optional.orElse(null), result);
            return;
        }
        if (value instanceof Iterable<?> values) {
            for (Object entry : values) collectEntities(entry, result);
        }
    }

    /**
     * Maps a normalized collision type to the exec output fired by the collision entry node.
     * Example: " Attack_Box" gives the attack_attack port; anything unlisted gives null, so no
     * output fires.
     */
    static String collisionExecutionPort(String collisionType) {
        return switch (normalize(collisionType)) {
            case "body" -> ATTACK_BODY;
            case "attack_box" -> ATTACK_ATTACK;
            case "defense_box" -> ATTACK_DEFENSE;
            case "collision_box" -> COLLISION_COLLISION;
            default -> null;
        };
    }

    /**
     * Uses the same normalization and cases as collisionExecutionPort but returns a localized
     * display label for the string port, with a fallback label for unknown types.
     */
    static String collisionTypeName(String collisionType) {
        return switch (normalize(collisionType)) {
            case "body" -> "碰到实体";
            case "attack_box" -> "碰到攻击框";
            case "defense_box" -> "碰到防御框";
            case "collision_box" -> "碰到独立碰撞框";
            default -> "未知碰撞";
        };
    }

    /**
     * Resets all four defense outputs to the same defaults getValue uses, storing Optional.empty()
     * for the striker so the port reads null.
     */
    private static void clearDefenseOutputs(String id, NodeContext ctx) {
        ctx.setRuntimeData(id, ATTACKER, Optional.empty());
        ctx.setRuntimeData(id, ATTACK_FIELDS, Collections.emptyMap());
        ctx.setRuntimeData(id, HIT_COUNT, 0);
        ctx.setRuntimeData(id, PAYLOAD, Collections.emptyMap());
    }

    /**
     * Uses the node's JSON id as the runtime-data key, so each placed node keeps its own results.
     * Without an id, the fixed fallback string is used.
     */
    private static String nodeId(JsonObject node) {
        return node.has("id") ? node.get("id").getAsString() : "defense_hitbox_check";
    }

    private static void registerEntry() {
        // Entry node with no exec input, started by the graph's caller. It forwards control to the
        // enter, update or exit output chosen from the phase property, and exposes the trigger
        // entity.
        NodeHelper.setup("dbe_npc", "on_action_notify", "node.npc.on_action_notify.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output("exec", "node.npc.action_notify.port.enter", NodeDefinition.PortType.EXEC, -1)
                .output(UPDATE, "node.npc.action_notify.port.update", NodeDefinition.PortType.EXEC, -1)
                .output(EXIT, "node.npc.action_notify.port.exit", NodeDefinition.PortType.EXEC, -1)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String phase = String.valueOf(ctx.properties.getOrDefault("phase", ""));
                        // The phase is passed unnormalized, so only the exact lowercase strings
                        // route; see executionPort.
                        String target = executionPort(phase);
                        if (target != null) NodeLogicRegistry.triggerExec(node, target, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "entity".equals(portId) ? ctx.triggerEntity : null;
                    }
                });
    }

    private static void registerCloseWindow() {
        NodeHelper.setup("dbe_npc", "close_action_window", "node.npc.close_action_window.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // When no ActionNotifyGraphControl is present, nothing is requested, but
                        // exec still fires.
                        Object raw = ctx.properties.get("window_control");
                        // The close is only requested; when and how the window actually closes is
                        // up to the control.
                        if (raw instanceof ActionNotifyGraphControl control) control.requestClose();
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }
                });
    }

    private static void registerExitCondition() {
        // Filter node: passes control on only during the exit phase and only when the exit reason
        // matches the chosen condition; otherwise execution stops here silently.
        NodeHelper.setup("dbe_npc", "action_notify_exit_condition", "node.npc.action_notify_exit_condition.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(EXIT_CONDITION, "node.npc.action_notify.port.exit_condition",
                        NodeDefinition.PortType.ENUM, -13312,
                        true, ANY_EXIT, EXIT_CONDITIONS)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String phase = String.valueOf(ctx.properties.getOrDefault("phase", ""));
                        String condition = MgmcNodeSupport.stringInput(node, ctx, EXIT_CONDITION);
                        // A missing exit_reason becomes the empty string, which only the any
                        // condition matches.
                        String reason = String.valueOf(ctx.properties.getOrDefault("exit_reason", ""));
                        if (shouldContinueExit(phase, condition, reason)) {
                            NodeLogicRegistry.triggerExec(node, "exec", ctx);
                        }
                    }
                });
    }

    /**
     * Matches the phase exactly, without trimming or lowercasing. Example: "update" gives the
     * update port, but "Update" or " update" give null and the entry node fires nothing.
     */
    static String executionPort(String phase) {
        return switch (phase) {
            case "enter" -> "exec";
            case UPDATE -> UPDATE;
            case EXIT -> EXIT;
            default -> null;
        };
    }

    /**
     * Unlike executionPort, this normalizes the phase, so "Exit" counts as the exit phase here.
     */
    static boolean shouldContinueExit(String phase, String condition, String reason) {
        return EXIT.equals(normalize(phase)) && exitReasonMatches(condition, reason);
    }

    /**
     * The && binds tighter than ||, so any matches every reason; otherwise the condition must be
     * non-empty and equal the reason after normalization. Example: condition " Interrupt" with
     * reason "interrupt" gives true, while an empty condition never matches even an empty reason.
     */
    static boolean exitReasonMatches(String condition, String reason) {
        String expected = normalize(condition);
        String actual = normalize(reason);
        return ANY_EXIT.equals(expected) || !expected.isEmpty() && expected.equals(actual);
    }

    /**
     * Shared normalization: null becomes the empty string, and other values are trimmed and
     * lowercased with Locale.ROOT so the result does not depend on the default locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
