/*
 * Registers three client-side blueprint nodes that act on the player who triggered the graph: lock
 * the nearest living target within a radius, unlock the target, and toggle shoulder view. register
 * is guarded by an atomic flag, so repeated calls register the nodes only once. Each execute
 * computes its outcome, stores the outputs in the node's runtime state through MgmcNodeSupport,
 * and then fires the exec output. The shared ResultNodeHandler.getValue reads those stored values
 * back when downstream nodes pull the output ports. It supplies defaults of null, -1 and an empty
 * string for the lock outputs.
 */
package cn.velvatec.blueprint.mgmc.nodes.camera;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.camera.CameraControlService;
import cn.velvatec.npc.camera.PlayerTargetLockControl;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PlayerCameraNodes {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.camera";

    private static final String RADIUS = "radius";
    private static final String TARGET_ENTITY = "target_entity";
    private static final String TARGET_ID = "target_id";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String ENABLED = "enabled";

    private PlayerCameraNodes() {
    }

    public static void register() {
        // compareAndSet lets only the first caller register, even with concurrent calls; every
        // later call returns at once.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerLockNearestLivingTarget();
        registerUnlockTarget();
        registerSwitchShoulderView();
    }

    private static void registerLockNearestLivingTarget() {
        // The radius input defaults to 16.0 and the lock node publishes four data outputs besides
        // the exec pins.
        NodeHelper.setup("dbe_npc", "lock_nearest_living_target", "node.player.lock_nearest_living_target.name")
                .category(CATEGORY)
                .color(DbeNodeColors.CLIENT)
                .execIn()
                .input(RADIUS, "node.player.port.radius", NodeDefinition.PortType.FLOAT, -11141291, 16.0f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(TARGET_ENTITY, "node.player.port.target_entity", NodeDefinition.PortType.ENTITY, -11141121)
                .output(TARGET_ID, "node.player.port.target_id", NodeDefinition.PortType.INT, -13391309)
                .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING, -13312)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // player is null when the trigger entity is missing or not a player, and
                        // is passed on as is.
                        Player player = currentPlayer(ctx);
                        // The radius is floored at 1.0, so an input of 0 or -5 becomes 1.0 while
                        // 24 stays 24.
                        double radius = Math.max(1.0, MgmcNodeSupport.doubleInput(node, ctx, RADIUS));
                        PlayerTargetLockControl.LockResult lock = PlayerTargetLockControl.lockNearest(player, radius);
                        LivingEntity target = lock.getTarget();
                        // All outputs are stored before trigger so nodes run from the exec output
                        // read this execution's values; target_id is -1 when there is no target.
                        MgmcNodeSupport.setResult(node, ctx, lock.getSuccess());
                        MgmcNodeSupport.setRuntime(node, ctx, TARGET_ENTITY, target);
                        MgmcNodeSupport.setRuntime(node, ctx, TARGET_ID, target != null ? target.getId() : -1);
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, lock.getFailureReason());
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerUnlockTarget() {
        NodeHelper.setup("dbe_npc", "unlock_target", "node.player.unlock_target.name")
                .category(CATEGORY)
                .color(DbeNodeColors.CLIENT)
                .execIn()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The unlock outcome is the node's only output, read back through
                        // getResult.
                        boolean result = PlayerTargetLockControl.unlock(currentPlayer(ctx));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerSwitchShoulderView() {
        NodeHelper.setup("dbe_npc", "switch_shoulder_view", "node.player.switch_shoulder_view.name")
                .category(CATEGORY)
                .color(DbeNodeColors.CLIENT)
                .execIn()
                .input(ENABLED, "node.player.port.enabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The enabled input defaults to true, so an unconnected node turns
                        // shoulder view on.
                        boolean result = CameraControlService.setShoulderView(currentPlayer(ctx), MgmcNodeSupport.booleanInput(node, ctx, ENABLED));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static Player currentPlayer(NodeContext ctx) {
        Entity entity = ctx.triggerEntity;
        return entity instanceof Player player ? player : null;
    }

    /**
     * Ports other than the three lock outputs fall through to the stored result, which covers the
     * "result" port of all three nodes.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            if (TARGET_ENTITY.equals(portId)) {
                return MgmcNodeSupport.getRuntime(node, ctx, TARGET_ENTITY, null);
            }
            if (TARGET_ID.equals(portId)) {
                // The -1 default matches the value stored when no target was found, so "not run
                // yet" and "no target" read the same.
                return MgmcNodeSupport.getRuntime(node, ctx, TARGET_ID, -1);
            }
            if (FAILURE_REASON.equals(portId)) {
                return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
            }
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
