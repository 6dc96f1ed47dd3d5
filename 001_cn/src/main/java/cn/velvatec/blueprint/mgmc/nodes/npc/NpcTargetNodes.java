/*
 * Registers seven blueprint nodes that let a state tree read, set and clear an NPC's combat
 * target, measure the distance to a target, start or stop navigation toward it, and deal direct
 * damage. Every node resolves its NPC through npcInput and treats a missing or non-NPC entity as
 * failure. The distance, movement and damage nodes take the target pin when it holds a living
 * entity and otherwise fall back to the NPC's current target in NpcTargetService. Each exec node
 * stores a boolean result in the context before triggering its exec output, and its value port
 * reads that stored result back.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc;

import cn.tallenia.spark_core.gas.HitboxDamageFieldContext;
import cn.tallenia.spark_core.gas.HitboxDefenseDamagePolicy;
import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.ai.faction.core.NpcFactionService;
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation;
import cn.velvatec.npc.ai.navigation.vanilla.NpcVanillaNavigationRootMotionBridge;
import cn.velvatec.npc.ai.targeting.NpcTargetService;
import cn.velvatec.npc.entity.BlankNpcEntity;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * AI 目标 typed 节点。
 * 节点只委托 {@link NpcTargetService}，不在节点类里维护目标或导航 registry。
 */
public final class NpcTargetNodes {
    /**
     * Guard for register(): compareAndSet lets only the first call, even among concurrent callers,
     * register the nodes, so repeated calls cannot register the node ids twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * The query and action categories hold the same key, so getter, distance, set and clear nodes
     * all appear under one category.
     */
    private static final String CAT_TARGET_QUERY = "node_category.npc.ai.target";
    private static final String CAT_TARGET_ACTION = "node_category.npc.ai.target";
    private static final String CAT_TARGET_ATTACK = "node_category.npc.action";
    private static final String CAT_TARGET_MOVEMENT = "node_category.npc.action.movement";

    /**
     * Port ids are used both when declaring ports and as the switch labels in targetNodeValue and
     * targetDistanceNodeValue, so a renamed id must match in both places or the port returns null.
     */
    private static final String TARGET = "target";
    private static final String FOUND = "found";
    private static final String DISTANCE = "distance";
    private static final String COMPARE_DISTANCE = "compare_distance";
    private static final String WITHIN_DISTANCE = "within_distance";
    private static final String BEYOND_DISTANCE = "beyond_distance";
    private static final String ALLOW_NON_HOSTILE = "allow_non_hostile";
    private static final String DAMAGE = "damage";
    private static final String DAMAGE_TYPE = "damage_type";
    private static final String SPEED_MULTIPLIER = "speed_multiplier";

    /**
     * Pin defaults: one point of damage and an unscaled navigation speed.
     */
    private static final double DEFAULT_DAMAGE = 1.0D;
    private static final double DEFAULT_MOVE_SPEED_MULTIPLIER = 1.0D;

    private NpcTargetNodes() {
    }

    /**
     * Ids come out in enum declaration order, in a new array on each call, so a caller may change
     * the array without affecting the enum.
     */
    public static String[] directDamageTypeIds() {
        return DirectDamageType.options();
    }

    /**
     * Registration order only decides the order in which the node definitions are set up.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerGetCurrentTarget();
        registerQueryTargetDistance();
        registerSetTarget();
        registerClearTarget();
        registerMoveTowardTarget();
        registerStopMovement();
        registerApplyDirectDamage();
    }

    /**
     * Value node with no exec pins; each port read repeats the current-target lookup, so target
     * and found agree only if the target does not change between reads.
     */
    private static void registerGetCurrentTarget() {
        NodeHelper.setup("dbe_npc", "combat_get_current_target", "node.npc.combat_get_current_target.name")
                .category(CAT_TARGET_QUERY)
                .color(DbeNodeColors.NPC_AI)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(ALLOW_NON_HOSTILE, "node.npc.port.allow_non_hostile", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output(TARGET, "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(FOUND, "node.npc.port.found", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    // A null NPC makes currentTarget return null, so found is false.
                    BlankNpcEntity npc = npcInput(node, ctx);
                    LivingEntity target = currentTarget(node, ctx, npc);
                    return targetNodeValue(portId, target);
                });
    }

    /**
     * Value node comparing the NPC's distance to the target pin, or to its current target when the
     * pin is empty, against compare_distance.
     */
    private static void registerQueryTargetDistance() {
        NodeHelper.setup("dbe_npc", "query_target_distance", "node.npc.query_target_distance.name")
                .category(CAT_TARGET_QUERY)
                .color(DbeNodeColors.NPC_AI)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(COMPARE_DISTANCE, "node.npc.port.compare_distance", NodeDefinition.PortType.FLOAT, -11141291, 0.0D)
                .output(DISTANCE, "node.npc.port.distance", NodeDefinition.PortType.FLOAT, -11141291)
                .output(FOUND, "node.npc.port.found", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(WITHIN_DISTANCE, "node.npc.port.within_distance", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(BEYOND_DISTANCE, "node.npc.port.beyond_distance", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    LivingEntity target = targetInput(node, ctx, npc);
                    return targetDistanceNodeValue(node, portId, ctx, npc, target);
                });
    }

    /**
     * Exec node that assigns the target pin as the NPC's combat target after the same hostility
     * filter that the getter node uses.
     */
    private static void registerSetTarget() {
        NodeHelper.setup("dbe_npc", "combat_set_target", "node.npc.combat_set_target.name")
                .category(CAT_TARGET_ACTION)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(ALLOW_NON_HOSTILE, "node.npc.port.allow_non_hostile", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        // No fallback to the current target here: the pin itself must hold a
                        // living entity, otherwise the result is false.
                        Entity target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
                        // Short-circuit order keeps setTarget from running unless the NPC exists,
                        // the target is living and it passes isAllowedTarget.
                        boolean result = npc != null
                                && target instanceof LivingEntity livingTarget
                                && isAllowedTarget(node, ctx, npc, livingTarget)
                                && NpcTargetService.INSTANCE.setTarget(npc, livingTarget);
                        // The result is stored before trigger, so nodes run by the trigger that
                        // read this node's result port see the value from this execution.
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
     * Exec node whose result is false for a missing NPC and otherwise is whatever clearTarget
     * reports.
     */
    private static void registerClearTarget() {
        NodeHelper.setup("dbe_npc", "combat_clear_target", "node.npc.combat_clear_target.name")
                .category(CAT_TARGET_ACTION)
                .color(DbeNodeColors.NPC_AI)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        boolean result = npc != null && NpcTargetService.INSTANCE.clearTarget(npc);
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
     * Exec node that starts vanilla pathing toward the target and, only when a path is accepted,
     * hands the movement to the root-motion bridge at the same speed.
     */
    private static void registerMoveTowardTarget() {
        NodeHelper.setup("dbe_npc", "move_toward_target", "node.npc.move_toward_target.name")
                .category(CAT_TARGET_MOVEMENT)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(SPEED_MULTIPLIER, "node.npc.port.speed_multiplier", NodeDefinition.PortType.FLOAT, -11141291, DEFAULT_MOVE_SPEED_MULTIPLIER)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        LivingEntity target = targetInput(node, ctx, npc);
                        // A zero, negative, NaN or infinite multiplier becomes 0, which fails the
                        // next check; for example -2 gives result false, and moveTo is never
                        // called.
                        double speedMultiplier = positiveDoubleInput(node, ctx, SPEED_MULTIPLIER);
                        boolean result = npc != null
                                && target != null
                                && speedMultiplier > 0.0D
                                && npc.getNavigation().moveTo(target, speedMultiplier);
                        // Activation depends on moveTo succeeding, so a failed path request leaves
                        // the bridge untouched.
                        if (result) {
                            NpcVanillaNavigationRootMotionBridge.activate(npc, speedMultiplier);
                        }
                        DbeNpc.LOGGER.debug("npc.state_tree.node move_toward_target node={} npc={} target={} speed={} result={}",
                                nodeId(node), uuid(npc), uuid(target), speedMultiplier, result);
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
     * Exec node that succeeds whenever the input resolves to an NPC; it does not check whether the
     * NPC was moving.
     */
    private static void registerStopMovement() {
        NodeHelper.setup("dbe_npc", "stop_movement", "node.npc.stop_movement.name")
                .category(CAT_TARGET_MOVEMENT)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        boolean result = npc != null;
                        if (result) {
                            // Clears the path, drops sprinting and stops the root-motion bridge
                            // with a reason tag, so none of the three states outlives the stop.
                            npc.getNavigation().stop();
                            npc.setSprinting(false);
                            NpcVanillaNavigationRootMotionBridge.stop(npc, "stop_movement");
                        }
                        DbeNpc.LOGGER.debug("npc.state_tree.node stop_movement node={} npc={} result={}",
                                nodeId(node), uuid(npc), result);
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
     * Exec node that hurts the target with a chosen vanilla damage type, with the NPC as the
     * attacker.
     */
    private static void registerApplyDirectDamage() {
        NodeHelper.setup("dbe_npc", "apply_direct_damage", "node.npc.apply_direct_damage.name")
                .category(CAT_TARGET_ATTACK)
                .color(DbeNodeColors.NPC_ACTION)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(TARGET, "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(DAMAGE, "node.npc.port.damage", NodeDefinition.PortType.FLOAT, -11141291, DEFAULT_DAMAGE)
                .input(DAMAGE_TYPE, "node.npc.port.damage_type", NodeDefinition.PortType.STRING, -13312, DirectDamageType.MOB_ATTACK.id)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        // Falls back to the NPC's current target when the target pin is empty or
                        // not living.
                        LivingEntity target = targetInput(node, ctx, npc);
                        // Matching ignores case and surrounding spaces; an unknown or null id
                        // becomes mob_attack, so " MAGIC " selects magic and "acid" selects
                        // mob_attack.
                        DirectDamageType damageType = DirectDamageType.from(MgmcNodeSupport.stringInput(node, ctx, DAMAGE_TYPE));
                        // Under a hitbox collision, a defense box of the target's reduces the damage by its
                        // damage immunity, and the hurt runs with the hitbox's fields for the damage listeners.
                        Object payload = ctx.properties.get("collision_payload");
                        // With no target, the raw clamped amount is kept only for the log line,
                        // because no hurt is attempted.
                        float damage = target == null ? directDamageAmount(node, ctx)
                                : HitboxDefenseDamagePolicy.damageForTarget(payload, target.getId(), directDamageAmount(node, ctx));
                        // -1 stands for no target in the logged health values; comparing before
                        // and after health shows how much health the hurt actually removed.
                        float beforeHealth = target == null ? -1.0F : target.getHealth();
                        // The result is whatever HitboxDamageFieldContext.hurt returns, and that
                        // call is handed applyDirectDamage as the action to run with the payload.
                        boolean result = npc != null && target != null
                                && HitboxDamageFieldContext.hurt(npc, target, payload, () -> applyDirectDamage(npc, target, damageType, damage));
                        float afterHealth = target == null ? -1.0F : target.getHealth();
                        DbeNpc.LOGGER.debug("npc.state_tree.node apply_direct_damage node={} npc={} target={} damage={} type={} result={} healthBefore={} healthAfter={}",
                                nodeId(node), uuid(npc), uuid(target), damage, damageType.id, result, beforeHealth, afterHealth);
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
     * Any port id other than target or found yields null.
     */
    private static Object targetNodeValue(String portId, Entity target) {
        return switch (portId) {
            case TARGET -> target;
            case FOUND -> target != null;
            default -> null;
        };
    }

    /**
     * compare_distance is read again on each port read, and a missing NPC or target gives distance
     * 0 with both comparison ports false.
     */
    private static Object targetDistanceNodeValue(JsonObject node, String portId, NodeContext ctx, BlankNpcEntity npc, LivingEntity target) {
        boolean found = npc != null && target != null;
        double distance = found ? npc.distanceTo(target) : 0.0D;
        double compareDistance = nonNegativeDoubleInput(node, ctx, COMPARE_DISTANCE);
        return switch (portId) {
            case DISTANCE -> distance;
            case FOUND -> found;
            // A target exactly at the compared distance counts as within and not beyond; for
            // example, distance 4.0 against 4.0 gives within true and beyond false.
            case WITHIN_DISTANCE -> found && distance <= compareDistance;
            case BEYOND_DISTANCE -> found && distance > compareDistance;
            default -> null;
        };
    }

    /**
     * entityOrTrigger supplies the entity; anything that is not a BlankNpcEntity, including null,
     * turns into null, which every node treats as failure.
     */
    private static BlankNpcEntity npcInput(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        return entity instanceof BlankNpcEntity npc ? npc : null;
    }

    /**
     * An explicit living target wins and is not run through the hostility filter; only when the
     * pin has no living entity is the service's current target used, and a null NPC gives null.
     */
    private static LivingEntity targetInput(JsonObject node, NodeContext ctx, BlankNpcEntity npc) {
        Entity input = MgmcNodeSupport.entityInput(node, ctx, TARGET, null);
        if (input instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return npc == null ? null : NpcTargetService.INSTANCE.getCurrentTarget(npc);
    }

    /**
     * Unlike targetInput, the current target here must also pass isAllowedTarget, so the getter
     * reports not found for a non-hostile target unless allow_non_hostile is set.
     */
    private static LivingEntity currentTarget(JsonObject node, NodeContext ctx, BlankNpcEntity npc) {
        if (npc == null) {
            return null;
        }
        LivingEntity target = NpcTargetService.INSTANCE.getCurrentTarget(npc);
        if (target == null) {
            return null;
        }
        return isAllowedTarget(node, ctx, npc, target) ? target : null;
    }

    /**
     * With allow_non_hostile set, only canUseTarget decides; otherwise the faction relation must
     * be HOSTILE, and canUseTarget is only asked after that check passes.
     */
    private static boolean isAllowedTarget(JsonObject node, NodeContext ctx, BlankNpcEntity npc, LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (MgmcNodeSupport.booleanInput(node, ctx, ALLOW_NON_HOSTILE)) {
            return NpcTargetService.INSTANCE.canUseTarget(npc, target);
        }
        return NpcFactionService.INSTANCE.getRelationToTarget(npc, target) == NpcFactionRelation.HOSTILE
                && NpcTargetService.INSTANCE.canUseTarget(npc, target);
    }

    /**
     * A NaN, infinite, zero or negative amount becomes 0, which applyDirectDamage rejects; large
     * finite values are capped at Float.MAX_VALUE so the float cast stays finite, turning 1e40
     * into about 3.4e38.
     */
    private static float directDamageAmount(JsonObject node, NodeContext ctx) {
        double amount = MgmcNodeSupport.doubleInput(node, ctx, DAMAGE);
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return 0.0F;
        }
        return (float) Math.min(amount, Float.MAX_VALUE);
    }

    /**
     * Maps every non-positive or non-finite value to 0, so callers need only test for greater than
     * zero.
     */
    private static double positiveDoubleInput(JsonObject node, NodeContext ctx, String pinId) {
        double value = MgmcNodeSupport.doubleInput(node, ctx, pinId);
        if (!Double.isFinite(value) || value <= 0.0D) {
            return 0.0D;
        }
        return value;
    }

    /**
     * Like positiveDoubleInput but keeps zero; -1 or NaN becomes 0, so within_distance then holds
     * only at distance 0.
     */
    private static double nonNegativeDoubleInput(JsonObject node, NodeContext ctx, String pinId) {
        double value = MgmcNodeSupport.doubleInput(node, ctx, pinId);
        if (!Double.isFinite(value) || value < 0.0D) {
            return 0.0D;
        }
        return value;
    }

    /**
     * Repeats the null and amount checks because it runs as a callback; it returns the boolean
     * from LivingEntity.hurt, which is false when the hurt does not take effect.
     */
    private static boolean applyDirectDamage(BlankNpcEntity npc, LivingEntity target, DirectDamageType damageType, float damage) {
        if (npc == null || target == null || damage <= 0.0F) {
            return false;
        }
        DamageSource source = damageType.source(npc);
        return target.hurt(source, damage);
    }

    /**
     * A node without an id appears in the log with an empty id.
     */
    private static String nodeId(JsonObject node) {
        return node.has("id") ? node.get("id").getAsString() : "";
    }

    /**
     * Writes the text null for a missing entity so the log line keeps its layout.
     */
    private static String uuid(Entity entity) {
        return entity == null ? "null" : entity.getUUID().toString();
    }

    /**
     * Maps damage_type pin strings to vanilla damage sources, each constant building its source
     * with the NPC as the attacker.
     */
    private enum DirectDamageType {
        /**
         * Default for the pin and fallback for any unknown id in from().
         */
        MOB_ATTACK("mob_attack") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().mobAttack(npc);
            }
        },
        GENERIC("generic") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.GENERIC, npc);
            }
        },
        MAGIC("magic") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.MAGIC, npc);
            }
        },
        ON_FIRE("on_fire") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.ON_FIRE, npc);
            }
        },
        LAVA("lava") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.LAVA, npc);
            }
        },
        WITHER("wither") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.WITHER, npc);
            }
        },
        FREEZE("freeze") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.FREEZE, npc);
            }
        },
        EXPLOSION("explosion") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().source(DamageTypes.EXPLOSION, npc);
            }
        },
        /**
         * Built through the dedicated thorns helper rather than the generic source(type, entity)
         * form.
         */
        THORNS("thorns") {
            @Override
            DamageSource source(BlankNpcEntity npc) {
                return npc.damageSources().thorns(npc);
            }
        };

        /**
         * Lowercase id that is matched against the normalized pin text and offered in options().
         */
        private final String id;

        DirectDamageType(String id) {
            this.id = id;
        }

        abstract DamageSource source(BlankNpcEntity npc);

        /**
         * Locale.ROOT keeps lowercasing independent of the server's locale; the scan goes through
         * every constant in declaration order and returns the first whose id matches.
         */
        private static DirectDamageType from(String raw) {
            if (raw == null) {
                return MOB_ATTACK;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            for (DirectDamageType value : values()) {
                if (value.id.equals(normalized)) {
                    return value;
                }
            }
            return MOB_ATTACK;
        }

        /**
         * Builds the id list in declaration order; directDamageTypeIds exposes it as the set of
         * accepted pin values.
         */
        private static String[] options() {
            DirectDamageType[] values = values();
            String[] options = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                options[i] = values[i].id;
            }
            return options;
        }
    }
}
