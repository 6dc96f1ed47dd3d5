/*
 * Keeps client-side drag handles for IK targets and pole targets in step with the animation graph,
 * and turns user drags into override positions. The graph calls applyDebugOverride or
 * applyPoleDebugOverride with its resolved component-space target. A stored override, if there is
 * one, replaces that target, and the result creates or refreshes a gizmo registered with
 * DebugGizmoSystem. Dragging converts the gizmo's world position back to component space and
 * writes it to both the animation controller and DebugBridge; a finished, uncancelled drag also
 * sends it to the server for entities. The remove methods unregister the gizmo and clear the
 * matching overrides.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKOverrideSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKPoleOverrideSyncPayload
import cn.tallenia.spark_core.util.math.SpaceConversion
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.slf4j.LoggerFactory

@OnlyIn(Dist.CLIENT)
object IKDebugHelper {

    private val logger = LoggerFactory.getLogger(IKDebugHelper::class.java)

    /**
     * Creates the target gizmo for a node the first time it is called; later calls only refresh
     * its cached component-space position and bookkeeping, since the world position handed to the
     * constructor is computed only at creation.
     */
    fun updateGizmo(nodeId: String, componentPosition: Vec3, animatable: IAnimatable<*>) {
        // Nothing is created or updated while the gizmo system is off or gizmos are hidden, so an
        // existing gizmo keeps its last component position during that time.
        if (!DebugGizmoSystem.enabled || !DebugGizmoSystem.gizmosVisible) return
        
        // Target and pole gizmos use different id prefixes, so one node can own both without
        // clashing in DebugGizmoSystem or in the jump-log map.
        val gizmoId = "ik_target_$nodeId"
        
        // A gizmo under this id that is not an IKTargetGizmo counts as absent, and the creation
        // path runs.
        val existing = DebugGizmoSystem.getGizmo(gizmoId) as? IKTargetGizmo
        if (existing != null) {
            val prev = existing.componentPosition
            existing.componentPosition = componentPosition
            // Strip-delta is turned off only when this tick's IK sample came from the graph rig
            // pass; any other sampling source turns it on.
            existing.applyRootMotionStripDelta =
                animatable.animController.ikSamplingSourceThisTick != AnimController.IkSamplingSource.GRAPH_RIGPASS
            // Incremented once per refresh; nothing in this object resets it.
            existing.componentUpdatesSinceLastSample += 1
            // Compared by identity, so the weak reference is replaced only when a different
            // animatable instance drives this node.
            if (existing.animatableRef?.get() !== animatable) {
                existing.animatableRef = WeakReference(animatable)
            }
            if (logger.isDebugEnabled && prev != null) {
                val entity = animatable.animatable as? Entity
                val dSqr = prev.distanceToSqr(componentPosition)
                // Log at most one jump per gizmo per entity tick
                val tickPass = entity?.tickCount?.let { tick ->
                    val last = lastComponentJumpLoggedTick[gizmoId]
                    // The tick is recorded before the distance test, so a move below the threshold
                    // still uses up that tick's one log slot; animatables that are not entities
                    // skip this gate and may log on every call.
                    if (last != tick) {
                        lastComponentJumpLoggedTick[gizmoId] = tick
                        true
                    } else false
                } ?: true
                // A move from (0,0,0) to (0.02,0,0) gives dSqr 4.0e-4, which is above the
                // threshold and is logged; a move of 0.005 gives 2.5e-5 and is not logged.
                if (tickPass && dSqr > LOG_COMPONENT_JUMP_SQR) {
                    logger.debug(
                        "IKTargetGizmo '{}' component jump: nodeId={}, entityId={}, tick={}, speedSqr={}, prev={}, curr={}, dSqr={}",
                        gizmoId, nodeId, entity?.id, entity?.tickCount, entity?.deltaMovement?.lengthSqr() ?: 0.0,
                        prev, componentPosition, dSqr
                    )
                }
            }
            return
        }
        
        // Creation path: the component-space position is taken to world space once with the
        // animatable's world matrix, passing through floats, so the start position has single
        // precision.
        val worldMatrix = animatable.getWorldPositionMatrix()
        val worldPosFloat = worldMatrix.transformPosition(
            componentPosition.x.toFloat(),
            componentPosition.y.toFloat(),
            componentPosition.z.toFloat(),
            org.joml.Vector3f()
        )
        val worldPos = Vec3(worldPosFloat.x.toDouble(), worldPosFloat.y.toDouble(), worldPosFloat.z.toDouble())
        
        val gizmo = IKTargetGizmo(gizmoId, worldPos, nodeId)
        gizmo.animatableRef = WeakReference(animatable)
        gizmo.componentPosition = componentPosition
        gizmo.applyRootMotionStripDelta =
            animatable.animController.ikSamplingSourceThisTick != AnimController.IkSamplingSource.GRAPH_RIGPASS
        
        // Runs as the gizmo moves. The new world position is mapped back to component space using
        // the animatable still held by the weak reference, or else the one captured at creation.
        // It is then stored on the gizmo and written to both DebugBridge and the controller, so
        // either lookup in getTargetOverride finds it.
        gizmo.onValueChanged = { newWorldPos ->
            val anim = gizmo.animatableRef?.get() ?: animatable
            val newComponentPosition = SpaceConversion.positionToComponentSpace(
                newWorldPos,
                SpaceConversion.IkVectorSpace.WORLD,
                anim
            )
            gizmo.componentPosition = newComponentPosition
            DebugBridge.setIKTargetOverride(nodeId, newComponentPosition)
            anim.animController.setIKDebugOverride(nodeId, newComponentPosition)
        }
        
        // Only a drag that is not cancelled is synced, and only for entity animatables; a
        // non-entity yields id -1 and sends nothing, so the override stays local.
        gizmo.onDragEndCallback = { finalWorldPos, cancelled ->
            if (!cancelled) {
                val anim = gizmo.animatableRef?.get() ?: animatable
                val entityId = (anim.animatable as? Entity)?.id ?: -1
                if (entityId >= 0) {
                    val finalComponentPosition = SpaceConversion.positionToComponentSpace(
                        finalWorldPos,
                        SpaceConversion.IkVectorSpace.WORLD,
                        anim
                    )
                    gizmo.componentPosition = finalComponentPosition
                    IKOverrideSyncPayload.sendToServer(entityId, nodeId, finalComponentPosition)
                }
            }
        }
        
        DebugGizmoSystem.registerGizmo(gizmo)
        logger.debug("为节点 {} 创建 IKTargetGizmo", nodeId)
    }

    /**
     * Last entity tick on which a jump was logged, per gizmo id; target and pole gizmos share this
     * map, and the remove methods do not clear it.
     */
    private val lastComponentJumpLoggedTick = ConcurrentHashMap<String, Int>()

    /**
     * Squared-distance threshold, equal to a component-space move of 0.01.
     */
    private const val LOG_COMPONENT_JUMP_SQR = 1.0e-4

    /**
     * Same flow as updateGizmo but for pole targets. It differs in the id prefix, the two colours
     * given to the gizmo, and the pole-specific override setters and sync payload.
     */
    fun updatePoleGizmo(nodeId: String, componentPosition: Vec3, animatable: IAnimatable<*>) {
        if (!DebugGizmoSystem.enabled || !DebugGizmoSystem.gizmosVisible) return
        
        val gizmoId = "ik_pole_$nodeId"
        
        val existing = DebugGizmoSystem.getGizmo(gizmoId) as? IKTargetGizmo
        if (existing != null) {
            val prev = existing.componentPosition
            existing.componentPosition = componentPosition
            existing.applyRootMotionStripDelta =
                animatable.animController.ikSamplingSourceThisTick != AnimController.IkSamplingSource.GRAPH_RIGPASS
            existing.componentUpdatesSinceLastSample += 1
            if (existing.animatableRef?.get() !== animatable) {
                existing.animatableRef = WeakReference(animatable)
            }
            if (logger.isDebugEnabled && prev != null) {
                val entity = animatable.animatable as? Entity
                val dSqr = prev.distanceToSqr(componentPosition)
                // Log at most one jump per gizmo per entity tick
                val tickPass = entity?.tickCount?.let { tick ->
                    val last = lastComponentJumpLoggedTick[gizmoId]
                    if (last != tick) {
                        lastComponentJumpLoggedTick[gizmoId] = tick
                        true
                    } else false
                } ?: true
                if (tickPass && dSqr > LOG_COMPONENT_JUMP_SQR) {
                    logger.debug(
                        "IKPoleTargetGizmo '{}' component jump: nodeId={}, entityId={}, tick={}, speedSqr={}, prev={}, curr={}, dSqr={}",
                        gizmoId, nodeId, entity?.id, entity?.tickCount, entity?.deltaMovement?.lengthSqr() ?: 0.0,
                        prev, componentPosition, dSqr
                    )
                }
            }
            return
        }
        
        val worldMatrix = animatable.getWorldPositionMatrix()
        val worldPosFloat = worldMatrix.transformPosition(
            componentPosition.x.toFloat(),
            componentPosition.y.toFloat(),
            componentPosition.z.toFloat(),
            org.joml.Vector3f()
        )
        val worldPos = Vec3(worldPosFloat.x.toDouble(), worldPosFloat.y.toDouble(), worldPosFloat.z.toDouble())
        
        val gizmo = IKTargetGizmo(gizmoId, worldPos, nodeId, 0xFFF59E0B.toInt(), 0xFFFCD34D.toInt())
        gizmo.animatableRef = WeakReference(animatable)
        gizmo.componentPosition = componentPosition
        gizmo.applyRootMotionStripDelta =
            animatable.animController.ikSamplingSourceThisTick != AnimController.IkSamplingSource.GRAPH_RIGPASS
        
        gizmo.onValueChanged = { newWorldPos ->
            val anim = gizmo.animatableRef?.get() ?: animatable
            val newComponentPosition = SpaceConversion.positionToComponentSpace(
                newWorldPos,
                SpaceConversion.IkVectorSpace.WORLD,
                anim
            )
            gizmo.componentPosition = newComponentPosition
            DebugBridge.setIKPoleTargetOverride(nodeId, newComponentPosition)
            anim.animController.setIKPoleTargetDebugOverride(nodeId, newComponentPosition)
        }
        
        gizmo.onDragEndCallback = { finalWorldPos, cancelled ->
            if (!cancelled) {
                val anim = gizmo.animatableRef?.get() ?: animatable
                val entityId = (anim.animatable as? Entity)?.id ?: -1
                if (entityId >= 0) {
                    val finalComponentPosition = SpaceConversion.positionToComponentSpace(
                        finalWorldPos,
                        SpaceConversion.IkVectorSpace.WORLD,
                        anim
                    )
                    gizmo.componentPosition = finalComponentPosition
                    IKPoleOverrideSyncPayload.sendToServer(entityId, nodeId, finalComponentPosition)
                }
            }
        }
        
        DebugGizmoSystem.registerGizmo(gizmo)
        logger.debug("为节点 {} 创建 IKPoleTargetGizmo", nodeId)
    }

    /**
     * Unregisters the target gizmo and always clears the DebugBridge override. The controller
     * override is cleared, and a null position is sent to the server, only when an animatable is
     * passed; the server message goes out only for entities.
     */
    fun removeGizmo(nodeId: String, animatable: IAnimatable<*>? = null) {
        val gizmoId = "ik_target_$nodeId"
        DebugGizmoSystem.unregisterGizmo(gizmoId)
        DebugBridge.clearIKTargetOverride(nodeId)
        
        animatable?.let { anim ->
            anim.animController.clearIKDebugOverride(nodeId)
            val entityId = (anim.animatable as? Entity)?.id ?: -1
            if (entityId >= 0) {
                IKOverrideSyncPayload.sendToServer(entityId, nodeId, null)
            }
        }
    }
    
    /**
     * Pole counterpart of removeGizmo, with the same rules for when the controller and the server
     * are cleared.
     */
    fun removePoleGizmo(nodeId: String, animatable: IAnimatable<*>? = null) {
        val gizmoId = "ik_pole_$nodeId"
        DebugGizmoSystem.unregisterGizmo(gizmoId)
        DebugBridge.clearIKPoleTargetOverride(nodeId)
        
        animatable?.let { anim ->
            anim.animController.clearIKPoleTargetDebugOverride(nodeId)
            val entityId = (anim.animatable as? Entity)?.id ?: -1
            if (entityId >= 0) {
                IKPoleOverrideSyncPayload.sendToServer(entityId, nodeId, null)
            }
        }
    }

    /**
     * The controller's override takes precedence; DebugBridge is checked only when the controller
     * has none for this node.
     */
    fun getTargetOverride(nodeId: String, animatable: IAnimatable<*>, inputPose: PoseData?, model: OModel?): Vec3? {
        return animatable.animController.getIKDebugOverride(nodeId)
            ?: DebugBridge.getIKTargetOverride(nodeId)
    }
    
    fun getPoleTargetOverride(nodeId: String, animatable: IAnimatable<*>, inputPose: PoseData?, model: OModel?): Vec3? {
        return animatable.animController.getIKPoleTargetDebugOverride(nodeId)
            ?: DebugBridge.getIKPoleTargetOverride(nodeId)
    }

    /**
     * Picks the override if one exists, otherwise the graph's resolved target, and refreshes or
     * creates the gizmo with that value so the handle follows whatever position is used. If both
     * are null, the result is null and the gizmo is left as it is.
     */
    fun applyDebugOverride(
        nodeId: String,
        resolvedTarget: Vec3?,
        animatable: IAnimatable<*>,
        inputPose: PoseData?,
        model: OModel?
    ): Vec3? {
        val override = getTargetOverride(nodeId, animatable, inputPose, model)
        val finalTarget = override ?: resolvedTarget
        finalTarget?.let { updateGizmo(nodeId, it, animatable) }
        return finalTarget
    }
    
    /**
     * Pole counterpart of applyDebugOverride, with the same precedence and null handling.
     */
    fun applyPoleDebugOverride(
        nodeId: String,
        resolvedTarget: Vec3?,
        animatable: IAnimatable<*>,
        inputPose: PoseData?,
        model: OModel?
    ): Vec3? {
        val override = getPoleTargetOverride(nodeId, animatable, inputPose, model)
        val finalTarget = override ?: resolvedTarget
        finalTarget?.let { updatePoleGizmo(nodeId, it, animatable) }
        return finalTarget
    }
}
