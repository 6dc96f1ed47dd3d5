/*
 * Registers four combat-reaction blueprint nodes under the dbe_npc namespace. Each one reads its
 * inputs through MgmcNodeSupport, calls a damage-handling service, stores its result and extra
 * outputs for the current execution, and then fires its exec output. Each getValue reads those
 * stored values back per port, with a default when nothing was stored. The incoming-damage nodes
 * go through IncomingDamageStateTreeBridge, which also supplies the current attacker and defender
 * when the reflect node's entity inputs are not living entities.
 */
package cn.velvatec.blueprint.mgmc.nodes.combat;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.wukong.BlockReactionService;
import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageCancellationService;
import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageStateTreeBridge;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CombatReactionNodes {
    /**
     * compareAndSet lets only the first of any repeated or concurrent register calls proceed, so
     * each node is set up once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.combat.reaction";

    /**
     * These ids are used both when declaring ports and when matching portId in getValue, so a
     * renamed constant renames the port and its lookup together.
     */
    private static final String CANCEL = "cancel";
    private static final String ENABLED = "enabled";
    private static final String DAMAGE_OVERRIDE = "damage_override";
    private static final String INVULNERABLE_TICKS = "invulnerable_ticks";
    private static final String CONSUME_ONCE = "consume_once";
    private static final String ATTACKER = "attacker";
    private static final String DEFENDER = "defender";
    private static final String DAMAGE_AMOUNT = "damage_amount";
    private static final String KNOCKBACK = "knockback";
    private static final String DAMAGE = "damage";
    private static final String DAMAGE_TYPE = "damage_type";
    private static final String FAILURE_REASON = "failure_reason";

    private CombatReactionNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerHandleIncomingDamage();
        registerSetCancelIncomingDamage();
        registerCancelVanillaDamageKnockback();
        registerReflectIncomingDamage();
    }

    /**
     * Declares the cancel, damage override, invulnerability ticks and consume-once inputs, and
     * exposes result, attacker, damage amount and failure reason as outputs.
     */
    private static void registerHandleIncomingDamage() {
        NodeHelper.setup("dbe_npc", "handle_incoming_damage", "node.combat.handle_incoming_damage.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input(CANCEL, "node.combat.port.cancel", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .input(DAMAGE_OVERRIDE, "node.combat.port.damage_override", NodeDefinition.PortType.FLOAT, -11141291, -1.0d)
                .input(INVULNERABLE_TICKS, "node.combat.port.invulnerable_ticks", NodeDefinition.PortType.INT, -13391309, 0)
                .input(CONSUME_ONCE, "node.combat.port.consume_once", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(ATTACKER, "node.combat.port.attacker", NodeDefinition.PortType.ENTITY, -11141121)
                .output(DAMAGE_AMOUNT, "node.combat.port.damage_amount", NodeDefinition.PortType.FLOAT, -11141291)
                .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING, -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The override is read once and used both as the value and as its own
                        // on/off flag: -1.0 gives flag false, 0.0 gives true (damage set to zero),
                        // and 5.5 gives true with 5.5.
                        float damageOverrideValue = MgmcNodeSupport.floatInput(node, ctx, DAMAGE_OVERRIDE);
                        IncomingDamageStateTreeBridge.HandleResult result = IncomingDamageStateTreeBridge.handleIncomingDamage(
                                MgmcNodeSupport.booleanInput(node, ctx, CANCEL),
                                damageOverrideValue,
                                damageOverrideValue >= 0.0f,
                                MgmcNodeSupport.intInput(node, ctx, INVULNERABLE_TICKS),
                                MgmcNodeSupport.booleanInput(node, ctx, CONSUME_ONCE));
                        // All outputs are stored before trigger, so nodes run from the exec output
                        // that pull these ports see this execution's values.
                        MgmcNodeSupport.setResult(node, ctx, result.success);
                        MgmcNodeSupport.setRuntime(node, ctx, ATTACKER, result.attacker);
                        MgmcNodeSupport.setRuntime(node, ctx, DAMAGE_AMOUNT, result.damageAmount);
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.failureReason);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The default branch serves the "result" port and also any unknown port
                        // id.
                        return switch (portId) {
                            case ATTACKER -> MgmcNodeSupport.getRuntime(node, ctx, ATTACKER, null);
                            case DAMAGE_AMOUNT -> MgmcNodeSupport.getRuntime(node, ctx, DAMAGE_AMOUNT, 0.0f);
                            case FAILURE_REASON -> MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                            default -> MgmcNodeSupport.getResult(node, ctx);
                        };
                    }
                });
    }

    /**
     * Turns incoming-damage cancellation on or off for one entity; the result port carries
     * whatever setEnabled returns.
     */
    private static void registerSetCancelIncomingDamage() {
        NodeHelper.setup("dbe_npc", "set_cancel_incoming_damage", "node.combat.set_cancel_incoming_damage.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(ENABLED, "node.npc.port.enabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The target comes from MgmcNodeSupport.entityOrTrigger on the "entity"
                        // port; enabled defaults to true when unwired.
                        boolean result = IncomingDamageCancellationService.setEnabled(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.booleanInput(node, ctx, ENABLED));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // The node has a single data output, so every port id returns the stored
                        // result.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * Has no data inputs; it only reports whether cancelling the original knockback succeeded and,
     * if not, why.
     */
    private static void registerCancelVanillaDamageKnockback() {
        NodeHelper.setup("dbe_npc", "cancel_vanilla_damage_knockback", "node.combat.cancel_vanilla_damage_knockback.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING, -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The bridge call takes no arguments; the node passes it nothing to act
                        // on.
                        IncomingDamageStateTreeBridge.HandleResult result = IncomingDamageStateTreeBridge.cancelOriginalKnockback();
                        MgmcNodeSupport.setResult(node, ctx, result.success);
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.failureReason);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Unwired or unset failure reasons read as an empty string rather than
                        // null.
                        if (FAILURE_REASON.equals(portId)) {
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * Sends damage back from a defender to an attacker via BlockReactionService.reflect.
     */
    private static void registerReflectIncomingDamage() {
        NodeHelper.setup("dbe_npc", "reflect_incoming_damage", "node.combat.reflect_incoming_damage.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input(ATTACKER, "node.combat.port.attacker", NodeDefinition.PortType.ENTITY, -11141121)
                .input(DEFENDER, "node.combat.port.defender", NodeDefinition.PortType.ENTITY, -11141121)
                .input(KNOCKBACK, "node.combat.port.knockback", NodeDefinition.PortType.FLOAT, -11141291, 0.45d)
                .input(DAMAGE, "node.combat.port.damage", NodeDefinition.PortType.FLOAT, -11141291, 0.0d)
                .input(DAMAGE_TYPE, "node.combat.port.damage_type", NodeDefinition.PortType.STRING, -13312, "mob_attack")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING, -13312)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Each side falls back separately: a wired living attacker can be paired
                        // with the bridge's current defender.
                        LivingEntity attacker = livingInputOrCurrentAttacker(node, ctx);
                        LivingEntity defender = livingInputOrCurrentDefender(node, ctx);
                        BlockReactionService.ReactionResult result = BlockReactionService.reflect(
                                attacker,
                                defender,
                                MgmcNodeSupport.doubleInput(node, ctx, KNOCKBACK),
                                MgmcNodeSupport.floatInput(node, ctx, DAMAGE),
                                MgmcNodeSupport.stringInput(node, ctx, DAMAGE_TYPE));
                        MgmcNodeSupport.setResult(node, ctx, result.success);
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.failureReason);
                        MgmcNodeSupport.trigger(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Same lookup as the knockback-cancel node: failure reason by id, result
                        // for every other port.
                        if (FAILURE_REASON.equals(portId)) {
                            return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
                        }
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * Falls back to the bridge's current attacker when the port is unwired, yields null, or holds
     * an entity that is not a LivingEntity.
     */
    private static LivingEntity livingInputOrCurrentAttacker(JsonObject node, NodeContext ctx) {
        Entity input = MgmcNodeSupport.entityInput(node, ctx, ATTACKER, null);
        if (input instanceof LivingEntity living) {
            return living;
        }
        return IncomingDamageStateTreeBridge.currentAttacker();
    }

    /**
     * Same fallback as for the attacker, using the bridge's current defender.
     */
    private static LivingEntity livingInputOrCurrentDefender(JsonObject node, NodeContext ctx) {
        Entity input = MgmcNodeSupport.entityInput(node, ctx, DEFENDER, null);
        if (input instanceof LivingEntity living) {
            return living;
        }
        return IncomingDamageStateTreeBridge.currentDefender();
    }
}
