/*
 * Decides whether an animation graph's world queries may run against a captured physics snapshot,
 * and collects the node implementations a graph can reach that carry a given capability.
 * captureAnimationQuerySnapshot turns a ready physics view into a snapshot pinned to its current
 * generation and published sequence. classifyAnimationQuerySnapshotRoute maps a set of query
 * implementation ids to a route. potentialImplementationIdsWithCapability walks a graph and every
 * graph reachable through sub-graph and state-machine nodes, memoising results in two caches
 * guarded by one lock.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinitionParser
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.physics.query.PhysicsQueryView
import com.google.gson.JsonPrimitive
import java.util.IdentityHashMap
import net.minecraft.resources.ResourceLocation

internal fun captureAnimationQuerySnapshot(view: PhysicsQueryView?): CapturedAnimationQuerySnapshot? {
    val actualView = view ?: return null
    if (!actualView.isReady) {
        return null
    }
    // Both checkpoints are read once and stored in the snapshot, and a non-positive value in
    // either rejects the view.
    val generationCheckpoint = actualView.generation
    val seqCheckpoint = actualView.publishedPhysicsSequence
    if (generationCheckpoint <= 0L || seqCheckpoint <= 0L) {
        return null
    }
    val candidate = CapturedAnimationQuerySnapshot(actualView, generationCheckpoint, seqCheckpoint)
    // The candidate is kept only when its own isCurrent check passes right after it is built;
    // otherwise the caller gets null.
    return candidate.takeIf { it.isCurrent() }
}

// Only pure raycast queries may run against a snapshot; any other query forces the serial route.
internal fun classifyAnimationQuerySnapshotRoute(
    worldQueryImplIds: Iterable<String>,
): AnimationQuerySnapshotRoute {
    var sawRayQuery = false
    // An empty input returns NO_QUERY; ["a:raycast", "a:ground_probe"] returns SERIAL_ONLY at the
    // second id, while ["a:raycast", "b:raycast"] returns SNAPSHOT_RAY.
    for (rawImplId in worldQueryImplIds) {
        // Ids are trimmed, lowercased and stripped of any namespace before matching, so "
        // Spark:RayCast " counts as raycast; an id without ':' is matched whole.
        val implId = rawImplId.trim().lowercase()
        val key = implId.substringAfter(':')
        when {
            key == "raycast" -> sawRayQuery = true
            key in SERIAL_ONLY_QUERY_NODE_IDS -> return AnimationQuerySnapshotRoute.SERIAL_ONLY
            else -> return AnimationQuerySnapshotRoute.SERIAL_ONLY
        }
    }
    return if (sawRayQuery) AnimationQuerySnapshotRoute.SNAPSHOT_RAY else AnimationQuerySnapshotRoute.NO_QUERY
}

/**
 * Keyed by the object identity of the root definition, so an equal but distinct definition gets
 * its own entry; each entry maps a capability to the list computed for it.
 */
private val potentialCapabilityCache = IdentityHashMap<ParallelGraphDefinition, MutableMap<NodeCapability, List<String>>>()
/**
 * Maps an implementation id to the capabilities of a fresh node instance, or to null when creating
 * it throws; being private, it is only touched under the potentialCapabilityCache lock.
 */
private val implementationCapabilityCache = HashMap<String, Set<NodeCapability>?>()

private val SERIAL_ONLY_QUERY_NODE_IDS = setOf(
    "shape_cast",
    "root_motion_sweep",
    "ground_probe",
    "walkable_surface_probe",
    "forward_obstacle_probe",
    "clearance_test",
    "headroom_test",
    "step_height_probe",
    "project_to_surface",
    "stair_probe",
    "predict_ik_planner_profile",
    "predict_ik_support_profile",
    "predict_ik_support_select",
    "predict_ik_support_target",
    "predict_ik_step_path",
)

// Collects the implementation ids of nodes with the capability across the graph and its nested graphs;
// anything that cannot be resolved is reported with an "unresolved:" prefix.
internal fun potentialImplementationIdsWithCapability(
    root: ParallelGraphDefinition,
    capability: NodeCapability,
): List<String> {
    // One lock covers both caches and the whole walk, so concurrent callers compute results one at
    // a time.
    synchronized(potentialCapabilityCache) {
        val byCapability = potentialCapabilityCache.getOrPut(root) { linkedMapOf() }
        return byCapability.getOrPut(capability) {
            val result = linkedSetOf<String>()
            // Graph ids already walked are skipped, which stops cycles between nested graphs and
            // avoids walking a shared graph twice; the linked set drops duplicate ids while
            // keeping first-seen order.
            val visited = HashSet<ResourceLocation>()

            fun visitDefinition(definition: ParallelGraphDefinition) {
                if (!visited.add(definition.id)) return

                definition.nodes.forEach { node ->
                    val capabilities = implementationCapabilityCache.getOrPut(node.implId) {
                        runCatching { NodeRegistry.createInstance(node.implId).capabilities }.getOrNull()
                    } ?: run {
                        // A node whose instance cannot be created is reported and not inspected
                        // for nested graphs.
                        result += "unresolved:${node.implId}"
                        return@forEach
                    }
                    if (capability in capabilities) {
                        result += node.implId
                    }

                    // Nesting is detected from the id part after ':', whatever the namespace.
                    when (node.implId.substringAfter(':')) {
                        "sub_graph" -> {
                            // The sub-graph id may be a ResourceLocation, a String or a string
                            // JSON primitive; anything else, or text that tryParse rejects, leaves
                            // it null.
                            val subGraphId = when (val raw = node.defaultParams["subGraphId"]?.value) {
                                is ResourceLocation -> raw
                                is String -> ResourceLocation.tryParse(raw)
                                is JsonPrimitive -> if (raw.isString) raw.asString?.let(ResourceLocation::tryParse) else null
                                else -> null
                            }
                            if (subGraphId == null) {
                                result += "unresolved:sub_graph"
                            } else {
                                val resolved = GraphRegistry.get(subGraphId)
                                if (resolved == null) {
                                    result += "unresolved:$subGraphId"
                                } else {
                                    visitDefinition(resolved)
                                }
                            }
                        }

                        "state_machine" -> {
                            // A missing machine parameter and a parser exception both record one
                            // unresolved entry and skip the node.
                            val parsed = runCatching {
                                StateMachineDefinitionParser.fromDynamic(
                                    node.defaultParams["machine"]
                                        ?: error("state machine definition is missing"),
                                )
                            }.getOrElse {
                                result += "unresolved:state_machine"
                                null
                            } ?: return@forEach
                            val nestedGraphIds = buildList {
                                parsed.states.mapNotNullTo(this) { it.poseGraphId }
                                parsed.transitions.mapNotNullTo(this) {
                                    // Each transition contributes at most one graph, with its
                                    // custom transition graph taking precedence over its custom
                                    // pose graph.
                                    it.customTransitionGraphId ?: it.customPoseGraphId
                                }
                            }
                            nestedGraphIds.forEach { nestedGraphId ->
                                val nested = GraphRegistry.get(nestedGraphId)
                                if (nested == null) {
                                    result += "unresolved:$nestedGraphId"
                                } else {
                                    visitDefinition(nested)
                                }
                            }
                        }
                    }
                }
            }

            visitDefinition(root)
            // The frozen list is stored under this root and capability and is returned unchanged
            // on later calls.
            result.toList()
        }
    }
}
