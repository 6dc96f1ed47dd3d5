package cn.velvatec.npc.ai.navigation

import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.following.PathFollowingComponent
import cn.velvatec.npc.ai.navigation.modifier.NavModifierRegistry
import java.util.PriorityQueue
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.Level
import org.slf4j.LoggerFactory

/**
 * The NPCs' own paths: finds a walkable path on the level's blocks (A* over feet positions: walk,
 * one block up, drops, and leaps over one-block gaps), hands it to the entity's
 * [PathFollowingComponent], and keeps each entity's request until it completes, fails or is
 * cancelled. A stuck follower or a replan event finds the path to the same goal again.
 */
object PathService {
    private val LOGGER = LoggerFactory.getLogger(PathService::class.java)
    /**
     * Bounds the work for an unreachable goal: the search gives up after 4000 expanded positions
     * rather than flooding the whole reachable area.
     */
    private const val MAX_EXPANDED_NODES = 4000
    /**
     * A path goes stale 600 ticks after it is found (30 seconds at 20 ticks a second).
     */
    private const val PATH_TTL_TICKS = 600L
    /**
     * A request gets three further searches after the first. The fourth replan or stuck event
     * marks it failed.
     */
    private const val MAX_REPLANS = 3

    enum class Status { RUNNING, COMPLETED, FAILED, CANCELLED }

    data class PathRequest(
        val mob: Mob,
        val goal: BlockPos,
        val speed: Double,
        val status: Status,
        val reason: String?,
        val replans: Int,
    )

    private val requests = ConcurrentHashMap<UUID, PathRequest>()

    init {
        /**
         * Registered once, when this object is first used. Events for an entity with no stored
         * request are ignored in replan.
         */
        PathEventBus.subscribe { event ->
            when (event) {
                is PathEventBus.PathEvent.Replan -> replan(event.entityId, event.reason)
                is PathEventBus.PathEvent.Stuck -> replan(event.entityId, "stuck")
                else -> Unit
            }
        }
    }

    /** Finds a path for [mob] to [goal] and starts following it; false (and a failed request) when there is none. */
    fun moveTo(mob: Mob, goal: BlockPos, speed: Double): Boolean = start(mob, goal, speed, replans = 0)

    /** The state of the entity's last request, or null when it never had one or it was cancelled. */
    fun status(entityId: UUID): Status? = requests[entityId]?.status

    /** Runs one tick of the entity's following while its request runs. */
    fun tick(mob: Mob) {
        // Completed and failed requests stay stored for status(), but they are not ticked.
        if (requests[mob.uuid]?.status == Status.RUNNING) PathFollowingComponent.tick(mob)
    }

    /** Stops the mob's vanilla navigation, so it does not pull against an edge being carried out. */
    fun stop(mob: Mob) {
        mob.navigation.stop()
    }

    /**
     * Drops the entity's request and stops its following; returns whether one was running. With
     * [dispatchFinishEvent] a running request's end is posted as a cancel event, with [broadcast]
     * it is also logged.
     */
    fun cancelByEntityId(entityId: UUID, broadcast: Boolean = true, dispatchFinishEvent: Boolean = true): Boolean {
        // Removed before the status check, so a completed or failed request is dropped too. Only a
        // running one posts an event and returns true.
        val request = requests.remove(entityId)
        PathFollowingComponent.stop(entityId)
        if (request?.status != Status.RUNNING) return false
        if (dispatchFinishEvent) PathEventBus.emit(PathEventBus.PathEvent.Cancelled(entityId, request.goal))
        if (broadcast) LOGGER.info("[PathService] cancelled entity={} goal={}", entityId, request.goal)
        return true
    }

    fun markCompletedByEntityId(entityId: UUID) {
        // No effect when the entity has no stored request, for example after a cancel.
        requests.computeIfPresent(entityId) { _, request -> request.copy(status = Status.COMPLETED, reason = null) }
    }

    fun markFailedByEntityId(entityId: UUID, reason: String) {
        requests.computeIfPresent(entityId) { _, request -> request.copy(status = Status.FAILED, reason = reason) }
    }

    /**
     * A path from the block [start] (feet) to [goal]; null when [goal] can't be reached within
     * [MAX_EXPANDED_NODES] expanded positions.
     */
    fun findPath(level: Level, start: BlockPos, goal: BlockPos, agent: NavAgentProfile, filter: NavFilter): Path? {
        val world = LevelNavWorld(level)
        data class Entry(val pos: BlockPos, val cost: Double, val estimate: Double)
        // Ordered by cost so far plus the Manhattan estimate.
        val open = PriorityQueue<Entry>(compareBy { it.cost + it.estimate })
        val bestCost = HashMap<BlockPos, Double>()
        val cameFrom = HashMap<BlockPos, Path.PathNode>()
        open += Entry(start, 0.0, heuristic(start, goal))
        bestCost[start] = 0.0
        var expanded = 0
        while (open.isNotEmpty() && expanded < MAX_EXPANDED_NODES) {
            val entry = open.poll()
            // Entries superseded by a cheaper one stay in the queue and are skipped here instead
            // of being removed.
            if (entry.cost > (bestCost[entry.pos] ?: Double.MAX_VALUE)) continue
            // Checked when polled, not when queued. The goal must be an exact feet position: one
            // the agent can't stand at is never reached, and the search runs to the cap or an
            // empty queue.
            if (entry.pos == goal) return buildPath(level, start, goal, cameFrom)
            expanded++
            for ((node, stepCost) in neighbours(world, entry.pos, agent, filter)) {
                val cost = entry.cost + stepCost
                if (cost >= (bestCost[node.pos] ?: Double.MAX_VALUE)) continue
                bestCost[node.pos] = cost
                // Stores the predecessor position together with the tag of the edge that leads
                // into node.pos.
                cameFrom[node.pos] = Path.PathNode(entry.pos, node.edgeTag)
                open += Entry(node.pos, cost, heuristic(node.pos, goal))
            }
        }
        return null
    }

    private fun start(mob: Mob, goal: BlockPos, speed: Double, replans: Int): Boolean {
        val agent = NavAgentProfile.HUMANOID
        val filter = NavModifierRegistry.filterFor(mob.uuid, agent)
        val path = findPath(mob.level(), mob.blockPosition(), goal, agent, filter)
        if (path == null) {
            // Stored as failed so status() reports it. Any earlier following of this entity is
            // stopped.
            requests[mob.uuid] = PathRequest(mob, goal, speed, Status.FAILED, "no_path", replans)
            PathFollowingComponent.stop(mob.uuid)
            return false
        }
        requests[mob.uuid] = PathRequest(mob, goal, speed, Status.RUNNING, null, replans)
        PathFollowingComponent.getOrCreate(mob).apply {
            setSpeedMultiplier(speed)
            startFollowing(path, agent, filter, PathSmoothingConfig.DEFAULT)
        }
        return true
    }

    private fun replan(entityId: UUID, reason: String) {
        val request = requests[entityId] ?: return
        // A removed mob is dropped quietly: the cancel event is still posted, but nothing is
        // logged.
        if (request.mob.isRemoved) {
            cancelByEntityId(entityId, broadcast = false)
            return
        }
        if (request.replans >= MAX_REPLANS) {
            markFailedByEntityId(entityId, reason)
            PathFollowingComponent.stop(entityId)
            return
        }
        LOGGER.debug("[PathService] replan entity={} reason={}", entityId, reason)
        // Searches again from where the mob now stands. If nothing is found, the request becomes
        // FAILED with reason "no_path".
        start(request.mob, request.goal, request.speed, request.replans + 1)
    }

    private fun neighbours(world: LevelNavWorld, from: BlockPos, agent: NavAgentProfile, filter: NavFilter): List<Pair<Path.PathNode, Double>> {
        val out = ArrayList<Pair<Path.PathNode, Double>>(4)
        for ((dx, dz) in CARDINALS) {
            val side = from.offset(dx, 0, dz)
            when {
                // The order matters. A plain walk wins over a step up, and a step up wins over a
                // drop or leap.
                world.canStandAt(side, agent, filter) -> out += Path.PathNode(side, Path.EdgeTag.WALK) to 1.0
                // Stepping up needs room above the feet for the body on the way.
                stepUp(world, from, side, agent, filter) != null -> {
                    val up = stepUp(world, from, side, agent, filter)!!
                    // The cost grows with the rise: one block up costs 2.0.
                    out += Path.PathNode(side.above(up), Path.EdgeTag.JUMP) to 1.0 + up
                }
                world.hasClearance(side, agent) -> {
                    // This finds the first solid block below the side within maxDrop. The landing
                    // is the block just above it. A hit at depth 1 puts the landing on the side
                    // itself, which already failed to stand, so real drops land one to maxDrop-1
                    // blocks lower.
                    val drop = (1..agent.maxDrop).firstOrNull { world.isSolid(side.below(it)) }
                    if (drop != null) {
                        val landing = side.below(drop - 1)
                        if (world.canStandAt(landing, agent, filter)) {
                            // Example: solid at side.below(3) lands two blocks down, at cost 1 +
                            // 0.5*2 = 2.0.
                            out += Path.PathNode(landing, Path.EdgeTag.DROP) to 1.0 + 0.5 * (drop - 1)
                        }
                    } else if (filter.allowLeaps) {
                        val across = from.offset(dx * 2, 0, dz * 2)
                        if (world.canStandAt(across, agent, filter)) out += Path.PathNode(across, Path.EdgeTag.LEAP) to 3.0
                    }
                }
            }
        }
        return out
    }

    /**
     * The lowest rise with a floor on the side and room above the current feet raised by the same
     * amount.
     */
    private fun stepUp(world: LevelNavWorld, from: BlockPos, side: BlockPos, agent: NavAgentProfile, filter: NavFilter): Int? =
        (1..agent.maxStepUp).firstOrNull { up ->
            world.canStandAt(side.above(up), agent, filter) && world.hasClearance(from.above(up), agent)
        }

    private fun buildPath(level: Level, start: BlockPos, goal: BlockPos, cameFrom: Map<BlockPos, Path.PathNode>): Path {
        val nodes = ArrayList<Path.PathNode>()
        var pos = goal
        var tag = cameFrom[goal]?.edgeTag ?: Path.EdgeTag.WALK
        // Walks back from the goal. The start itself is never added, so a start equal to the goal
        // yields an empty node list.
        while (pos != start) {
            val previous = cameFrom.getValue(pos)
            nodes += Path.PathNode(pos, tag)
            tag = cameFrom[previous.pos]?.edgeTag ?: Path.EdgeTag.WALK
            pos = previous.pos
        }
        // Reversed to run from the first step to the goal.
        nodes.reverse()
        return Path(nodes, goal, level, level.gameTime + PATH_TTL_TICKS)
    }

    private fun heuristic(a: BlockPos, b: BlockPos): Double =
        (abs(a.x - b.x) + abs(a.y - b.y) + abs(a.z - b.z)).toDouble()

    private val CARDINALS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
}
