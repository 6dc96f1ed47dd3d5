/*
 * Declares the world queries a graph can make. Stair probing and predict-IK support profile and
 * step-path building must be implemented; every other query has a default that reports nothing
 * found, so an implementation overrides only what it supports.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.parallel_graph.data.CapsuleSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.data.CollisionHitData
import cn.tallenia.spark_core.animation.parallel_graph.data.NetworkRoleData
import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import net.minecraft.world.entity.LivingEntity

interface GraphWorldQueryService {
    fun probeStair(request: StairProbeRequest): StairProbeResult?
    fun buildPredictIkSupportProfile(request: PredictIkSupportProfileRequest): PredictIkSupportProfileResult?
    fun buildPredictIkStepPath(request: PredictIkStepPathRequest): PredictIkStepPathResult?
    fun raycast(request: RaycastRequest): CollisionHitData? = null
    /**
     * Defaults report no hit: null for single hits and an empty list for surface probes.
     */
    fun shapeCast(request: ShapeCastRequest): CollisionHitData? = null
    fun groundProbe(request: GroundProbeRequest): SurfaceHitData? = null
    fun walkableSurfaceProbe(request: WalkableSurfaceProbeRequest): List<SurfaceHitData> = emptyList()
    /**
     * Returns false unless overridden, so callers see no clearance or headroom.
     */
    fun clearanceTest(request: ClearanceTestRequest): Boolean = false
    fun projectToSurface(request: ProjectToSurfaceRequest): SurfaceHitData? = null
    fun readCapsule(entity: LivingEntity?): CapsuleSnapshot? = null
    fun rootMotionSweep(request: RootMotionSweepRequest): CollisionHitData? = null
    fun headroomTest(request: HeadroomTestRequest): Boolean = false
    /**
     * Defaults to a fresh NetworkRoleData rather than null, so callers always receive a value.
     */
    fun readNetworkRole(entity: LivingEntity?): NetworkRoleData = NetworkRoleData()
}
