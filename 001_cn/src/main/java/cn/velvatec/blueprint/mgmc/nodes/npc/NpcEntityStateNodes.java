/*
 * Registers three value-only graph nodes that expose an entity's movement and ground state,
 * whether it can see a target point, and which side a target point lies on. Registration is
 * guarded by a shared atomic flag, so repeated calls to register add nothing after the first. Each
 * node's lambda runs once for each output port that is read, switching on the port id to compute
 * only that port's value from the entity input and any other inputs.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi;
import cn.tallenia.spark_core.entity.EntityStateHelperKt;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * 实体状态与瞄准判定节点。
 * <p>
 * 将 NPC 通用能力中的移动状态、落地状态与目标左右侧方向判定包装成图引擎节点。
 */
public final class NpcEntityStateNodes {
    /**
     * 防止节点重复注册到 MGMC 核心。
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    /**
     * 实体基础属性节点分类键。
     */
    private static final String CAT_ATTRIBUTE_BASIC = "node_category.npc.attribute.basic";
    /**
     * AI 朝向节点分类键，用于瞄准和朝向判定等节点。
     */
    private static final String CAT_AI_ROTATION = "node_category.npc.ai.rotation";

    /**
     * Port ids are used both when ports are declared and as switch labels in the value lambdas, so
     * a rename must keep both sides equal; otherwise the lambda falls to its default branch and
     * yields null.
     */
    private static final String MIN_DISTANCE = "min_distance";
    private static final String MOVE_CHECK = "move_check";
    private static final String MOVE_BACK_CHECK = "move_back_check";
    private static final String FALLING = "falling";
    private static final String ABOVE_GROUND = "above_ground";
    private static final String ON_GROUND = "on_ground";
    private static final String RANGE_DEGREES = "range_degrees";
    private static final String SIDE = "side";
    private static final String LATERAL_SIDE = "lateral_side";

    private NpcEntityStateNodes() {
    }

    /**
     * 注册移动检测、瞄准判断和目标左右侧方向等状态节点。
     */
    public static void register() {
        // compareAndSet lets exactly one call flip the flag from false to true, even when calls
        // race; every later call returns before any node is registered a second time.
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerEntityState();
        registerEntityCanSee();
        registerEntityTargetSide();
    }

    /**
     * 注册实体状态查询节点，将前进、后退、下落、离地和落地判断集中到一个节点中。
     */
    private static void registerEntityState() {
        // The min_distance input defaults to 0.1 and is read only for the above_ground port; the
        // other four outputs ignore it.
        NodeHelper.setup("dbe_npc", "entity_state", "node.npc.entity_state.name")
                .category(CAT_ATTRIBUTE_BASIC).color(DbeNodeColors.NPC_ATTRIBUTE)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(MIN_DISTANCE, "node.npc.port.min_distance", NodeDefinition.PortType.FLOAT, -11141291, 0.1)
                .output(MOVE_CHECK, "node.npc.port.move_check", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(MOVE_BACK_CHECK, "node.npc.port.move_back_check", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(FALLING, "node.npc.port.falling", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(ABOVE_GROUND, "node.npc.port.above_ground", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(ON_GROUND, "node.npc.port.on_ground", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    // A missing entity makes every boolean port read false, including on_ground,
                    // so a graph cannot tell "no entity" apart from "not moving" or "not
                    // grounded".
                    if (entity == null) return false;
                    // Each case calls a separate helper, so reading all five ports evaluates the
                    // entity five times rather than taking one snapshot.
                    return switch (portId) {
                        case MOVE_CHECK -> EntityStateHelperKt.moveCheck(entity);
                        case MOVE_BACK_CHECK -> EntityStateHelperKt.moveBackCheck(entity);
                        case FALLING -> EntityStateHelperKt.isFalling(entity);
                        // The distance input is read only here and converted to a double, so
                        // changing it affects nothing else on this node.
                        case ABOVE_GROUND -> EntityStateHelperKt.isAboveGround(entity, MgmcNodeSupport.doubleInput(node, ctx, MIN_DISTANCE));
                        case ON_GROUND -> entity.onGround();
                        // An unrecognised port id returns null, not false.
                        default -> null;
                    };
                });
    }

    /**
     * 注册实体瞄准判断节点，输出目标是否在指定角度范围内可被实体注视。
     */
    private static void registerEntityCanSee() {
        // The range input defaults to 90.0 and is passed through as a double number of degrees.
        NodeHelper.setup("dbe_npc", "entity_can_see", "node.npc.entity_can_see.name")
                .category(CAT_AI_ROTATION).color(DbeNodeColors.NPC_AI)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("xyz", "node.npc.port.target_xyz", NodeDefinition.PortType.XYZ, -11141172)
                .input(RANGE_DEGREES, "node.npc.port.range_degrees", NodeDefinition.PortType.FLOAT, -11141291, 90.0)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, "xyz");
                    // The target XYZ is copied into a Vec3 component by component, and the range
                    // is forwarded together with a fixed 0.0f last argument; the result goes
                    // straight to the single result port.
                    return NpcRotationApi.canSee(entity, new Vec3(xyz.x(), xyz.y(), xyz.z()),
                            MgmcNodeSupport.doubleInput(node, ctx, RANGE_DEGREES), 0.0f);
                });
    }

    /**
     * 注册目标方向判断节点，输出目标所在侧和左右侧方向。
     */
    private static void registerEntityTargetSide() {
        NodeHelper.setup("dbe_npc", "entity_target_side", "node.npc.entity_target_side.name")
                .category(CAT_AI_ROTATION).color(DbeNodeColors.NPC_AI)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("xyz", "node.npc.port.target_xyz", NodeDefinition.PortType.XYZ, -11141172)
                .output(SIDE, "node.npc.port.side", NodeDefinition.PortType.STRING, -13312)
                .output(LATERAL_SIDE, "node.npc.port.lateral_side", NodeDefinition.PortType.STRING, -13312)
                .registerValue((node, portId, ctx) -> {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, "xyz");
                    // Both string ports read "UNKNOWN" when there is no entity. The XYZ input has
                    // already been read by this point, but it is not converted to a Vec3.
                    if (entity == null) return "UNKNOWN";
                    Vec3 target = new Vec3(xyz.x(), xyz.y(), xyz.z());
                    return switch (portId) {
                        // The port returns the enum constant's name() unchanged, so graphs compare
                        // against the constant names exactly as written.
                        case SIDE -> NpcRotationApi.targetSide(entity, target).name();
                        // The same target is passed with a fixed false flag; the constant's name
                        // is returned as text.
                        case LATERAL_SIDE -> NpcRotationApi.lateralSide(entity, target, false).name();
                        // Any other port id returns null.
                        default -> null;
                    };
                });
    }
}
