/*
 * Registers six visual-script nodes that steer where an NPC faces: a one-off turn to a yaw angle,
 * a one-off turn toward an entity, starting a continuous look at an entity, a position or a block,
 * and stopping the continuous look. Each handler reads its pins through MgmcNodeSupport, resolves
 * the NPC and any target, and passes them with an owner string to RotationNodeBridge. The accepted
 * flag of the returned submission is stored as the node's result, and then the exec output fires.
 * ResultNodeHandler returns that stored flag whenever the result pin is read. The nodes exist only
 * after register() has run, and later calls do nothing.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.nodes.npc.rotation.RotationNodeBridge;
import cn.velvatec.blueprint.mgmc.nodes.npc.rotation.RotationNodeSubmission;
import cn.velvatec.npc.ai.targeting.NpcTargetService;
import cn.velvatec.npc.entity.BlankNpcEntity;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Public DBE/MGMC rotation nodes.
 */
public final class NpcRotationNodes {
    /**
     * Set once by register(), so repeated or concurrent calls register each node id only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.ai.rotation";
    private static final String YAW = "yaw";
    private static final String DURATION_TICKS = "duration_ticks";
    private static final String BLOCK_XYZ = "block_xyz";

    private NpcRotationNodes() {
    }

    /**
     * Register DBE rotation nodes into MGMC.
     */
    public static void register() {
        // compareAndSet lets exactly one caller move false to true; every other caller returns
        // here without registering anything.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerLookAtAngle();
        registerLookAtTarget();
        registerStartContinuousLookAtTarget();
        registerStartContinuousLookAtPosition();
        registerStartContinuousLookAtBlock();
        registerStopContinuousLook();
    }

    private static void registerLookAtAngle() {
        // The pin ids declared here must match the ids read in execute. YAW and DURATION_TICKS are
        // shared constants so the two places cannot drift apart. Yaw defaults to 0.0 and the
        // duration to 0.
        NodeHelper.setup("dbe_npc", "look_at_angle", "node.npc.look_at_angle.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(YAW, "node.npc.port.yaw", NodeDefinition.PortType.FLOAT, -11141291, 0d)
                .input(DURATION_TICKS, "node.npc.port.duration_ticks", NodeDefinition.PortType.INT, -13391309, 0)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // Math.max turns a negative duration into zero (for example -5 becomes 0). The yaw
                // is passed on unchanged, and the bridge decides what a zero duration means.
                var submission = RotationNodeBridge.lookAtAngle(npcInput(node, ctx), owner(node, "look_at_angle"),
                        MgmcNodeSupport.floatInput(node, ctx, YAW), Math.max(0, MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS)));
                finish(node, ctx, submission);
            }
        });
    }

    private static void registerLookAtTarget() {
        NodeHelper.setup("dbe_npc", "look_at_target", "node.npc.look_at_target.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("target", "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(DURATION_TICKS, "node.npc.port.duration_ticks", NodeDefinition.PortType.INT, -13391309, 0)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // The NPC is read first because targetInput needs it to fall back to the NPC's
                // current target.
                BlankNpcEntity npc = npcInput(node, ctx);
                var submission = RotationNodeBridge.lookAtTarget(npc, owner(node, "look_at_target"),
                        targetInput(node, ctx, npc), Math.max(0, MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS)));
                finish(node, ctx, submission);
            }
        });
    }

    private static void registerStartContinuousLookAtTarget() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_target", "node.npc.start_continuous_look_target.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("target", "node.npc.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                BlankNpcEntity npc = npcInput(node, ctx);
                // Unlike the one-off look nodes, this node has no duration pin.
                var submission = RotationNodeBridge.startContinuousLookAtTarget(npc,
                        owner(node, "start_continuous_look_target"), targetInput(node, ctx, npc));
                finish(node, ctx, submission);
            }
        });
    }

    private static void registerStartContinuousLookAtPosition() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_position", "node.npc.start_continuous_look_position.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input("xyz", "node.npc.port.target_xyz", NodeDefinition.PortType.XYZ, -11141172)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // If the pin gives no XYZ, vec3Input yields null and that null goes to the bridge
                // as is.
                var submission = RotationNodeBridge.startContinuousLookAtPosition(npcInput(node, ctx),
                        owner(node, "start_continuous_look_position"), vec3Input(node, ctx, "xyz"));
                finish(node, ctx, submission);
            }
        });
    }

    private static void registerStartContinuousLookAtBlock() {
        NodeHelper.setup("dbe_npc", "start_continuous_look_block", "node.npc.start_continuous_look_block.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(BLOCK_XYZ, "node.npc.port.block_xyz", NodeDefinition.PortType.XYZ, -11141172)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // blockPosInput floors each coordinate, so (1.7, 64.2, -0.5) becomes block (1, 64,
                // -1).
                var submission = RotationNodeBridge.startContinuousLookAtBlock(npcInput(node, ctx),
                        owner(node, "start_continuous_look_block"), blockPosInput(node, ctx, BLOCK_XYZ));
                finish(node, ctx, submission);
            }
        });
    }

    private static void registerStopContinuousLook() {
        NodeHelper.setup("dbe_npc", "stop_continuous_look", "node.npc.stop_continuous_look.name")
                .category(CATEGORY).color(DbeNodeColors.NPC_AI).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut().register(new ResultNodeHandler() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // The owner is built the same way as in the start nodes. A stop node with id "n7"
                // passes "mgmc:n7", and one without an id passes "stop_continuous_look".
                var submission = RotationNodeBridge.stopContinuousLook(npcInput(node, ctx),
                        owner(node, "stop_continuous_look"));
                finish(node, ctx, submission);
            }
        });
    }

    /**
     * Any entity that is not a BlankNpcEntity, or no entity at all, yields null. The bridge then
     * receives null instead of an entity of the wrong type.
     */
    private static BlankNpcEntity npcInput(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        return entity instanceof BlankNpcEntity npc ? npc : null;
    }

    /**
     * A connected living entity takes priority. A non-living or missing input falls back to the
     * NPC's current target from NpcTargetService, or to null when there is no NPC.
     */
    private static LivingEntity targetInput(JsonObject node, NodeContext ctx, BlankNpcEntity npc) {
        Entity input = MgmcNodeSupport.entityInput(node, ctx, "target", null);
        if (input instanceof LivingEntity living) {
            return living;
        }
        return npc == null ? null : NpcTargetService.INSTANCE.getCurrentTarget(npc);
    }

    private static Vec3 vec3Input(JsonObject node, NodeContext ctx, String pinId) {
        XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, pinId);
        // Keeps the fractional coordinates so the look aims at an exact point rather than a block.
        return xyz == null ? null : new Vec3(xyz.x(), xyz.y(), xyz.z());
    }

    private static BlockPos blockPosInput(JsonObject node, NodeContext ctx, String pinId) {
        XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, pinId);
        // BlockPos.containing floors rather than rounds, so -0.5 maps to -1, not 0.
        return xyz == null ? null : BlockPos.containing(xyz.x(), xyz.y(), xyz.z());
    }

    private static String owner(JsonObject node, String fallback) {
        // Prefixes a non-blank node id with "mgmc:" (id "a1" gives "mgmc:a1"). A missing or blank
        // id falls back to the given node name, so all such nodes of one type share an owner.
        return node.has("id") && !node.get("id").getAsString().isBlank() ? "mgmc:" + node.get("id").getAsString() : fallback;
    }

    private static void finish(JsonObject node, NodeContext ctx, RotationNodeSubmission submission) {
        // The result is stored before the trigger fires, so nodes run from the exec output already
        // see this node's accepted flag.
        MgmcNodeSupport.setResult(node, ctx, submission.getAccepted());
        MgmcNodeSupport.trigger(node, ctx);
    }

    /**
     * Base class for all six handlers. getValue ignores portId and returns the stored result for
     * every output port; "result" is the only data output these nodes declare.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
