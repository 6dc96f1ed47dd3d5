/*
 * Registers five blueprint nodes that act on the player who triggered the running graph. They
 * cover a commanded jump, toggles that suppress vanilla jumping, vanilla left-click and the block
 * outline, and a switch of model and animation graph. Each is an exec node whose handler reads
 * inputs through MgmcNodeSupport and calls a player service. The handler then stores a boolean
 * result, and where defined a failure reason or disabled flag, as runtime values before firing its
 * exec output. Output ports are answered by getValue from those stored runtime values rather than
 * recomputed. register is guarded, so repeated calls define the nodes only once.
 */
package cn.velvatec.blueprint.mgmc.nodes.player;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.control.movement.NpcJumpService;
import cn.velvatec.npc.network.state_tree.S2CPerformCurrentPlayerJumpPayload;
import cn.velvatec.npc.player.PlayerBlockOutlineControl;
import cn.velvatec.npc.player.PlayerPresentationSwitchService;
import cn.velvatec.npc.player.PlayerVanillaJumpControl;
import cn.velvatec.npc.player.PlayerVanillaLeftClickControl;
import cn.tallenia.spark_core.animation.parallel_graph.jump.PlayerCommandedJumpSignals;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerControlNodes {
    /**
     * Set by the first register call; compareAndSet makes any later or concurrent call return
     * without registering again.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.action";
    private static final String DISABLED = "disabled";
    private static final String SOURCE = "source";
    private static final String ONLY_ON_GROUND = "only_on_ground";
    private static final String INTENT_HOLD_TICKS = "intent_hold_ticks";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String MODEL_ID = "model_id";
    private static final String ANIMATION_GRAPH_ID = "animation_graph_id";
    private static final String RESTORE_VANILLA = "restore_vanilla";

    private PlayerControlNodes() {}

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerCurrentPlayerJump();
        registerDisableVanillaPlayerJump();
        registerDisableVanillaPlayerLeftClick();
        registerDisablePlayerBlockOutline();
        registerSwitchModelAndAnimationGraph();
    }

    /**
     * Defines the jump node. source defaults to the state-tree jump source id, only_on_ground to
     * true and intent_hold_ticks to 6. The node exposes result and failure_reason outputs.
     */
    private static void registerCurrentPlayerJump() {
        NodeHelper.setup("dbe_npc", "current_player_jump", "node.player.current_player_jump.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_ACTION)
            .execIn()
            .input(SOURCE, "node.player.port.source", NodeDefinition.PortType.STRING, -13312,
                NpcJumpService.JumpSource.STATE_TREE.getId())
            .input(ONLY_ON_GROUND, "node.player.port.only_on_ground", NodeDefinition.PortType.BOOLEAN,
                -7208703, true)
            .input(INTENT_HOLD_TICKS, "node.player.port.intent_hold_ticks", NodeDefinition.PortType.INT,
                -13391309, 6)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING,
                -13312)
            .execOut()
            .register(new ResultNodeHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    Player player = currentPlayer(ctx);
                    String source = sourceInput(node, ctx);
                    // Clamped to at least 1, so an input of 0 or a negative value gives a one-tick
                    // hold.
                    int intentHoldTicks = Math.max(1, MgmcNodeSupport.intInput(node, ctx, INTENT_HOLD_TICKS));
                    boolean onlyOnGround = MgmcNodeSupport.booleanInput(node, ctx, ONLY_ON_GROUND);

                    // failureReason stays "" on success. The two failure codes are missing_player,
                    // when the trigger entity is not a player, and not_on_ground, when the ground
                    // check was requested and fails.
                    boolean success = false;
                    String failureReason = "";
                    if (player == null) {
                        failureReason = "missing_player";
                    } else if (onlyOnGround && !player.onGround()) {
                        failureReason = "not_on_ground";
                    } else {
                        // The commanded-jump signal is marked here in both branches, before the
                        // jump is sent to the client or performed locally.
                        PlayerCommandedJumpSignals.mark(player, intentHoldTicks);
                        // On the server the jump is performed by the owning client
                        if (player instanceof ServerPlayer serverPlayer) {
                            // The packet carries the resolved source, the clamped hold ticks and
                            // the ground flag. success is set once the packet is handed to the
                            // distributor; no client outcome is reported back to this node.
                            PacketDistributor.sendToPlayer(
                                serverPlayer,
                                new S2CPerformCurrentPlayerJumpPayload(source, intentHoldTicks, onlyOnGround)
                            );
                        } else {
                            // Without a server player the jump runs directly on this instance, and
                            // source plays no part on this path.
                            player.jumpFromGround();
                        }
                        success = true;
                        failureReason = "";
                    }

                    // Both values are stored before trigger is called, so they are in place when
                    // execution continues from the exec output.
                    MgmcNodeSupport.setResult(node, ctx, success);
                    MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, failureReason);
                    MgmcNodeSupport.trigger(node, ctx);
                }
            });
    }

    /**
     * Defines the presentation switch node, with default model and animation graph ids and
     * restore_vanilla off.
     */
    private static void registerSwitchModelAndAnimationGraph() {
        NodeHelper.setup("dbe_npc", "switch_model_and_animation_graph",
                "node.player.switch_model_and_animation_graph.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_ACTION)
            .execIn()
            .input(MODEL_ID, "node.player.port.model_id", NodeDefinition.PortType.STRING,
                -13312, "dbe:default")
            .input(ANIMATION_GRAPH_ID, "node.player.port.animation_graph_id", NodeDefinition.PortType.STRING,
                -13312, "dbe_npc:animation_graphs/default")
            .input(RESTORE_VANILLA, "node.player.port.restore_vanilla", NodeDefinition.PortType.BOOLEAN,
                -7208703, false)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING,
                -13312)
            .execOut()
            .register(new ResultNodeHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    // No player check is made here: the trigger entity, or null, goes straight to
                    // the service. The fourth argument is always null from this node, and success
                    // and failure_reason are copied from the returned Result.
                    PlayerPresentationSwitchService.Result result = PlayerPresentationSwitchService.switchPresentation(
                        currentPlayer(ctx),
                        MgmcNodeSupport.stringInput(node, ctx, MODEL_ID),
                        MgmcNodeSupport.stringInput(node, ctx, ANIMATION_GRAPH_ID),
                        null,
                        MgmcNodeSupport.booleanInput(node, ctx, RESTORE_VANILLA)
                    );
                    MgmcNodeSupport.setResult(node, ctx, result.getSuccess());
                    MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.getFailureReason());
                    MgmcNodeSupport.trigger(node, ctx);
                }
            });
    }

    /**
     * Defines a toggle whose disabled input defaults to true and is passed straight to
     * PlayerVanillaJumpControl.setSuppressed, so an unwired node requests suppression.
     */
    private static void registerDisableVanillaPlayerJump() {
        NodeHelper.setup("dbe_npc", "disable_vanilla_player_jump", "node.player.disable_vanilla_player_jump.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_ACTION)
            .execIn()
            .input(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .output(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(new ResultNodeHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    boolean disabled = MgmcNodeSupport.booleanInput(node, ctx, DISABLED);
                    boolean result = PlayerVanillaJumpControl.setSuppressed(currentPlayer(ctx), disabled);
                    MgmcNodeSupport.setResult(node, ctx, result);
                    // The disabled output is true only when the call succeeded and disabling was
                    // requested. For example, result false with disabled true still reports false.
                    MgmcNodeSupport.setRuntime(node, ctx, DISABLED, result && disabled);
                    MgmcNodeSupport.trigger(node, ctx);
                }

                // The disabled port reads the stored flag, defaulting to false before the node has
                // run. Every other port falls through to ResultNodeHandler.
                @Override
                public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                    if (DISABLED.equals(portId)) {
                        return MgmcNodeSupport.getRuntime(node, ctx, DISABLED, false);
                    }
                    return super.getValue(node, portId, ctx);
                }
            });
    }

    /**
     * Same shape as the jump toggle, applied to vanilla left-click through
     * PlayerVanillaLeftClickControl.
     */
    private static void registerDisableVanillaPlayerLeftClick() {
        NodeHelper.setup("dbe_npc", "disable_vanilla_player_left_click", "node.player.disable_vanilla_player_left_click.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_ACTION)
            .execIn()
            .input(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .output(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(new ResultNodeHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    boolean disabled = MgmcNodeSupport.booleanInput(node, ctx, DISABLED);
                    boolean result = PlayerVanillaLeftClickControl.setSuppressed(currentPlayer(ctx), disabled);
                    MgmcNodeSupport.setResult(node, ctx, result);
                    // As with the jump toggle, disabled is reported only when suppression both was
                    // requested and succeeded.
                    MgmcNodeSupport.setRuntime(node, ctx, DISABLED, result && disabled);
                    MgmcNodeSupport.trigger(node, ctx);
                }

                @Override
                public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                    if (DISABLED.equals(portId)) {
                        return MgmcNodeSupport.getRuntime(node, ctx, DISABLED, false);
                    }
                    return super.getValue(node, portId, ctx);
                }
            });
    }

    /**
     * Same shape again, applied to the block outline through PlayerBlockOutlineControl.
     */
    private static void registerDisablePlayerBlockOutline() {
        NodeHelper.setup("dbe_npc", "disable_player_block_outline", "node.player.disable_player_block_outline.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_ACTION)
            .execIn()
            .input(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703, true)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .output(DISABLED, "node.player.port.disabled", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(new ResultNodeHandler() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    boolean disabled = MgmcNodeSupport.booleanInput(node, ctx, DISABLED);
                    boolean result = PlayerBlockOutlineControl.setSuppressed(currentPlayer(ctx), disabled);
                    MgmcNodeSupport.setResult(node, ctx, result);
                    // Reporting disabled needs both a successful call and a true input.
                    MgmcNodeSupport.setRuntime(node, ctx, DISABLED, result && disabled);
                    MgmcNodeSupport.trigger(node, ctx);
                }

                @Override
                public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                    if (DISABLED.equals(portId)) {
                        return MgmcNodeSupport.getRuntime(node, ctx, DISABLED, false);
                    }
                    return super.getValue(node, portId, ctx);
                }
            });
    }

    /**
     * Returns null when the graph was triggered by a non-player entity or by none. The jump node
     * turns that into missing_player; the other nodes pass it to their services.
     */
    private static Player currentPlayer(NodeContext ctx) {
        return ctx.triggerEntity instanceof Player player ? player : null;
    }

    /**
     * A null or blank source falls back to the state-tree jump source id; other values are
     * trimmed, so " npc " becomes "npc".
     */
    private static String sourceInput(JsonObject node, NodeContext ctx) {
        String source = MgmcNodeSupport.stringInput(node, ctx, SOURCE);
        return source == null || source.isBlank() ? NpcJumpService.JumpSource.STATE_TREE.getId() : source.trim();
    }

    /**
     * Shared output lookup. failure_reason reads the stored reason, defaulting to "", and every
     * other port, including result, returns the stored result.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            if (FAILURE_REASON.equals(portId)) {
                return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
            }
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
