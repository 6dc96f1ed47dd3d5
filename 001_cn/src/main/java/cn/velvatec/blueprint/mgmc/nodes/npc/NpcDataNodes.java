/*
 * Defines the blueprint nodes that read and write an NPC's data: its name, its health, its
 * movement speed and attack damage attributes, the vision values in its search config, and the
 * melee values in its combat config. register() hands every node definition to NodeHelper, and an
 * atomic flag makes sure this happens only once. Getter nodes are pure value nodes. Each one
 * resolves its entity input through npcInput and returns a type-matched default when that input is
 * not a BlankNpcEntity. Setter nodes have exec in and out pins and pass validation to a private
 * set helper that returns a boolean. finishSet stores that boolean as the node's result and then
 * fires the exec output, and getValue on a setter reads that stored result back.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.velvatec.npc.entity.data.NpcDataAccessKt;
import cn.velvatec.npc.entity.data.config.NpcCombatConfig;
import cn.velvatec.npc.entity.data.config.NpcSearchConfig;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class NpcDataNodes {
    /**
     * Starts false and is flipped to true by the first register() call. It is never reset, so
     * repeated or concurrent calls cannot register the same node ids twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * Category keys that split the nodes into a basic group (name, health, speed, vision) and an
     * attack group (damage, range, interval).
     */
    private static final String CAT_BASIC = "node_category.npc.attribute.basic";
    private static final String CAT_ATTACK = "node_category.npc.attribute.attack";

    /**
     * These port ids serve as getter output ids, setter input ids and switch labels in both the
     * basic-data lambda and defaultBasicValue. The switch use requires them to stay compile-time
     * constants.
     */
    private static final String CURRENT_HEALTH = "current_health";
    private static final String MAX_HEALTH = "max_health";
    private static final String MOVEMENT_SPEED = "movement_speed";
    private static final String VISION_FOV = "vision_fov";
    private static final String VISION_RANGE = "vision_range";
    private static final String ATTACK_DAMAGE = "attack_damage";
    private static final String ATTACK_INTERVAL = "attack_interval";
    private static final String ATTACK_RANGE = "attack_range";

    /**
     * Static-only holder; it is never instantiated.
     */
    private NpcDataNodes() {
    }

    /**
     * The only entry point. It is safe to call more than once, because every call after the first
     * returns before touching NodeHelper.
     */
    public static void register() {
        // compareAndSet lets exactly one caller move the flag from false to true. Any other
        // caller, including a concurrent one, sees false returned and leaves.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        registerGetBasicData();

        registerGetNpcName();
        registerSetNpcName();

        registerGetCurrentHealth();
        registerSetCurrentHealth();
        registerGetMaxHealth();
        registerSetMaxHealth();

        registerGetMovementSpeed();
        registerSetMovementSpeed();
        registerGetVisionFov();
        registerSetVisionFov();
        registerGetVisionRange();
        registerSetVisionRange();

        registerGetAttackDamage();
        registerGetEntityAttackDamage();
        registerSetAttackDamage();
        registerGetAttackRange();
        registerSetAttackRange();
        registerGetAttackInterval();
        registerSetAttackInterval();
    }

    /**
     * A single node that exposes most NPC values as separate outputs. The engine calls the value
     * lambda once per requested port, so the entity input is resolved again for each port that is
     * read.
     */
    private static void registerGetBasicData() {
        NodeHelper.setup("dbe_npc", "get_npc_basic_data", "node.npc.get_npc_basic_data.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(CURRENT_HEALTH, "node.npc.port.current_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(MAX_HEALTH, "node.npc.port.max_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(MOVEMENT_SPEED, "node.npc.port.movement_speed", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(VISION_FOV, "node.npc.port.vision_fov", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(VISION_RANGE, "node.npc.port.vision_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(ATTACK_INTERVAL, "node.npc.port.attack_interval", NodeDefinition.PortType.INT, 0xFF33AA33)
                .output(ATTACK_RANGE, "node.npc.port.attack_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    // A non-NPC entity, or no entity at all, becomes null here and is handled
                    // before any config lookup.
                    BlankNpcEntity npc = npcInput(node, ctx);
                    if (npc == null) {
                        // The fallback depends on the port: "" for name, 0.0 for the float ports
                        // and integer 0 for attack_interval. This matches the values the
                        // single-purpose getters return.
                        return defaultBasicValue(portId);
                    }
                    // Both configs are fetched on every evaluation, even when the requested port
                    // uses neither of them, such as name or current_health.
                    NpcSearchConfig searchConfig = NpcDataAccessKt.getNpcSearchConfig(npc);
                    NpcCombatConfig combatConfig = NpcDataAccessKt.getNpcCombatConfig(npc);
                    return switch (portId) {
                        case "name" -> npc.getName().getString();
                        // The float health is widened to double so every FLOAT output of this node
                        // yields the same boxed type.
                        case CURRENT_HEALTH -> (double) npc.getHealth();
                        // This reads the attribute's base value, not its modified value. Equipment
                        // or effect modifiers are therefore not included, unlike
                        // get_entity_attack_damage, which uses getValue.
                        case MAX_HEALTH -> attributeBaseValue(npc, Attributes.MAX_HEALTH);
                        case MOVEMENT_SPEED -> attributeBaseValue(npc, Attributes.MOVEMENT_SPEED);
                        case VISION_FOV -> (double) searchConfig.getVisionFov();
                        case VISION_RANGE -> (double) searchConfig.getVisionRange();
                        // Returned as it comes from the combat config, feeding the INT-typed
                        // attack_interval port.
                        case ATTACK_INTERVAL -> combatConfig.getBaseMeleeInterval();
                        case ATTACK_RANGE -> combatConfig.getMeleeRange();
                        // An unknown port id yields null instead of a default.
                        default -> null;
                    };
                });
    }

    private static void registerGetNpcName() {
        NodeHelper.setup("dbe_npc", "get_npc_name", "node.npc.get_npc_name.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // Returns "" both for a port other than name and for a missing NPC, so callers
                    // can never tell the two apart.
                    return "name".equals(portId) && npc != null ? npc.getName().getString() : "";
                });
    }

    /**
     * A setter node. The exec input runs execute, which writes a boolean to the result output and
     * then continues along the exec output.
     */
    private static void registerSetNpcName() {
        NodeHelper.setup("dbe_npc", "set_npc_name", "node.npc.set_npc_name.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlankNpcEntity npc = npcInput(node, ctx);
                        String name = MgmcNodeSupport.stringInput(node, ctx, "name");
                        // setNpcName returns false for a missing NPC or a null name. finishSet
                        // still runs, so the exec output fires even when nothing was changed.
                        finishSet(node, ctx, setNpcName(npc, name));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Reads whatever execute last stored for this node. It does not recompute
                        // anything or set the name again.
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetCurrentHealth() {
        NodeHelper.setup("dbe_npc", "get_npc_current_health", "node.npc.get_npc_current_health.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(CURRENT_HEALTH, "node.npc.port.current_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // Current health, widened from float. A non-NPC entity gives 0.0, the same as
                    // an NPC whose health is actually zero.
                    return CURRENT_HEALTH.equals(portId) && npc != null ? (double) npc.getHealth() : 0.0D;
                });
    }

    private static void registerSetCurrentHealth() {
        NodeHelper.setup("dbe_npc", "set_npc_current_health", "node.npc.set_npc_current_health.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(CURRENT_HEALTH, "node.npc.port.current_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The health value is clamped to max health inside setCurrentHealth. The
                        // node reports true even when the stored value ends up lower than the
                        // value requested.
                        finishSet(node, ctx, setCurrentHealth(
                                npcInput(node, ctx),
                                doubleInput(node, ctx, CURRENT_HEALTH)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetMaxHealth() {
        NodeHelper.setup("dbe_npc", "get_npc_max_health", "node.npc.get_npc_max_health.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(MAX_HEALTH, "node.npc.port.max_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The base max-health value, without attribute modifiers. This can differ from
                    // the entity's effective maximum when modifiers are present.
                    return MAX_HEALTH.equals(portId) && npc != null ? attributeBaseValue(npc, Attributes.MAX_HEALTH) : 0.0D;
                });
    }

    private static void registerSetMaxHealth() {
        NodeHelper.setup("dbe_npc", "set_npc_max_health", "node.npc.set_npc_max_health.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(MAX_HEALTH, "node.npc.port.max_health", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // setMaxHealth rejects zero and negative values, and it also pulls current
                        // health down when the new maximum is below it.
                        finishSet(node, ctx, setMaxHealth(
                                npcInput(node, ctx),
                                doubleInput(node, ctx, MAX_HEALTH)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetMovementSpeed() {
        NodeHelper.setup("dbe_npc", "get_npc_movement_speed", "node.npc.get_npc_movement_speed.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(MOVEMENT_SPEED, "node.npc.port.movement_speed", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The base speed, without modifiers. It is 0.0 when the entity is not an NPC
                    // or has no movement speed attribute instance.
                    return MOVEMENT_SPEED.equals(portId) && npc != null
                            ? attributeBaseValue(npc, Attributes.MOVEMENT_SPEED)
                            : 0.0D;
                });
    }

    private static void registerSetMovementSpeed() {
        NodeHelper.setup("dbe_npc", "set_npc_movement_speed", "node.npc.set_npc_movement_speed.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(MOVEMENT_SPEED, "node.npc.port.movement_speed", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Minimum 0.0 with the strict flag false, so a speed of exactly 0 is
                        // accepted and any negative or non-finite value is rejected.
                        finishSet(node, ctx, setAttributeBaseValue(
                                npcInput(node, ctx),
                                Attributes.MOVEMENT_SPEED,
                                doubleInput(node, ctx, MOVEMENT_SPEED),
                                0.0D,
                                false
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetVisionFov() {
        NodeHelper.setup("dbe_npc", "get_npc_vision_fov", "node.npc.get_npc_vision_fov.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(VISION_FOV, "node.npc.port.vision_fov", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The field-of-view value from the search config, widened from float to
                    // double.
                    return VISION_FOV.equals(portId) && npc != null
                            ? (double) NpcDataAccessKt.getNpcSearchConfig(npc).getVisionFov()
                            : 0.0D;
                });
    }

    private static void registerSetVisionFov() {
        NodeHelper.setup("dbe_npc", "set_npc_vision_fov", "node.npc.set_npc_vision_fov.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(VISION_FOV, "node.npc.port.vision_fov", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // setVisionFov accepts only finite values from 0 to 360 inclusive. For
                        // example, 400 returns false and leaves the config unchanged.
                        finishSet(node, ctx, setVisionFov(
                                npcInput(node, ctx),
                                doubleInput(node, ctx, VISION_FOV)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetVisionRange() {
        NodeHelper.setup("dbe_npc", "get_npc_vision_range", "node.npc.get_npc_vision_range.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(VISION_RANGE, "node.npc.port.vision_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The vision range from the search config, widened from float. There is no
                    // attribute involved, so nothing can be missing apart from the NPC itself.
                    return VISION_RANGE.equals(portId) && npc != null
                            ? (double) NpcDataAccessKt.getNpcSearchConfig(npc).getVisionRange()
                            : 0.0D;
                });
    }

    private static void registerSetVisionRange() {
        NodeHelper.setup("dbe_npc", "set_npc_vision_range", "node.npc.set_npc_vision_range.name")
                .category(CAT_BASIC)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(VISION_RANGE, "node.npc.port.vision_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // setVisionRange requires a finite value strictly greater than 0, so 0 is
                        // rejected here even though a 0 speed is allowed.
                        finishSet(node, ctx, setVisionRange(
                                npcInput(node, ctx),
                                doubleInput(node, ctx, VISION_RANGE)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetAttackDamage() {
        NodeHelper.setup("dbe_npc", "get_npc_attack_damage", "node.npc.get_npc_attack_damage.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(ATTACK_DAMAGE, "node.npc.port.attack_damage", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The NPC's base attack damage. It gives 0.0 for non-NPC entities, even living
                    // ones. The entity variant below covers those.
                    return ATTACK_DAMAGE.equals(portId) && npc != null
                            ? attributeBaseValue(npc, Attributes.ATTACK_DAMAGE)
                            : 0.0D;
                });
    }

    /**
     * Unlike every other getter here, this accepts any LivingEntity, not just an NPC. It also
     * returns the modified attribute value instead of the base value.
     */
    private static void registerGetEntityAttackDamage() {
        NodeHelper.setup("dbe_npc", "get_entity_attack_damage", "node.npc.get_entity_attack_damage.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(ATTACK_DAMAGE, "node.npc.port.attack_damage", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    // A non-living entity or a missing input becomes null, and attributeValue
                    // turns null into 0.0.
                    LivingEntity living = entity instanceof LivingEntity value ? value : null;
                    // Because of the port check, a request for any port other than attack_damage
                    // returns 0.0 without looking at the entity.
                    return ATTACK_DAMAGE.equals(portId) ? attributeValue(living, Attributes.ATTACK_DAMAGE) : 0.0D;
                });
    }

    private static void registerSetAttackDamage() {
        NodeHelper.setup("dbe_npc", "set_npc_attack_damage", "node.npc.set_npc_attack_damage.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(ATTACK_DAMAGE, "node.npc.port.attack_damage", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Same inclusive-minimum rule as movement speed: 0 damage is allowed and
                        // negative damage is refused.
                        finishSet(node, ctx, setAttributeBaseValue(
                                npcInput(node, ctx),
                                Attributes.ATTACK_DAMAGE,
                                doubleInput(node, ctx, ATTACK_DAMAGE),
                                0.0D,
                                false
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetAttackRange() {
        NodeHelper.setup("dbe_npc", "get_npc_attack_range", "node.npc.get_npc_attack_range.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(ATTACK_RANGE, "node.npc.port.attack_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The melee range is returned without a cast; a mismatched port or a missing
                    // NPC gives 0.0.
                    return ATTACK_RANGE.equals(portId) && npc != null
                            ? NpcDataAccessKt.getNpcCombatConfig(npc).getMeleeRange()
                            : 0.0D;
                });
    }

    private static void registerSetAttackRange() {
        NodeHelper.setup("dbe_npc", "set_npc_attack_range", "node.npc.set_npc_attack_range.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(ATTACK_RANGE, "node.npc.port.attack_range", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        finishSet(node, ctx, setAttackRange(
                                npcInput(node, ctx),
                                doubleInput(node, ctx, ATTACK_RANGE)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    private static void registerGetAttackInterval() {
        NodeHelper.setup("dbe_npc", "get_npc_attack_interval", "node.npc.get_npc_attack_interval.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(ATTACK_INTERVAL, "node.npc.port.attack_interval", NodeDefinition.PortType.INT, 0xFF33AA33)
                .registerValue((node, portId, ctx) -> {
                    BlankNpcEntity npc = npcInput(node, ctx);
                    // The fallback is the integer 0, not 0.0, to match the INT port type of
                    // attack_interval.
                    return ATTACK_INTERVAL.equals(portId) && npc != null
                            ? NpcDataAccessKt.getNpcCombatConfig(npc).getBaseMeleeInterval()
                            : 0;
                });
    }

    private static void registerSetAttackInterval() {
        NodeHelper.setup("dbe_npc", "set_npc_attack_interval", "node.npc.set_npc_attack_interval.name")
                .category(CAT_ATTACK)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(ATTACK_INTERVAL, "node.npc.port.attack_interval", NodeDefinition.PortType.INT, 0xFF33AA33)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The interval input is read as an int, so no fractional value can reach
                        // setAttackInterval.
                        finishSet(node, ctx, setAttackInterval(
                                npcInput(node, ctx),
                                MgmcNodeSupport.intInput(node, ctx, ATTACK_INTERVAL)
                        ));
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return MgmcNodeSupport.getResult(node, ctx);
                    }
                });
    }

    /**
     * Every NPC-only node funnels its entity input through here. The pattern match yields null for
     * null and for any entity that is not a BlankNpcEntity, and every caller treats that null as
     * "no NPC".
     */
    private static BlankNpcEntity npcInput(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        return entity instanceof BlankNpcEntity npc ? npc : null;
    }

    /**
     * Gives the basic-data node a typed default for each port when there is no NPC.
     * attack_interval gets integer 0 because that port is INT-typed; unknown ports get null.
     */
    private static Object defaultBasicValue(String portId) {
        return switch (portId) {
            case "name" -> "";
            case CURRENT_HEALTH, MAX_HEALTH, MOVEMENT_SPEED, VISION_FOV, VISION_RANGE, ATTACK_RANGE -> 0.0D;
            case ATTACK_INTERVAL -> 0;
            default -> null;
        };
    }

    /**
     * Returns the attribute's base value, ignoring modifiers. An NPC that lacks an instance of the
     * requested attribute yields 0.0 instead of failing.
     */
    private static double attributeBaseValue(BlankNpcEntity npc, Holder<Attribute> attribute) {
        AttributeInstance instance = npc.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getBaseValue();
    }

    /**
     * Returns the attribute's current value, modifiers included. A null entity or a missing
     * attribute instance both give 0.0.
     */
    private static double attributeValue(LivingEntity entity, Holder<Attribute> attribute) {
        if (entity == null) {
            return 0.0D;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    /**
     * Both arguments must be non-null. The name is stored as a literal component, so it is shown
     * as written and not looked up as a translation key.
     */
    private static boolean setNpcName(BlankNpcEntity npc, String name) {
        if (npc == null || name == null) {
            return false;
        }
        npc.setCustomName(Component.literal(name));
        return true;
    }

    /**
     * Rejects a null NPC, NaN, infinities and negative values. Accepted values are clamped to max
     * health. For example, with max health 20, a value of 35 stores 20, and a value of -1 returns
     * false without changing anything.
     */
    private static boolean setCurrentHealth(BlankNpcEntity npc, double value) {
        if (npc == null || !Double.isFinite(value) || value < 0.0D) {
            return false;
        }
        // getMaxHealth is widened for the comparison and the smaller value is narrowed back to
        // float for setHealth.
        npc.setHealth((float) Math.min(value, npc.getMaxHealth()));
        return true;
    }

    /**
     * Max health uses the strict minimum, so 0 is refused as well as negative values. A failed
     * validation returns before the health clamp runs.
     */
    private static boolean setMaxHealth(BlankNpcEntity npc, double value) {
        if (!setAttributeBaseValue(npc, Attributes.MAX_HEALTH, value, 0.0D, true)) {
            return false;
        }
        // npc is non-null here because setAttributeBaseValue only returns true for a non-null NPC.
        // For example, with health 20, setting the maximum to 10 lowers the current health to 10.
        if (npc.getHealth() > npc.getMaxHealth()) {
            npc.setHealth(npc.getMaxHealth());
        }
        return true;
    }

    /**
     * A shared validator and writer for attribute base values. It changes nothing unless the NPC
     * is present, the value is finite and within the limit, and the attribute instance exists.
     */
    private static boolean setAttributeBaseValue(
            BlankNpcEntity npc,
            Holder<Attribute> attribute,
            double value,
            double minimum,
            boolean mustBeGreaterThanMinimum
    ) {
        if (npc == null || !Double.isFinite(value)) {
            return false;
        }
        // The flag chooses between a strict and an inclusive lower bound. With minimum 0.0, a
        // value of 0 fails when the flag is true (max health) and passes when it is false (speed,
        // damage).
        if (mustBeGreaterThanMinimum ? value <= minimum : value < minimum) {
            return false;
        }
        // An NPC without this attribute returns false, and nothing is written.
        AttributeInstance instance = npc.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        // Only the base value is changed, so any modifiers already on the attribute still apply on
        // top of it.
        instance.setBaseValue(value);
        return true;
    }

    /**
     * The field of view must be finite and lie within 0 to 360 inclusive. The value is narrowed to
     * float for the search config.
     */
    private static boolean setVisionFov(BlankNpcEntity npc, double value) {
        if (npc == null || !Double.isFinite(value) || value < 0.0D || value > 360.0D) {
            return false;
        }
        // The search config returned by the accessor is written to directly; no separate save step
        // is done here.
        NpcDataAccessKt.getNpcSearchConfig(npc).setVisionFov((float) value);
        return true;
    }

    /**
     * The vision range must be finite and strictly positive, so 0, negative values and NaN all
     * return false.
     */
    private static boolean setVisionRange(BlankNpcEntity npc, double value) {
        if (npc == null || !Double.isFinite(value) || value <= 0.0D) {
            return false;
        }
        NpcDataAccessKt.getNpcSearchConfig(npc).setVisionRange((float) value);
        return true;
    }

    private static boolean setAttackRange(BlankNpcEntity npc, double value) {
        if (npc == null || !Double.isFinite(value) || value <= 0.0D) {
            return false;
        }
        // The melee range is passed to the combat config as a double without narrowing, unlike the
        // vision values.
        NpcDataAccessKt.getNpcCombatConfig(npc).setMeleeRange(value);
        return true;
    }

    /**
     * An int input cannot be NaN, so only a null NPC and values of 0 or less are rejected. For
     * example, 0 returns false and 1 is stored.
     */
    private static boolean setAttackInterval(BlankNpcEntity npc, int value) {
        if (npc == null || value <= 0) {
            return false;
        }
        NpcDataAccessKt.getNpcCombatConfig(npc).setBaseMeleeInterval(value);
        return true;
    }

    /**
     * A thin delegate that keeps the setter call sites short; it applies no extra validation or
     * defaulting.
     */
    private static double doubleInput(JsonObject node, NodeContext ctx, String pinId) {
        return MgmcNodeSupport.doubleInput(node, ctx, pinId);
    }

    /**
     * Every setter's execute ends here. The result is written before the trigger, so it is already
     * in place if the nodes that follow read this node's result port.
     */
    private static void finishSet(JsonObject node, NodeContext ctx, boolean result) {
        MgmcNodeSupport.setResult(node, ctx, result);
        MgmcNodeSupport.trigger(node, ctx);
    }
}
