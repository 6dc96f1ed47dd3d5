/*
 * Runs the notify subgraph bound to an action window once per playback frame, and drives the
 * automatic hitbox window that the window's type calls for. For each frame, execute attaches the
 * window instance to the shared hitbox scope controller, samples the hitbox into collision events
 * kept in a per-instance runtime-state map, and runs the graph's notify entry routed to the
 * frame's phase. It then runs the collision entry once per collision event, passing the returned
 * blueprint state from each run to the next. Per-instance states and runtime maps are keyed by
 * windowExecutionId, created on the first frame and dropped on EXIT or on any thrown error.
 * Runtime maps touched during a batch are committed, and exited instances detached, only when
 * completeBatch runs after the batch of execute calls.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.runtime.ActionNotifyGraphExecutor
import cn.velvatec.action.runtime.ActionNotifyGraphFrame
import cn.velvatec.action.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.ActionNotifyGraphPreparation
import cn.velvatec.action.runtime.ActionPlaybackEvent
import cn.velvatec.action.runtime.ActionPlaybackSignal
import cn.velvatec.action.runtime.ActionSectionFlow
import cn.velvatec.action.runtime.ActionWindowExitReason
import cn.velvatec.action.window.ActionWindowCapability
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.particle.action.ActionWindowParticlePlayback
import cn.velvatec.sound.action.ActionHitSoundRuntime
import cn.velvatec.storage.action.ActionAssetStorage
import cn.tallenia.spark_core.gas.HitboxCustomFields
import cn.tallenia.spark_core.gas.HitboxWindowRuntime

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Optional
import java.util.UUID

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * One executor serves one action of one pack for one entity; a null entity skips every hitbox,
 * particle and owner-scope step, and the default runner then returns null, so execute throws. Any
 * runner that returns null makes execute throw and clean up that instance.
 */
class ActionNotifyGraphBlueprintExecutor(
    private val packId: String,
    private val actionId: String,
    private val entity: Entity?,
    private val requestId: String = "",
    private val storage: ActionAssetStorage = ActionAssetStorage(packId),
    private val blueprintRunner: ActionNotifyBlueprintRunner = EngineActionNotifyBlueprintRunner,
) : ActionNotifyGraphExecutor {
    /**
     * Keyed by the trimmed graph ref and holding the unrouted graph, because routing always works
     * on a deep copy. ENTER always reloads from storage and overwrites the entry; UPDATE and EXIT
     * reuse the entry, or load it on a miss.
     */
    private val graphCache = mutableMapOf<String, JsonObject>()
    /**
     * Last blueprint state per window instance, passed as previousState on the next frame of that
     * instance.
     */
    private val contexts = mutableMapOf<UUID, ActionNotifyBlueprintState>()
    /**
     * Map identity matters: after each blueprint run, execute checks that the instance still maps
     * to the same object, and cancels and returns if it does not.
     */
    private val windowRuntimeStates = mutableMapOf<UUID, MutableMap<String, Any?>>()
    /**
     * A single controller is shared by every window instance of this executor and receives attach
     * and detach per instance.
     */
    private val hitboxScopeController = ActionHitboxScopeController(entity)
    // 一批执行中产生的运行期状态修订先缓存在这里，由 completeBatch 统一提交；
    // 退出窗口的 hitbox 作用域也在那时才解除。
    private val batchCommitStates = mutableListOf<MutableMap<String, Any?>>()
    /**
     * A set, so an instance queued for detach more than once in a batch is detached once.
     */
    private val batchDetachIds = mutableSetOf<UUID>()
    /**
     * Cached section flow, rebuilt only when a frame carries a different action object (see
     * sectionScope).
     */
    private var sectionFlow: ActionSectionFlow? = null
    private var sectionFlowAction: ActionAsset? = null

    /**
     * Start, seek, jump and loop signals each begin a new traversal on the scope controller; all
     * other signals are ignored.
     */
    override fun onPlaybackEvent(event: ActionPlaybackEvent) {
        when (event.signal) {
            ActionPlaybackSignal.STARTED,
            ActionPlaybackSignal.SEEKED,
            ActionPlaybackSignal.JUMPED,
            ActionPlaybackSignal.LOOPED,
            -> hitboxScopeController.beginNewTraversal()
            else -> Unit
        }
    }

    /**
     * Closes the hitbox runtime for a prepared window that will not be executed; non-hitbox window
     * types and a null entity do nothing. The key is built from the same parts as in
     * updateAutomaticHitbox, so it names the runtime that frames of this instance would open.
     */
    override fun discard(preparation: ActionNotifyGraphPreparation) {
        hitboxRole(preparation.window.typeId) ?: return
        val currentEntity = entity ?: return
        val runtimeKey = HitboxWindowRuntime.key(
            currentEntity,
            preparation.windowExecutionId.toString(),
            preparationWindowId(preparation),
        )
        HitboxWindowRuntime.close(currentEntity, runtimeKey)
    }

    @Synchronized
    override fun execute(frame: ActionNotifyGraphFrame) {
        // A missing or blank graph ref throws before any runtime map is created for the instance.
        val graphRef = frame.window.notifyGraphRef?.trim().orEmpty()
            .ifEmpty { throw IllegalArgumentException("子图窗口没有绑定通知子图。") }
        val instanceId = frame.windowExecutionId
        // The runtime map is created on the first frame of an instance and reused until EXIT or an
        // error removes it.
        val runtimeState = windowRuntimeStates.getOrPut(instanceId) { mutableMapOf() }
        try {
            if (frame.phase == ActionNotifyGraphPhase.ENTER) {
                // Clears collision bookkeeping in the map so an ENTER frame starts without events
                // or cancellation left from earlier frames.
                ActionHitboxCollisionRuntime.reset(runtimeState)
            }
            // Attached before sampling and the graph run, so both see the scope for this frame's
            // cycle and section.
            hitboxScopeController.attach(instanceId, sectionScope(frame), runtimeState)
            updateAutomaticHitbox(frame, runtimeState)
            // True only for EXIT with a reason other than NATURAL, including a null reason. In
            // that case the owner scope closes before the graph runs; on a natural exit it closes
            // after the graph, in the EXIT branch below.
            val closeOwnerBeforeExit = shouldRetireWindowAuthorityBeforeExit(frame.phase, frame.exitReason)
            if (closeOwnerBeforeExit) {
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, instanceId.toString()) }
            }
            if (frame.phase == ActionNotifyGraphPhase.UPDATE) {
                // Particle playback is advanced only on UPDATE frames, using the elapsed window
                // time as a float.
                entity?.let { ActionWindowParticlePlayback.update(it, instanceId, frame.windowElapsed.toFloat()) }
            }
            // ENTER always reads the graph from storage again, so each new window instance starts
            // from the stored graph, not from the cache.
            val baseGraph = if (frame.phase == ActionNotifyGraphPhase.ENTER) {
                loadOfficialGraph(graphRef).also {
                    graphCache[graphRef] = it
                    LOGGER.debug(
                        "[ActionNotifyGraph] graph_loaded action={} window={} graph={} cycle={}",
                        actionId,
                        frame.window.id,
                        graphRef,
                        frame.cycle,
                    )
                }
            } else {
                graphCache[graphRef] ?: loadOfficialGraph(graphRef).also { graphCache[graphRef] = it }
            }
            // The routed copy differs per phase; the cached graph itself is never changed.
            val graph = routeEntryForPhase(baseGraph, frame.phase)
            // Checked on the routed graph; without a collision entry, drained collision events are
            // never run.
            val collisionEntryAvailable = hasCollisionEntry(graph)
            // A null result is treated as a failure: the throw reaches the catch block, which
            // tears down this instance.
            val notifyState = blueprintRunner.execute(
                ActionNotifyBlueprintRequest(
                    entity = entity,
                    graph = graph,
                    eventType = ENTRY_NODE_TYPE,
                    actionId = actionId,
                    requestId = requestId,
                    graphRef = graphRef,
                    frame = frame,
                    previousState = contexts[instanceId],
                    windowRuntimeState = runtimeState,
                    hitboxScopeController = hitboxScopeController,
                    collisionEntryAvailable = collisionEntryAvailable,
                ),
            ) ?: throw IllegalStateException("通知子图执行失败：$graphRef")
            var state = notifyState
            // Events are taken every frame, even when the graph has no collision entry to run
            // them.
            val collisionEvents = ActionHitboxCollisionRuntime.drainEvents(runtimeState)
            if (collisionEntryAvailable) {
                for (collision in collisionEvents) {
                    // Each event gets its own routed copy that sends the collision entry's exec to
                    // the port for the event's object type.
                    val collisionGraph = routeEntryForCollision(graph, collision.objectType)
                    // Collision runs chain their state: each takes the previous run's state as
                    // previousState, and the last one becomes the state stored for the instance.
                    val collisionState = blueprintRunner.execute(
                        ActionNotifyBlueprintRequest(
                            entity = entity,
                            graph = collisionGraph,
                            eventType = COLLISION_ENTRY_NODE_TYPE,
                            actionId = actionId,
                            requestId = requestId,
                            graphRef = graphRef,
                            frame = frame,
                            previousState = state,
                            windowRuntimeState = runtimeState,
                            hitboxScopeController = hitboxScopeController,
                            collisionEntryAvailable = true,
                            collisionEvent = collision,
                        ),
                    ) ?: throw IllegalStateException("碰撞箱入口执行失败：$graphRef")
                    state = collisionState
                    // A run that left the instance without this same map ends the frame here; the
                    // map is cancelled and no state is stored.
                    if (windowRuntimeStates[instanceId] !== runtimeState) {
                        ActionHitboxCollisionRuntime.cancel(runtimeState)
                        return
                    }
                    // A graph run can cancel the map, and that stops any remaining events of this
                    // frame.
                    if (ActionHitboxCollisionRuntime.isCancelled(runtimeState)) {
                        break
                    }
                }
            }
            // Queued for commit before the identity check, so a map cancelled at the next step
            // still reaches completeBatch.
            rememberBatchCommit(runtimeState)
            if (windowRuntimeStates[instanceId] !== runtimeState) {
                ActionHitboxCollisionRuntime.cancel(runtimeState)
                return
            }
            // On EXIT the instance's state and map are dropped at once, but detaching from the
            // scope controller waits for completeBatch.
            if (frame.phase == ActionNotifyGraphPhase.EXIT) {
                entity?.let { ActionWindowParticlePlayback.close(it, instanceId, closeOwnerBeforeExit) }
                contexts.remove(instanceId)
                windowRuntimeStates.remove(instanceId)
                batchDetachIds += instanceId
                // Closes the owner scope after the graph for every exit; for a non-natural exit it
                // was already closed before the graph.
                entity?.let { HitboxWindowRuntime.closeOwnerScope(it, instanceId.toString()) }
            } else {
                // Only non-exit frames keep a state for the next frame.
                contexts[instanceId] = state
            }
        } catch (error: Throwable) {
            // On any error the instance is torn down immediately, including the detach that a
            // normal exit defers to completeBatch, and the error is rethrown.
            ActionHitboxCollisionRuntime.cancel(runtimeState)
            entity?.let { ActionWindowParticlePlayback.close(it, instanceId, true) }
            contexts.remove(instanceId)
            windowRuntimeStates.remove(instanceId)
            hitboxScopeController.detach(instanceId)
            entity?.let { HitboxWindowRuntime.closeOwnerScope(it, instanceId.toString()) }
            throw error
        }
    }

    /**
     * Ends a batch of execute calls. The queues are copied and cleared first, so the next batch
     * starts empty even if a commit throws. The finally block still detaches exited instances when
     * a commit fails, and the first commit exception propagates.
     */
    @Synchronized
    override fun completeBatch() {
        val states = batchCommitStates.toList()
        val detached = batchDetachIds.toList()
        batchCommitStates.clear()
        batchDetachIds.clear()
        try {
            states.forEach(ActionHitboxCollisionRuntime::commit)
        } finally {
            detached.forEach(hitboxScopeController::detach)
        }
    }

    private fun rememberBatchCommit(runtimeState: MutableMap<String, Any?>) {
        // 同一窗口在一批内可能多次执行；按对象身份去重，保证每个运行期状态只提交一次。
        if (batchCommitStates.none { it === runtimeState }) {
            batchCommitStates += runtimeState
        }
    }

    /**
     * Returns the hitbox scope for a frame: the frame's cycle plus the normalized name of the
     * section at the frame's animation time. No section gives an empty name before normalization.
     * The cached flow is reused while frames carry the same action object.
     */
    private fun sectionScope(frame: ActionNotifyGraphFrame): ActionHitboxSectionScope {
        var flow = if (sectionFlowAction === frame.action) sectionFlow else null
        if (flow == null) {
            flow = ActionSectionFlow(frame.action.markers)
            sectionFlowAction = frame.action
            sectionFlow = flow
        }
        val current = ActionSectionMarkers.normalizeName(flow.sectionNameAt(frame.animationTime) ?: "")
        return ActionHitboxSectionScope(cycle = frame.cycle, sectionName = current)
    }

    /**
     * 维护自动攻击盒、防御盒或碰撞盒的运行期窗口。
     * ATTACK 与 COLLISION 窗口把每次采样得到的接触转成碰撞事件，入队到窗口运行期状态；
     * ATTACK 窗口同时入队命中确认（受击者处的命中音效），通知子图未取消时在 completeBatch 提交。
     */
    private fun updateAutomaticHitbox(
        frame: ActionNotifyGraphFrame,
        runtimeState: MutableMap<String, Any?>,
    ) {
        // Windows whose type has none of the three hitbox capabilities get no automatic hitbox.
        val role = hitboxRole(frame.window.typeId) ?: return
        // A cancelled map gets neither a refresh nor a sample for the rest of its life, until an
        // ENTER reset clears it.
        if (ActionHitboxCollisionRuntime.isCancelled(runtimeState)) {
            return
        }
        val currentEntity = entity ?: return
        // When no key can be built, the frame has no automatic hitbox.
        val runtimeKey = HitboxWindowRuntime.key(
            currentEntity,
            frame.windowExecutionId.toString(),
            frameWindowId(frame),
        ) ?: return
        // The config is rebuilt from the window parameters on every frame, not only on ENTER.
        val config = preparationConfig(frame.window.parameters, role)
        when (frame.phase) {
            ActionNotifyGraphPhase.ENTER -> {
                // ENTER opens the runtime as externally driven with default callbacks and
                // refreshes it at once, so the ENTER frame can already sample.
                HitboxWindowRuntime.openExternallyDriven(currentEntity, runtimeKey, config, HitboxWindowRuntime.WindowCallbacks())
                HitboxWindowRuntime.refresh(currentEntity, runtimeKey)
            }
            ActionNotifyGraphPhase.UPDATE -> HitboxWindowRuntime.refresh(currentEntity, runtimeKey)
            ActionNotifyGraphPhase.EXIT -> {
                // 退出时不刷新；关闭由 execute 的退出流程完成。
            }
        }
        // Defense windows are opened and refreshed but never sampled; EXIT frames never sample.
        if (role == HitboxWindowRuntime.WindowRole.DEFENSE || frame.phase == ActionNotifyGraphPhase.EXIT) {
            return
        }
        if (!HitboxWindowRuntime.isReady(runtimeKey)) {
            // 未就绪时跳过采样。
            return
        }
        // The entity position is passed as both positions of the sample.
        val origin = currentEntity.position()
        val sample = HitboxWindowRuntime.sample(currentEntity, runtimeKey, origin, origin) ?: return
        // Every observed contact becomes an event carrying this window's custom fields and the
        // sample's payload.
        val events = sample.observedContacts.map { contact ->
            ActionHitboxCollisionEvent(
                currentWindow = runtimeKey,
                objectType = contact.objectType,
                otherEntityId = contact.entityId,
                otherWindow = contact.targetWindow,
                position = contact.position,
                currentFields = config.customFields,
                otherFields = contact.targetFields,
                payload = sample.payload,
            )
        }
        // An attack's accepted body hits are confirmed once the graph has run without cancelling them.
        val commit = if (role == HitboxWindowRuntime.WindowRole.ATTACK) {
            // Plays the confirmed-hit sound only for accepted BODY contacts, looking each entity
            // up by id in the entity's level when the commit runs.
            Runnable {
                sample.acceptedContacts.filter { it.objectType == HitboxWindowRuntime.CollisionObjectType.BODY }.forEach {
                    ActionHitSoundRuntime.playConfirmedHit(currentEntity.level().getEntity(it.entityId), sample.payload)
                }
            }
        } else {
            null
        }
        // With hitOnce set (true by default), enqueue is asked to deduplicate the events.
        ActionHitboxCollisionRuntime.enqueue(
            runtimeState,
            events,
            commit = commit,
            deduplicate = config.hitOnce,
        )
    }

    /**
     * Checks run in the order DEFENSE, COLLISION, ATTACK, so a type with several hitbox
     * capabilities takes the first match.
     */
    private fun hitboxRole(typeId: String): HitboxWindowRuntime.WindowRole? = when {
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.DEFENSE_HITBOX) -> HitboxWindowRuntime.WindowRole.DEFENSE
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.COLLISION_HITBOX) -> HitboxWindowRuntime.WindowRole.COLLISION
        ActionWindowTypeRegistry.standard().hasCapability(typeId, ActionWindowCapability.ATTACK_HITBOX) -> HitboxWindowRuntime.WindowRole.ATTACK
        else -> null
    }

    /**
     * Builds the hitbox config from the window's typed fields. A shape with fewer than three
     * numbers, or of zero length, becomes a unit box: [0,0,0] has lengthSqr 0 and gives (1,1,1).
     * Role fields start from customPayload and override keys of the same name. For ATTACK, sound
     * fields are added only when hit_sound_id is non-blank; volume is clamped to at least 0 and
     * pitch to at least 0.0001, so a pitch of -1 becomes 0.0001. For DEFENSE, damageImmunity 1.5
     * becomes 1.0 and the mode defaults to "block".
     */
    internal fun preparationConfig(
        parameters: JsonObject,
        role: HitboxWindowRuntime.WindowRole,
    ): HitboxWindowRuntime.WindowConfig {
        val typed = actionWindowFields(parameters)
        val shape = actionWindowVec3(typed, "hitboxShape", Vec3(1.0, 1.0, 1.0)).let {
            if (it.lengthSqr() <= 0.0) Vec3(1.0, 1.0, 1.0) else it
        }
        val roleFields = LinkedHashMap<String, Any?>(HitboxCustomFields.fromJson(parameters.get("customPayload")))
        when (role) {
            HitboxWindowRuntime.WindowRole.ATTACK -> actionWindowString(typed, "hit_sound_id")?.let {
                roleFields["hit_sound_id"] = it
                roleFields["hit_sound_volume"] = actionWindowDouble(typed, "hit_sound_volume", 1.0).coerceAtLeast(0.0)
                roleFields["hit_sound_pitch"] = actionWindowDouble(typed, "hit_sound_pitch", 1.0).coerceAtLeast(0.0001)
            }
            HitboxWindowRuntime.WindowRole.DEFENSE -> {
                actionWindowString(typed, "defenseId")?.let { roleFields["defense_id"] = it }
                roleFields["defense_mode"] = actionWindowString(typed, "defenseMode") ?: "block"
                roleFields["damage_immunity"] = actionWindowDouble(typed, "damageImmunity", 1.0).coerceIn(0.0, 1.0)
                roleFields["window_fields"] = HitboxCustomFields.fromJson(typed)
            }
            HitboxWindowRuntime.WindowRole.COLLISION -> {
                actionWindowString(typed, "collisionId")?.let { roleFields["collision_id"] = it }
                roleFields["window_fields"] = HitboxCustomFields.fromJson(typed)
            }
        }
        // ATTACK detects every object type and DEFENSE only attack boxes. COLLISION ignores bodies
        // unless detectBody is true, and detects the other three types unless they are turned off.
        val objectTypes = when (role) {
            HitboxWindowRuntime.WindowRole.ATTACK -> HitboxWindowRuntime.CollisionObjectType.entries.toSet()
            HitboxWindowRuntime.WindowRole.DEFENSE -> setOf(HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
            HitboxWindowRuntime.WindowRole.COLLISION -> buildSet {
                if (actionWindowBoolean(typed, "detectBody", false)) {
                    add(HitboxWindowRuntime.CollisionObjectType.BODY)
                }
                if (actionWindowBoolean(typed, "detectAttackBox", true)) {
                    add(HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
                }
                if (actionWindowBoolean(typed, "detectDefenseBox", true)) {
                    add(HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX)
                }
                if (actionWindowBoolean(typed, "detectCollisionBox", true)) {
                    add(HitboxWindowRuntime.CollisionObjectType.COLLISION_BOX)
                }
            }
        }
        // noVolume can be true only for DEFENSE windows; other roles always get false.
        return HitboxWindowRuntime.WindowConfig(
            hitOnce = actionWindowBoolean(typed, "hitOnce", true),
            shape = shape,
            offset = actionWindowVec3(typed, "hitboxOffset", Vec3.ZERO),
            sourceBone = actionWindowString(typed, "sourceBone"),
            sourceSocket = actionWindowString(typed, "sourceSocket"),
            maxTargets = 4,
            customFields = HitboxCustomFields.fromMap(roleFields) as Map<String, Any>,
            role = role,
            detectedObjectTypes = objectTypes,
            noVolume = role == HitboxWindowRuntime.WindowRole.DEFENSE && actionWindowBoolean(typed, "noVolume", false),
        )
    }

    /**
     * Uses a non-blank windowId from the typed fields, or else the window's id as a string. It
     * must agree with frameWindowId so that discard and frames build the same runtime key.
     */
    internal fun preparationWindowId(preparation: ActionNotifyGraphPreparation): String =
        actionWindowString(actionWindowFields(preparation.window.parameters), "windowId")
            ?: preparation.window.id.toString()

    private fun frameWindowId(frame: ActionNotifyGraphFrame): String =
        actionWindowString(actionWindowFields(frame.window.parameters), "windowId") ?: frame.window.id.toString()

    /**
     * Resolves the typed fields in order: a typedFields object; then payloadClass, a JSON string
     * whose typedFields object is used, or the whole parsed object when it has none; then the raw
     * parameters. An unparsable or non-object payloadClass falls through to the raw parameters.
     */
    private fun actionWindowFields(parameters: JsonObject): JsonObject {
        parameters.get("typedFields")?.takeIf(JsonElement::isJsonObject)?.let { return it.asJsonObject }
        parameters.get("payloadClass")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.let { encoded ->
                runCatching { JsonParser.parseString(encoded) }.getOrNull()?.takeIf(JsonElement::isJsonObject)?.let { value ->
                    value.asJsonObject.get("typedFields")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: value.asJsonObject
                }?.let { return it }
            }
        return parameters
    }

    /**
     * Needs an array of at least three numbers; extra elements are ignored, and any conversion
     * failure returns the fallback.
     */
    private fun actionWindowVec3(fields: JsonObject, name: String, fallback: Vec3): Vec3 {
        val array = fields.get(name)?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return fallback
        if (array.size() < 3) return fallback
        return runCatching {
            Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble)
        }.getOrDefault(fallback)
    }

    /**
     * A missing key or a value that fails conversion gives the fallback.
     */
    private fun actionWindowBoolean(fields: JsonObject, name: String, fallback: Boolean): Boolean =
        runCatching { fields.get(name)?.asBoolean }.getOrNull() ?: fallback

    /**
     * NaN and infinite values also give the fallback, so the clamps in preparationConfig always
     * get finite numbers.
     */
    private fun actionWindowDouble(fields: JsonObject, name: String, fallback: Double): Double =
        runCatching { fields.get(name)?.asDouble }.getOrNull()?.takeIf { it.isFinite() } ?: fallback

    /**
     * Blank or whitespace-only strings and failed conversions read as absent.
     */
    private fun actionWindowString(fields: JsonObject, name: String): String? =
        runCatching { fields.get(name)?.asString?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull()

    /**
     * A storage failure is rethrown, a missing graph and a root that is not a JSON object each
     * throw, and the exception reaches execute's catch block.
     */
    private fun loadOfficialGraph(graphRef: String): JsonObject {
        val source = storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: throw IllegalStateException("通知子图不存在：$graphRef")
        val parsed = JsonParser.parseString(source)
        if (!parsed.isJsonObject) {
            throw IllegalArgumentException("通知子图根结构无效：$graphRef")
        }
        return parsed.asJsonObject
    }

    /**
     * 在图的副本中，把通知入口节点与当前阶段对应的输出（exec/update/exit）复制到 `exec` 输出上。
     */
    private fun routeEntryForPhase(graph: JsonObject, phase: ActionNotifyGraphPhase): JsonObject {
        val routed = graph.deepCopy()
        // A graph without an execution array is returned as an unchanged copy.
        val execution = routed.getAsJsonArray(EXECUTION_KEY) ?: return routed
        val selectedOutput = when (phase) {
            ActionNotifyGraphPhase.ENTER -> ENTRY_EXEC_PORT
            ActionNotifyGraphPhase.UPDATE -> ENTRY_UPDATE_PORT
            ActionNotifyGraphPhase.EXIT -> ENTRY_EXIT_PORT
        }
        for (element in execution) {
            val node = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: continue
            if (node.get(TYPE_KEY)?.asString != ENTRY_NODE_TYPE) {
                continue
            }
            // Entry nodes without outputs are skipped here, while routeEntryForCollision creates
            // outputs for them.
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: continue
            // When the selected port is missing, exec becomes an empty array, so the entry starts
            // nothing in that phase. ENTER copies exec onto itself.
            outputs.add(ENTRY_EXEC_PORT, outputs.getAsJsonArray(selectedOutput)?.deepCopy() ?: JsonArray())
        }
        return routed
    }

    /**
     * 在图的副本中，把碰撞入口节点与碰撞对象类型对应的输出复制到 `exec` 输出上；
     * 节点缺少 outputs 时补一个空对象。
     */
    private fun routeEntryForCollision(
        graph: JsonObject,
        objectType: HitboxWindowRuntime.CollisionObjectType,
    ): JsonObject {
        val routed = graph.deepCopy()
        val execution = routed.getAsJsonArray(EXECUTION_KEY) ?: return routed
        // Maps each collision object type to the collision entry's output port that is copied onto
        // exec.
        val selectedOutput = when (objectType) {
            HitboxWindowRuntime.CollisionObjectType.BODY -> COLLISION_BODY_PORT
            HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX -> COLLISION_ATTACK_PORT
            HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX -> COLLISION_DEFENSE_PORT
            HitboxWindowRuntime.CollisionObjectType.COLLISION_BOX -> COLLISION_COLLISION_PORT
        }
        for (element in execution) {
            val node = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: continue
            if (node.get(TYPE_KEY)?.asString != COLLISION_ENTRY_NODE_TYPE) {
                continue
            }
            val outputs = node.getAsJsonObject(OUTPUTS_KEY) ?: JsonObject().also { node.add(OUTPUTS_KEY, it) }
            outputs.add(ENTRY_EXEC_PORT, outputs.getAsJsonArray(selectedOutput)?.deepCopy() ?: JsonArray())
        }
        return routed
    }

    /**
     * True when any node in the execution array has the collision entry type; non-object elements
     * are skipped.
     */
    private fun hasCollisionEntry(graph: JsonObject): Boolean {
        val execution = graph.getAsJsonArray(EXECUTION_KEY) ?: return false
        return execution.any { element ->
            element.takeIf(JsonElement::isJsonObject)?.asJsonObject?.get(TYPE_KEY)?.asString == COLLISION_ENTRY_NODE_TYPE
        }
    }

    /**
     * The PROPERTY_ names equal the property keys that EngineActionNotifyBlueprintRunner writes
     * into the node context.
     */
    companion object {
        private val LOGGER: Logger = LogManager.getLogger(ActionNotifyGraphBlueprintExecutor::class.java)

        const val PROPERTY_ACTION_ID = "action_id"
        const val PROPERTY_GRAPH_REF = "notify_graph_ref"
        const val PROPERTY_WINDOW_ID = "window_id"
        const val PROPERTY_WINDOW_EXECUTION_ID = "window_execution_id"
        const val PROPERTY_WINDOW_START_TICK = "window_start_tick"
        const val PROPERTY_WINDOW_TYPE = "window_type"
        const val PROPERTY_WINDOW_PARAMETERS = "window_parameters"
        const val PROPERTY_WINDOW_RUNTIME_STATE = "window_runtime_state"
        const val PROPERTY_ACTION_HITBOX_SCOPE = "action_hitbox_scope"
        const val PROPERTY_WINDOW_CONTROL = "window_control"
        const val PROPERTY_PHASE = "phase"
        const val PROPERTY_ANIMATION_TIME = "animation_time"
        const val PROPERTY_ANIMATION_DELTA = "animation_delta"
        const val PROPERTY_WINDOW_ELAPSED = "window_elapsed"
        const val PROPERTY_WINDOW_PROGRESS = "window_progress"
        const val PROPERTY_CYCLE = "cycle"
        const val PROPERTY_EXIT_REASON = "exit_reason"
        const val PROPERTY_COLLISION_ENTRY_AVAILABLE = "collision_entry_available"
        const val PROPERTY_COLLISION_CURRENT_WINDOW = "collision_current_window"
        const val PROPERTY_COLLISION_TYPE = "collision_type"
        const val PROPERTY_COLLISION_OTHER_ENTITY_ID = "collision_other_entity_id"
        const val PROPERTY_COLLISION_OTHER_WINDOW = "collision_other_window"
        const val PROPERTY_COLLISION_POSITION = "collision_position"
        const val PROPERTY_COLLISION_CURRENT_FIELDS = "collision_current_fields"
        const val PROPERTY_COLLISION_OTHER_FIELDS = "collision_other_fields"
        const val PROPERTY_COLLISION_PAYLOAD = "collision_payload"

        private const val EVENT_TYPE = "dbe_npc:on_action_notify"
        private const val COLLISION_EVENT_TYPE = "dbe_npc:on_hitbox_collision"
        private const val ENTRY_NODE_TYPE = EVENT_TYPE
        private const val COLLISION_ENTRY_NODE_TYPE = COLLISION_EVENT_TYPE
        private const val EXECUTION_KEY = "execution"
        private const val TYPE_KEY = "type"
        private const val OUTPUTS_KEY = "outputs"
        private const val ENTRY_EXEC_PORT = "exec"
        private const val ENTRY_UPDATE_PORT = "update"
        private const val ENTRY_EXIT_PORT = "exit"
        private const val COLLISION_BODY_PORT = "attack_body"
        private const val COLLISION_ATTACK_PORT = "attack_attack"
        private const val COLLISION_DEFENSE_PORT = "attack_defense"
        private const val COLLISION_COLLISION_PORT = "collision_collision"
        private const val HIT_STOP_CONTEXT_NODE_ID = "dbe_npc:action_hit_stop_context"
        private const val HIT_STOP_CONTEXT_TARGETS = "targets"
        private const val HIT_POINT_CONTEXT_NODE_ID = "dbe_npc:action_hit_point_context"
        private const val HIT_POINT_CONTEXT_POSITION = "position"

        private const val DEFAULT_MAX_TARGETS = 4

        /**
         * Stores hit-stop targets as runtime data under a fixed node id; null is stored as an
         * empty list.
         */
        @JvmStatic
        fun publishHitStopTargets(context: NodeContext, targets: Any?) {
            context.setRuntimeData(
                HIT_STOP_CONTEXT_NODE_ID,
                HIT_STOP_CONTEXT_TARGETS,
                targets ?: emptyList<Any>(),
            )
        }

        /**
         * Returns an empty list when no targets have been published.
         */
        @JvmStatic
        fun hitStopTargets(context: NodeContext): Any =
            context.getRuntimeData(HIT_STOP_CONTEXT_NODE_ID, HIT_STOP_CONTEXT_TARGETS, emptyList<Any>())

        /**
         * The position is stored wrapped in an Optional, so a null position is stored as an empty
         * Optional.
         */
        @JvmStatic
        fun publishHitPosition(context: NodeContext, position: Vec3?) {
            context.setRuntimeData(
                HIT_POINT_CONTEXT_NODE_ID,
                HIT_POINT_CONTEXT_POSITION,
                Optional.ofNullable(position),
            )
        }

        /**
         * Unwraps the stored Optional; a missing entry, an empty Optional or a value that is not a
         * Vec3 all give null.
         */
        @JvmStatic
        fun hitPosition(context: NodeContext): Vec3? =
            (context.getRuntimeData(
                HIT_POINT_CONTEXT_NODE_ID,
                HIT_POINT_CONTEXT_POSITION,
                Optional.empty<Vec3>(),
            ) as? Optional<*>)?.orElse(null) as? Vec3
    }
}

/**
 * 判断 window runtime 是否应在 exit 前回收 window authority：
 * 仅在 EXIT 阶段且退出原因不是自然结束时成立。
 */
internal fun shouldRetireWindowAuthorityBeforeExit(
    phase: ActionNotifyGraphPhase,
    exitReason: ActionWindowExitReason?
): Boolean =
    phase == ActionNotifyGraphPhase.EXIT &&
        exitReason != ActionWindowExitReason.NATURAL
