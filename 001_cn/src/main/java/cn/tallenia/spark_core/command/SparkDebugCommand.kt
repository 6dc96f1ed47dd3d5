/*
 * Registers the client-side /sparkdebug command tree, whose branches switch the animation debug
 * tools on and off and tune them from chat. Each private builder returns one Brigadier literal
 * node, and register hangs them all under the root. Most executes lambdas set or flip state held
 * in shared singletons (DebugBridge, DebugGizmoSystem, GhostPoseRenderer, the IK visualizers and
 * the SparkVisualEffects entries), then report through the command source, returning 1 on success
 * and 0 on failure. The step-target branch is the one that reaches into an entity. It needs a
 * target entity picked first through the target branch, and then writes or reads parameters on
 * that entity's animation graph.
 */
package cn.tallenia.spark_core.command

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.GhostPoseRenderer
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.registry.common.SparkVisualEffects
import cn.tallenia.spark_core.visual_effect.ik.IkSolveVisualizer
import cn.tallenia.spark_core.visual_effect.ik.IkTraceVisualizer
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import net.minecraft.client.Minecraft
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Loaded only on the client distribution. The Minecraft.getInstance() call used by steptarget look
 * exists only there, so this object must be registered from client-side command registration.
 */
@OnlyIn(Dist.CLIENT)
object SparkDebugCommand {

    /**
     * Attaches every debug branch under one root literal, so each subcommand is typed as
     * /sparkdebug <branch> .... Order of the then calls only affects how children are listed.
     * Brigadier dispatches by matching the typed word against each child, not by position.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("sparkdebug")
                .then(targetCommand())
                .then(overlayCommand())
                .then(panelCommand())
                .then(ghostCommand())
                .then(gizmoCommand())
                .then(ikTraceCommand())
                .then(ikSolveCommand())
                .then(warpTargetCommand())
                .then(rootMotionCommand())
                .then(stepTargetCommand())
                .then(boneCommand())
        )
    }

    /**
     * Builds /sparkdebug steptarget with set, look, clear and status. The first three go through
     * applyStepTargetRequest and write graph parameters on the current debug target. status reads
     * the resulting graph state back. Without a target picked by /sparkdebug target, all four
     * fail.
     */
    private fun stepTargetCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("steptarget")
            .then(
                Commands.literal("set")
                    .then(
                        Commands.argument("x", DoubleArgumentType.doubleArg())
                            .then(
                                Commands.argument("y", DoubleArgumentType.doubleArg())
                                    .then(
                                        Commands.argument("z", DoubleArgumentType.doubleArg())
                                            .executes { ctx ->
                                                val x = DoubleArgumentType.getDouble(ctx, "x")
                                                val y = DoubleArgumentType.getDouble(ctx, "y")
                                                val z = DoubleArgumentType.getDouble(ctx, "z")
                                                // Explicit coordinates always turn alignment on. For
                                                // example, /sparkdebug steptarget set 1 64 -3.5
                                                // writes position (1.0, 64.0, -3.5) and enabled=true
                                                // in one request.
                                                val ok = applyStepTargetRequest(
                                                    targetPos = Vec3(x, y, z),
                                                    enabled = true
                                                )
                                                // applyStepTargetRequest folds every missing piece
                                                // (no target, not animatable, no graph controller)
                                                // into false. This one failure text therefore covers
                                                // all three causes, unlike status, which reports
                                                // them separately.
                                                if (ok) {
                                                    ctx.source.sendSuccess(
                                                        { Component.literal(String.format("§aStepTarget set: enabled=true target=(%.3f, %.3f, %.3f)", x, y, z)) },
                                                        false
                                                    )
                                                    1
                                                } else {
                                                    ctx.source.sendFailure(Component.literal("§cStepTarget set failed: missing target entity/graph"))
                                                    0
                                                }
                                            }
                                    )
                            )
                    )
            )
            .then(
                Commands.literal("look")
                    .executes { ctx ->
                        val hit = Minecraft.getInstance().hitResult
                        // Uses the client's current crosshair hit result. A null result, or one
                        // without a location, gives a null position and an early failure, before
                        // any graph parameter is touched.
                        val pos = hit?.location
                        if (pos == null) {
                            ctx.source.sendFailure(Component.literal("§cStepTarget look failed: no hit result"))
                            return@executes 0
                        }
                        // Same request as set, but the target point is wherever the player is
                        // looking when the command runs. The point is copied into the graph once;
                        // it is not re-aimed on later ticks.
                        val ok = applyStepTargetRequest(
                            targetPos = pos,
                            enabled = true
                        )
                        if (ok) {
                            ctx.source.sendSuccess(
                                { Component.literal(String.format("§aStepTarget look: enabled=true target=(%.3f, %.3f, %.3f)", pos.x, pos.y, pos.z)) },
                                false
                            )
                            1
                        } else {
                            ctx.source.sendFailure(Component.literal("§cStepTarget look failed: missing target entity/graph"))
                            0
                        }
                    }
            )
            .then(
                Commands.literal("clear")
                    .executes { ctx ->
                        val ok = applyStepTargetRequest(
                            targetPos = null,
                            enabled = false
                        )
                        // Clear passes a null position, so only the enable flag is written. The
                        // last target position stays stored in the graph and reappears in status
                        // output.
                        if (ok) {
                            ctx.source.sendSuccess(
                                { Component.literal("§aStepTarget cleared: enabled=false") },
                                false
                            )
                            1
                        } else {
                            ctx.source.sendFailure(Component.literal("§cStepTarget clear failed: missing target entity/graph"))
                            0
                        }
                    }
            )
            .then(
                Commands.literal("status")
                    .executes { ctx ->
                        val entity = DebugBridge.getTargetEntity()
                            ?: run {
                                // Each missing link gets its own translated error: no target
                                // entity, an entity that isn't IEntityAnimatable, or no graph
                                // instance on its controller. This makes status the way to learn
                                // why set, look or clear failed.
                                ctx.source.sendFailure(Component.translatable("command.spark_core.debug.error.no_target"))
                                return@executes 0
                            }
                        val animatable = entity as? IEntityAnimatable<*> ?: run {
                            ctx.source.sendFailure(Component.translatable("command.spark_core.debug.error.unsupported_target"))
                            return@executes 0
                        }
                        // Status reads from graphInstance, while applyStepTargetRequest writes
                        // through graphAnimController. Both must be present for a set followed by
                        // status to show the new values.
                        val graph = animatable.animController.graphInstance ?: run {
                            ctx.source.sendFailure(Component.translatable("command.spark_core.debug.error.parallel_graph_disabled"))
                            return@executes 0
                        }
                        // All ten values are read once, before the message is built. Any parameter
                        // the graph does not return a value for is printed as the word null by the
                        // string template.
                        val enabled = graph.getParameter("step_target_align_enabled")
                        val target = graph.getParameter("step_target_position")
                        val active = graph.getParameter("step_target_active")
                        val reason = graph.getParameter("step_target_gate_reason")
                        val remaining = graph.getParameter("step_target_remaining_distance")
                        val nextStep = graph.getParameter("step_target_next_step_distance")
                        val frontInWindow = graph.getParameter("step_target_front_foot_in_window")
                        val frontIsLeft = graph.getParameter("step_target_front_is_left")
                        val mode = graph.getParameter("step_target_stride_scale_mode")
                        val scale = graph.getParameter("step_target_manual_stride_scale")
                        // One long line holds every gate value. A step target that is enabled but
                        // not active can be traced through reason, remaining, nextStep and the
                        // front-foot fields together.
                        ctx.source.sendSuccess(
                            {
                                Component.literal(
                                    "§aStepTarget status: enabled=$enabled target=$target active=$active reason=$reason remaining=$remaining nextStep=$nextStep mode=$mode scale=$scale frontInWindow=$frontInWindow frontIsLeft=$frontIsLeft"
                                )
                            },
                            false
                        )
                        1
                    }
            )
    }

    /**
     * Writes a step-target request to the current debug target's graph controller. It returns
     * false, writing nothing, when there is no target, the target isn't IEntityAnimatable, or it
     * has no graphAnimController. It returns true once the parameters are set.
     */
    private fun applyStepTargetRequest(targetPos: Vec3?, enabled: Boolean): Boolean {
        // The target comes from DebugBridge and is chosen with /sparkdebug target <entityId>.
        // Without that step every request stops here.
        val targetEntity = DebugBridge.getTargetEntity() ?: return false
        val animatable = targetEntity as? IEntityAnimatable<*> ?: return false
        val controller = animatable.animController.graphAnimController ?: return false
        // A null position leaves the stored position as it was. Only set and look pass a position;
        // clear relies on this to change just the flag.
        if (targetPos != null) {
            controller.setGraphParameter("step_target_position", targetPos)
        }
        // Written after the position, so an enabling request stores its point in the same call as
        // the flag. enabled is written on every path that reaches here, including clear.
        controller.setGraphParameter("step_target_align_enabled", enabled)
        return true
    }

    /**
     * Chooses which entity the step-target and other DebugBridge-driven tools inspect. reset
     * passes null to clear the choice. A number is handed to DebugBridge, which returns whether an
     * entity was set.
     */
    private fun targetCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("target")
            .then(
                Commands.literal("reset")
                    .executes { ctx ->
                        DebugBridge.setTargetEntity(null)
                        ctx.source.sendSuccess({ Component.translatable("command.spark_core.debug.target.reset") }, false)
                        1
                    }
            )
            .then(
                Commands.argument("entityId", IntegerArgumentType.integer(0))
                    .executes { ctx ->
                        val entityId = IntegerArgumentType.getInteger(ctx, "entityId")
                        // The argument accepts only non-negative integers, so a negative id is
                        // rejected by Brigadier before this runs. A false result here means
                        // DebugBridge could not use the id, and the command returns 0.
                        val success = DebugBridge.setTargetEntity(entityId)
                        if (success) {
                            ctx.source.sendSuccess(
                                { Component.translatable("command.spark_core.debug.target.set", entityId) },
                                false
                            )
                            1
                        } else {
                            ctx.source.sendFailure(Component.translatable("command.spark_core.debug.target.set_failed"))
                            0
                        }
                    }
            )
    }

    /**
     * Controls the debug overlay's visibility held in DebugBridge.overlayVisible. show and hide
     * assign it directly. toggle defers to DebugBridge and then reads the property back to report
     * the outcome.
     */
    private fun overlayCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("overlay")
            .then(
                Commands.literal("show")
                    .executes { ctx ->
                        DebugBridge.overlayVisible = true
                        ctx.source.sendSuccess({ Component.translatable("command.spark_core.debug.overlay.shown") }, false)
                        1
                    }
            )
            .then(
                Commands.literal("hide")
                    .executes { ctx ->
                        DebugBridge.overlayVisible = false
                        ctx.source.sendSuccess({ Component.translatable("command.spark_core.debug.overlay.hidden") }, false)
                        1
                    }
            )
            .then(
                Commands.literal("toggle")
                    .executes { ctx ->
                        DebugBridge.toggleOverlay()
                        // The state is read after toggleOverlay returns, so the message names the
                        // new visibility. The chosen word is passed as an argument to the
                        // translation key.
                        val state = if (DebugBridge.overlayVisible) "显示" else "隐藏"
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.overlay.state", state) },
                            false
                        )
                        1
                    }
            )
    }

    /**
     * Shows, hides or toggles one named overlay panel. The panel name comes before the action, as
     * in /sparkdebug panel perf show.
     */
    private fun panelCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("panel")
            .then(
                Commands.argument("panelName", StringArgumentType.word())
                    .suggests { _, builder ->
                        listOf("weights", "state", "perf", "ikpause").forEach { builder.suggest(it) }
                        // Suggestions only help tab completion. Any single word is accepted, and
                        // names DebugBridge does not know come back as false and are reported with
                        // the unknown-panel message.
                        builder.buildFuture()
                    }
                    .then(
                        Commands.literal("show")
                            .executes { ctx ->
                                val panelName = StringArgumentType.getString(ctx, "panelName")
                                // All three actions use the same boolean result. A false result
                                // always reports the name as unknown, whatever DebugBridge's
                                // reason was.
                                val success = DebugBridge.setPanelVisible(panelName, true)
                                if (success) {
                                    ctx.source.sendSuccess(
                                        { Component.translatable("command.spark_core.debug.panel.shown", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    ctx.source.sendFailure(
                                        Component.translatable("command.spark_core.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
                    .then(
                        Commands.literal("hide")
                            .executes { ctx ->
                                val panelName = StringArgumentType.getString(ctx, "panelName")
                                val success = DebugBridge.setPanelVisible(panelName, false)
                                if (success) {
                                    ctx.source.sendSuccess(
                                        { Component.translatable("command.spark_core.debug.panel.hidden", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    ctx.source.sendFailure(
                                        Component.translatable("command.spark_core.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
                    .then(
                        Commands.literal("toggle")
                            .executes { ctx ->
                                val panelName = StringArgumentType.getString(ctx, "panelName")
                                val success = DebugBridge.togglePanel(panelName)
                                if (success) {
                                    ctx.source.sendSuccess(
                                        { Component.translatable("command.spark_core.debug.panel.toggled", panelName) },
                                        false
                                    )
                                    1
                                } else {
                                    ctx.source.sendFailure(
                                        Component.translatable("command.spark_core.debug.panel.unknown", panelName)
                                    )
                                    0
                                }
                            }
                    )
            )
    }

    /**
     * Manages ghost poses drawn by GhostPoseRenderer. clear removes all ghosts. Any other input is
     * read as a space-separated list of node ids to add.
     */
    private fun ghostCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("ghost")
            .then(
                Commands.literal("clear")
                    .executes { ctx ->
                        GhostPoseRenderer.clearAllGhosts()
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.ghost.clear") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.argument("nodeIds", StringArgumentType.greedyString())
                    .executes { ctx ->
                        val nodeIdsStr = StringArgumentType.getString(ctx, "nodeIds")
                        // greedyString captures the rest of the line, so several ids fit in one
                        // command. Splitting on single spaces leaves empty pieces for repeated
                        // spaces, and the filter drops them; for example "a  b" gives ["a", "",
                        // "b"], then ["a", "b"].
                        val nodeIds = nodeIdsStr.split(" ").filter { it.isNotBlank() }
                        // Input made only of spaces leaves the list empty after filtering, and
                        // nothing is added. Brigadier prefers a matching literal, so input whose
                        // first word is clear runs the clear branch instead of this one.
                        if (nodeIds.isEmpty()) {
                            ctx.source.sendFailure(
                                Component.translatable("command.spark_core.debug.ghost.require_node")
                            )
                            0
                        } else {
                            // Each id is passed on one at a time in typed order, and a repeated id
                            // is passed again. The reply lists the ids joined with commas.
                            nodeIds.forEach { GhostPoseRenderer.addGhost(it) }
                            ctx.source.sendSuccess(
                                { Component.translatable("command.spark_core.debug.ghost.added", nodeIds.joinToString(", ")) },
                                false
                            )
                            1
                        }
                    }
            )
    }

    /**
     * Switches DebugGizmoSystem as a whole. show calls enable(true), hide calls disable() and
     * toggle calls toggle(). After toggle, the enabled property is read to report the result.
     */
    private fun gizmoCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("gizmo")
            .then(
                Commands.literal("show")
                    .executes { ctx ->
                        DebugGizmoSystem.enable(true)
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.gizmo.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("hide")
                    .executes { ctx ->
                        DebugGizmoSystem.disable()
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.gizmo.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("toggle")
                    .executes { ctx ->
                        DebugGizmoSystem.toggle()
                        // The state word is read after toggle() so it matches the system's new
                        // enabled value, and is then inserted into the translated state message.
                        val state = if (DebugGizmoSystem.enabled) "启用" else "禁用"
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.gizmo.state", state) },
                            false
                        )
                        1
                    }
            )
    }

    /**
     * IK trace gizmos are a layer drawn by DebugGizmoSystem. The visualize sub-branch instead
     * drives IkTraceVisualizer, a separate switch that does not depend on the gizmo system.
     */
    private fun ikTraceCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("iktrace")
            .then(
                Commands.literal("show")
                    .executes { ctx ->
                        if (!DebugGizmoSystem.enabled) {
                            // The layer only shows while the gizmo system is on. Show therefore
                            // first enables the system, then makes gizmos in general visible, and
                            // only then turns on the trace layer.
                            DebugGizmoSystem.enable(true)
                        }
                        DebugGizmoSystem.setGizmosVisible(true)
                        DebugGizmoSystem.setIkTraceGizmosVisible(true)
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.ik_trace.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("hide")
                    .executes { ctx ->
                        DebugGizmoSystem.setIkTraceGizmosVisible(false)
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.ik_trace.hidden") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("toggle")
                    .executes { ctx ->
                        if (!DebugGizmoSystem.enabled) {
                            // Like show, this enables the system and general visibility before
                            // flipping the layer. A toggle that turns the trace off still leaves
                            // the system enabled and gizmos visible.
                            DebugGizmoSystem.enable(true)
                        }
                        DebugGizmoSystem.setGizmosVisible(true)
                        DebugGizmoSystem.toggleIkTraceGizmos()
                        // Reads the layer's visibility after the flip, so the message reports the
                        // new state.
                        val state = if (DebugGizmoSystem.ikTraceGizmosVisible) "显示" else "隐藏"
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.ik_trace.state", state) },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("reset")
                    .executes { ctx ->
                        DebugGizmoSystem.resetIkTraceSettings()
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.ik_trace.reset") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("visualize")
                    .then(
                        Commands.literal("show")
                            .executes { ctx ->
                                IkTraceVisualizer.enable()
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_ray.enabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("hide")
                            .executes { ctx ->
                                IkTraceVisualizer.disable()
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_ray.disabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("toggle")
                            .executes { ctx ->
                                val nowEnabled = IkTraceVisualizer.toggle()
                                val state = if (nowEnabled) "启用" else "禁用"
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_ray.state", state) },
                                    false
                                )
                                1
                            }
                    )
            )
    }

    /**
     * Controls IkSolveVisualizer. show, hide and toggle switch it, clear calls its clear(), and
     * status prints whatever text status() returns.
     */
    private fun ikSolveCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("iksolve")
            .then(
                Commands.literal("visualize")
                    .then(
                        Commands.literal("show")
                            .executes { ctx ->
                                IkSolveVisualizer.enable()
                                // Unlike hide and toggle, the show reply is a fixed literal rather
                                // than a translation key. It does not change with the client's
                                // language setting.
                                ctx.source.sendSuccess(
                                    { Component.literal("§aIK solve 可视化已启用（绿=原始FK，蓝=FABRIK，青=pole后，白=target，橙=pole）") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("hide")
                            .executes { ctx ->
                                IkSolveVisualizer.disable()
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_solve.disabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("toggle")
                            .executes { ctx ->
                                val nowEnabled = IkSolveVisualizer.toggle()
                                val state = if (nowEnabled) "启用" else "禁用"
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_solve.state", state) },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("clear")
                            .executes { ctx ->
                                IkSolveVisualizer.clear()
                                ctx.source.sendSuccess(
                                    { Component.translatable("command.spark_core.debug.ik_solve.cleared") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("status")
                            .executes { ctx ->
                                ctx.source.sendSuccess({ Component.literal("§aIK solve visualizer: ${IkSolveVisualizer.status()}") }, false)
                                1
                            }
                    )
            )
    }

    /**
     * Switches the warp target debug effect on SparkVisualEffects.WARP_TARGET and sets its name
     * filter. A null nameFilter means every target. Both name and all also turn the effect on, so
     * one command both filters and shows.
     */
    private fun warpTargetCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("warp")
            .then(
                Commands.literal("show")
                    .executes { ctx ->
                        SparkVisualEffects.WARP_TARGET.isEnabled = true
                        // The filter is only read here, not changed. show keeps any filter set
                        // earlier, and the reply says whether all targets or only the filtered one
                        // are included.
                        val filter = SparkVisualEffects.WARP_TARGET.nameFilter
                        ctx.source.sendSuccess(
                            {
                                Component.literal(
                                    if (filter == null) "§aWarp target debug 已启用（显示全部 targets）"
                                    else "§aWarp target debug 已启用（filter=$filter）"
                                )
                            },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("hide")
                    .executes { ctx ->
                        SparkVisualEffects.WARP_TARGET.isEnabled = false
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.warp.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("toggle")
                    .executes { ctx ->
                        SparkVisualEffects.WARP_TARGET.isEnabled = !SparkVisualEffects.WARP_TARGET.isEnabled
                        val state = if (SparkVisualEffects.WARP_TARGET.isEnabled) "启用" else "禁用"
                        ctx.source.sendSuccess({ Component.literal("§aWarp target debug: $state") }, false)
                        1
                    }
            )
            .then(
                Commands.literal("name")
                    .then(
                        Commands.argument("targetName", StringArgumentType.word())
                            .executes { ctx ->
                                val name = StringArgumentType.getString(ctx, "targetName")
                                // The filter takes a single word. Setting it also sets isEnabled
                                // to true, so the filtered view shows at once even if the effect
                                // was hidden.
                                SparkVisualEffects.WARP_TARGET.nameFilter = name
                                SparkVisualEffects.WARP_TARGET.isEnabled = true
                                ctx.source.sendSuccess({ Component.literal("§aWarp target filter=$name") }, false)
                                1
                            }
                    )
            )
            .then(
                Commands.literal("all")
                    .executes { ctx ->
                        SparkVisualEffects.WARP_TARGET.nameFilter = null
                        SparkVisualEffects.WARP_TARGET.isEnabled = true
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.warp_filter.cleared") },
                            false
                        )
                        1
                    }
            )
    }

    /**
     * Sets the switches and tuning values of SparkVisualEffects.ROOT_MOTION_TRAJECTORY. Every
     * value setter writes a field directly and never changes isEnabled, so values can be tuned
     * while the trajectory is hidden. Brigadier rejects arguments outside each declared range
     * before a setter runs.
     */
    private fun rootMotionCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("rootmotion")
            .then(
                Commands.literal("show")
                    .executes { ctx ->
                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.isEnabled = true
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.root_motion.enabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("hide")
                    .executes { ctx ->
                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.isEnabled = false
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.root_motion.disabled") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("toggle")
                    .executes { ctx ->
                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.isEnabled =
                            !SparkVisualEffects.ROOT_MOTION_TRAJECTORY.isEnabled
                        // Read after the flip so the translated message reports the new state.
                        val state = if (SparkVisualEffects.ROOT_MOTION_TRAJECTORY.isEnabled) "启用" else "禁用"
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.root_motion.state", state) },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("status")
                    .executes { ctx ->
                        val r = SparkVisualEffects.ROOT_MOTION_TRAJECTORY
                        ctx.source.sendSuccess(
                            {
                                Component.literal(
                                    "§aRootMotionTraj status: " +
                                        "enabled=${r.isEnabled} " +
                                        "maxSegments=${r.maxSegments} " +
                                        "resetDistance=${r.resetDistance} " +
                                        "maxRenderDistance=${r.maxRenderDistance} " +
                                        "rawYOffset=${r.rawYOffset} " +
                                        "warpYOffset=${r.warpYOffset} " +
                                        "hideWarpWhenNoDifference=${r.hideWarpWhenNoDifference} " +
                                        "warpHideEps=${r.warpHideEps} " +
                                        "logIntervalMs=${r.logIntervalMs} " +
                                        "logDeltaEps=${r.logDeltaEps}"
                                )
                            },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("clear")
                    .executes { ctx ->
                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.clear()
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.root_motion.cleared") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.literal("maxSegments")
                    .then(
                        Commands.argument("value", IntegerArgumentType.integer(1, 5000))
                            .executes { ctx ->
                                val v = IntegerArgumentType.getInteger(ctx, "value")
                                SparkVisualEffects.ROOT_MOTION_TRAJECTORY.maxSegments = v
                                ctx.source.sendSuccess(
                                    { Component.literal("§aRootMotionTraj maxSegments=$v") },
                                    false
                                )
                                1
                            }
                    )
            )
            .then(
                Commands.literal("resetDistance")
                    .then(
                        Commands.argument("value", DoubleArgumentType.doubleArg(0.0))
                            .executes { ctx ->
                                val v = DoubleArgumentType.getDouble(ctx, "value")
                                // Any value of 0.0 or more is accepted. Negative input is rejected
                                // by the argument type before this line.
                                SparkVisualEffects.ROOT_MOTION_TRAJECTORY.resetDistance = v
                                ctx.source.sendSuccess(
                                    { Component.literal("§aRootMotionTraj resetDistance=$v") },
                                    false
                                )
                                1
                            }
                    )
            )
            .then(
                Commands.literal("renderDistance")
                    .then(
                        Commands.argument("value", DoubleArgumentType.doubleArg(0.0))
                            .executes { ctx ->
                                val v = DoubleArgumentType.getDouble(ctx, "value")
                                // The subcommand is called renderDistance but it writes the
                                // maxRenderDistance field, the name shown by status.
                                SparkVisualEffects.ROOT_MOTION_TRAJECTORY.maxRenderDistance = v
                                ctx.source.sendSuccess(
                                    { Component.literal("§aRootMotionTraj maxRenderDistance=$v") },
                                    false
                                )
                                1
                            }
                    )
            )
            .then(
                Commands.literal("yoffset")
                    .then(
                        Commands.literal("raw")
                            .then(
                                Commands.argument("value", DoubleArgumentType.doubleArg(-8.0, 8.0))
                                    .executes { ctx ->
                                        val v = DoubleArgumentType.getDouble(ctx, "value")
                                        // Both Y offsets are limited to -8.0..8.0 by their
                                        // argument type. raw writes rawYOffset, and the warp
                                        // sibling below writes warpYOffset.
                                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.rawYOffset = v
                                        ctx.source.sendSuccess(
                                            { Component.literal("§aRootMotionTraj rawYOffset=$v") },
                                            false
                                        )
                                        1
                                    }
                            )
                    )
                    .then(
                        Commands.literal("warp")
                            .then(
                                Commands.argument("value", DoubleArgumentType.doubleArg(-8.0, 8.0))
                                    .executes { ctx ->
                                        val v = DoubleArgumentType.getDouble(ctx, "value")
                                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.warpYOffset = v
                                        ctx.source.sendSuccess(
                                            { Component.literal("§aRootMotionTraj warpYOffset=$v") },
                                            false
                                        )
                                        1
                                    }
                            )
                    )
            )
            .then(
                Commands.literal("warp")
                    .then(
                        Commands.literal("auto")
                            .executes { ctx ->
                                SparkVisualEffects.ROOT_MOTION_TRAJECTORY.hideWarpWhenNoDifference = true
                                ctx.source.sendSuccess(
                                    { Component.literal("§aRootMotionTraj warp auto-hide enabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("always")
                            .executes { ctx ->
                                SparkVisualEffects.ROOT_MOTION_TRAJECTORY.hideWarpWhenNoDifference = false
                                ctx.source.sendSuccess(
                                    { Component.literal("§aRootMotionTraj warp auto-hide disabled") },
                                    false
                                )
                                1
                            }
                    )
                    .then(
                        Commands.literal("eps")
                            .then(
                                Commands.argument("value", DoubleArgumentType.doubleArg(0.0))
                                    .executes { ctx ->
                                        val v = DoubleArgumentType.getDouble(ctx, "value")
                                        // The threshold must be 0.0 or more. The auto-hide flag is
                                        // left as it was, so setting eps alone does not turn
                                        // auto-hide on.
                                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.warpHideEps = v
                                        ctx.source.sendSuccess(
                                            { Component.literal("§aRootMotionTraj warpHideEps=$v") },
                                            false
                                        )
                                        1
                                    }
                            )
                    )
            )
            .then(
                Commands.literal("log")
                    .then(
                        Commands.literal("intervalMs")
                            .then(
                                Commands.argument("value", IntegerArgumentType.integer(0))
                                    .executes { ctx ->
                                        val v = IntegerArgumentType.getInteger(ctx, "value").toLong()
                                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.logIntervalMs = v
                                        ctx.source.sendSuccess(
                                            { Component.literal("§aRootMotionTraj logIntervalMs=$v") },
                                            false
                                        )
                                        1
                                    }
                            )
                    )
                    .then(
                        Commands.literal("deltaEps")
                            .then(
                                Commands.argument("value", DoubleArgumentType.doubleArg(0.0))
                                    .executes { ctx ->
                                        val v = DoubleArgumentType.getDouble(ctx, "value")
                                        SparkVisualEffects.ROOT_MOTION_TRAJECTORY.logDeltaEps = v
                                        ctx.source.sendSuccess(
                                            { Component.literal("§aRootMotionTraj logDeltaEps=$v") },
                                            false
                                        )
                                        1
                                    }
                            )
                    )
            )
    }

    /**
     * Selects or clears a bone by name in DebugBridge. clear is a literal and takes precedence
     * over the word argument, so a bone named clear cannot be selected from here.
     */
    private fun boneCommand(): LiteralArgumentBuilder<CommandSourceStack> {
        return Commands.literal("bone")
            .then(
                Commands.literal("clear")
                    .executes { ctx ->
                        DebugBridge.clearSelectedBone()
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.bone.cleared") },
                            false
                        )
                        1
                    }
            )
            .then(
                Commands.argument("boneName", StringArgumentType.word())
                    .executes { ctx ->
                        val boneName = StringArgumentType.getString(ctx, "boneName")
                        // The name goes to selectBone unchecked, and the reply always reports
                        // success. Whether the bone exists on the target is not checked here.
                        DebugBridge.selectBone(boneName)
                        ctx.source.sendSuccess(
                            { Component.translatable("command.spark_core.debug.bone.selected", boneName) },
                            false
                        )
                        1
                    }
            )
    }
}
