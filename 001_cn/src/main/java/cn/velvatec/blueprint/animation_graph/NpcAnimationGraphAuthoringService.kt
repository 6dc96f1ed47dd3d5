/*
 * Handles the animation graph editor's server requests. Each edit runs inside operation(), which
 * checks permission level 2 and turns any exception into a failed EditResult. Stored sources are
 * compiled with the authoring or asset codec and validated, then registered or replaced in
 * GraphRegistry together with their internal graphs, and the affected server controllers are
 * refreshed. Binding attaches a registered graph to a player through the player services, or to an
 * NPC after a model compatibility check, and can persist that binding. Saves pass through
 * per-player drafts that are staged and then committed. Internal graphs created while editing stay
 * temporary until their owner is saved or rolled back.
 */
package cn.velvatec.blueprint.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore.AnimationGraphSource
import cn.velvatec.storage.animation_graph.AnimationGraphSaveDrafts
import cn.velvatec.storage.animation_graph.AnimationGraphTemporaryFiles
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidationException
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidator
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity

/**
 * Server side of the animation graph editor: creates, copies, renames, deletes, saves and loads the
 * graphs kept in [AnimationGraphFileStore], registers them as runtime graphs and binds them to NPCs
 * and players. Every operation answers with an [EditResult]; failures never throw to the caller.
 */
object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("NpcAnimationGraphAuthoring")
    /**
     * Role used when the client sends a blank role; roles are trimmed and lowercased before any
     * comparison.
     */
    private const val DEFAULT_ROLE = "animation"
    /**
     * Minimum server permission level checked by listGraphs and by every operation.
     */
    private const val REQUIRED_PERMISSION = 2

    /**
     * One reply: ok and message give the outcome, and the JSON fields carry the compiled runtime
     * graph and its sidecar config. The flags are set by success() and restore() when a graph was
     * reloaded or bound.
     */
    data class EditResult(
        val entityId: Int,
        val blueprintName: String,
        val ok: Boolean,
        val message: String,
        val openEditor: Boolean = false,
        val blueprintJson: String = "",
        val configJson: String = "",
        val graphRole: String = DEFAULT_ROLE,
        val modelIndex: String = "",
        val rebindClientEntity: Boolean = false,
        val refreshClientControllers: Boolean = false,
        val saveResult: Boolean = false,
        val runtimeRefreshed: Boolean = false,
    )

    /**
     * One list row; parentGraphIds holds at most one id, the copied_from value that copy()
     * records.
     */
    data class GraphEntry(
        val blueprintName: String,
        val graphId: String,
        val modelIndex: String,
        val skeletonId: String,
        val parentGraphIds: List<String>,
        val displayName: String,
    )

    /**
     * Graphs of one role; when permission is missing, entries is empty and message says why.
     */
    data class ListResult(
        val entityId: Int,
        val graphRole: String,
        val entries: List<GraphEntry>,
        val message: String,
    )

    /** Raised inside an operation to end it with a failure result carrying [message]. */
    private class EditFailure(message: String) : RuntimeException(message)

    /**
     * Only sources whose normalized role matches are listed. The display name falls back to the
     * blueprint name when it is missing or blank.
     */
    fun listGraphs(player: ServerPlayer, payload: C2SRequestNpcAnimationGraphListPayload): ListResult {
        val role = normalizeRole(payload.graphRole)
        if (!player.hasPermissions(REQUIRED_PERMISSION)) {
            return ListResult(payload.entityId, role, emptyList(), "Animation graph list requires permission level 2.")
        }
        val entries = AnimationGraphFileStore.listSources()
            .filter { it.graphRole == role }
            .map { source ->
                GraphEntry(
                    blueprintName = source.blueprintName,
                    graphId = source.graphId.toString(),
                    modelIndex = source.modelIndex,
                    skeletonId = source.skeletonId,
                    parentGraphIds = listOfNotNull(source.config.metadataString(COPIED_FROM_KEY)),
                    displayName = source.config.stringOrNull("display_name").orEmpty().ifBlank { source.blueprintName },
                )
            }
        /**
         * An empty message marks success.
         */
        return ListResult(payload.entityId, role, entries, "")
    }

    /**
     * Opens the graph stored under the blueprint name, or creates it with graphId when no graph has
     * that name; either way the graph is bound to the entity and the editor opens.
     */
    fun createOrOpen(player: ServerPlayer, payload: C2SCreateNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, payload.blueprintName, payload.graphRole) { role ->
            val blueprintName = requireBlueprintName(payload.blueprintName)
            // The entity is required even for an existing graph, because both paths end by binding
            // to it.
            val entity = requireEntity(player, payload.entityId)
            // Lookup is by blueprint name first; payload.graphId is read only when no stored graph
            // has that name.
            val existing = AnimationGraphFileStore.readByBlueprintName(blueprintName)
            if (existing != null) {
                val definition = load(existing)
                // persist = true stores the binding on the player or NPC, which restorePersisted*
                // later reads back.
                val modelIndex = bind(entity, existing.graphId, existing.blueprintName, definition, persist = true)
                return@operation success(entity.id, existing, definition, "Loaded animation blueprint '$blueprintName' as ${existing.graphId}.",
                    openEditor = true, boundModel = modelIndex)
            }
            val graphId = requireGraphId(payload.graphId)
            // An id already taken is refused rather than overwritten.
            if (AnimationGraphFileStore.exists(graphId)) throw EditFailure("Animation graph $graphId already exists.")
            // A fresh template is built for the entity's current model and written to storage
            // before it is compiled and bound.
            val source = newSource(graphId, blueprintName, role, targetModelIndex(entity))
            AnimationGraphFileStore.write(source)
            val definition = load(source)
            val modelIndex = bind(entity, graphId, blueprintName, definition, persist = true)
            success(entity.id, source, definition, "Created animation blueprint '$blueprintName' and loaded $graphId.",
                openEditor = true, boundModel = modelIndex)
        }

    /** Copies a stored graph with all its internal graphs under a new, unused id and blueprint name. */
    fun copy(player: ServerPlayer, payload: C2SCopyNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, "", payload.graphRole) { _ ->
            val sourceId = requireGraphId(payload.sourceGraphId)
            // The source must be stored; its internal graphs are copied along with it.
            val source = AnimationGraphFileStore.read(sourceId) ?: throw EditFailure("Animation graph $sourceId not found.")
            // Picks the first free id: for pack:walk it tries pack:walk_copy, then
            // pack:walk_copy_2, pack:walk_copy_3 and so on, because index 1 uses the bare suffix.
            var index = 1
            var targetId: ResourceLocation
            do {
                targetId = ResourceLocation.fromNamespaceAndPath(sourceId.namespace, sourceId.path + if (index == 1) "_copy" else "_copy_$index")
                index++
            } while (AnimationGraphFileStore.exists(targetId))
            // Children are the stored sources whose owner id is the source id; each is rebased
            // under the new id below.
            val children = internalSources(sourceId)
            val copied = rebased(source, sourceId, targetId, uniqueBlueprintName("${source.blueprintName}_copy"))
            // rebased() returns freshly parsed JSON, so this write into metadata does not touch
            // the source's config; listGraphs reads the value back as the parent id.
            copied.config.metadataObject().addProperty(COPIED_FROM_KEY, sourceId.toString())
            AnimationGraphFileStore.write(copied)
            children.forEach { child ->
                AnimationGraphFileStore.write(rebased(child, sourceId, targetId, uniqueBlueprintName("${child.blueprintName}_copy")))
            }
            // The copy and its children are written but not compiled, registered or bound.
            EditResult(
                entityId = payload.entityId,
                blueprintName = copied.blueprintName,
                ok = true,
                message = "Copied animation graph $sourceId as '${copied.blueprintName}' with ${children.size} child graph(s).",
                configJson = AnimationGraphFileStore.prettyJson(copied.config),
                graphRole = copied.graphRole,
                modelIndex = copied.modelIndex,
            )
        }

    /** Deletes a stored graph with its internal graphs; entities bound to it lose the binding. */
    fun delete(player: ServerPlayer, payload: C2SDeleteNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, payload.blueprintName, payload.graphRole) { role ->
            val source = payload.graphId.takeIf(String::isNotBlank)?.let { AnimationGraphFileStore.read(requireGraphId(it)) }
                ?: AnimationGraphFileStore.readByBlueprintName(payload.blueprintName)
                ?: throw EditFailure("Animation graph ${payload.graphId.ifBlank { payload.blueprintName }} not found.")
            // The graph id is used when it is non-blank, otherwise the blueprint name. A false
            // result from the store ends the operation as a failure.
            if (!AnimationGraphFileStore.delete(source.graphId)) {
                throw EditFailure("Failed to delete animation graph ${source.graphId}.")
            }
            // Only the requesting entity is checked. Its binding is cleared only when it resolves
            // to the deleted id: an NPC's config binding is set to null, and a player is unbound
            // through the player service.
            when (val entity = player.serverLevel().getEntity(payload.entityId)) {
                is BlankNpcEntity -> entity.getNpcModelConfig().takeIf { it.resolveAnimationGraphId() == source.graphId }
                    ?.setAnimationGraphBinding(null, null)
                is ServerPlayer -> if (PlayerModelBindingService.savedBinding(entity).resolveAnimationGraphId() == source.graphId) {
                    PlayerAnimationGraphBindingService.unbind(entity)
                }
            }
            EditResult(payload.entityId, source.blueprintName, true, "Deleted animation graph ${source.graphId} from '${source.blueprintName}'.", graphRole = role)
        }

    /** Gives a stored graph a new display name; its id, blueprint name and files stay. */
    fun rename(player: ServerPlayer, payload: C2SRenameNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, "", payload.graphRole) { _ ->
            val graphId = requireGraphId(payload.graphId)
            // The graph must be stored under the exact id; blueprint names are not consulted here.
            val source = AnimationGraphFileStore.read(graphId) ?: throw EditFailure("Animation graph $graphId not found.")
            // A blank name ends the operation as a failure through EditFailure.
            val displayName = payload.displayName.trim().ifBlank { throw EditFailure("Animation graph display name is required.") }
            // The config is deep-copied before display_name is set, so the source read above is
            // left unchanged. Nothing is recompiled or re-registered.
            val config = source.config.deepCopy().apply { addProperty("display_name", displayName) }
            AnimationGraphFileStore.write(source.copy(config = config))
            EditResult(
                entityId = payload.entityId,
                blueprintName = source.blueprintName,
                ok = true,
                message = "Renamed animation graph $graphId to '$displayName'.",
                configJson = AnimationGraphFileStore.prettyJson(config),
                graphRole = source.graphRole,
                modelIndex = source.modelIndex,
            )
        }

    /** Loads the stored graph of a blueprint again and, when asked, binds it to the entity. */
    fun reload(player: ServerPlayer, payload: C2SReloadNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, payload.blueprintName, payload.graphRole) { _ ->
            val blueprintName = requireBlueprintName(payload.blueprintName)
            // A reload reads the stored files, not client drafts.
            val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
                ?: throw EditFailure("Animation blueprint '$blueprintName' not found.")
            // The graph and its children are recompiled and re-registered even when bindToEntity
            // is false; a null modelIndex then keeps rebindClientEntity false in success().
            val definition = load(source)
            val modelIndex = if (payload.bindToEntity) {
                bind(requireEntity(player, payload.entityId), source.graphId, source.blueprintName, definition, persist = true)
            } else {
                null
            }
            success(payload.entityId, source, definition, "Loaded animation blueprint '$blueprintName' as ${source.graphId}.", boundModel = modelIndex)
        }

    /**
     * Opens a graph in the editor, creating it when it is missing and createIfMissing is set. A
     * created internal graph is seeded from the copy source (its unsaved draft first) and stays
     * temporary until its owner is saved.
     */
    fun resolveOrCreate(player: ServerPlayer, payload: C2SResolveNpcAnimationGraphPayload): EditResult =
        operation(player, payload.entityId, "", payload.graphRole) { role ->
            val graphId = requireGraphId(payload.graphId)
            // A missing graph is created, written at once and staged as temporary for this player,
            // so rollbackTempFiles can delete it if the owner is never saved.
            val source = AnimationGraphFileStore.read(graphId) ?: run {
                if (!payload.createIfMissing) throw EditFailure("Animation graph $graphId not found.")
                val created = createResolved(player, graphId, role, payload)
                AnimationGraphFileStore.write(created)
                AnimationGraphTemporaryFiles.stage(player.uuid, listOf(created))
                created
            }
            // A graph that does not compile yet still opens, so it can be fixed in the editor.
            val definition = runCatching { load(source) }
                .onFailure { LOGGER.warn("[AnimGraphAuthoring] open without runtime graph graphId={} reason={}", graphId, it.message) }
                .getOrNull()
            // A client draft config wins when it parses as a JSON object; otherwise the stored
            // config is sent.
            val configJson = payload.draftConfigJson.takeIf { parseObject(it) != null }
                ?: AnimationGraphFileStore.prettyJson(source.config)
            // When compilation failed, blueprintJson is empty and refreshClientControllers is
            // false.
            EditResult(
                entityId = payload.entityId,
                blueprintName = source.blueprintName,
                ok = true,
                message = "",
                openEditor = true,
                blueprintJson = definition?.let(::runtimeJson).orEmpty(),
                configJson = configJson,
                graphRole = source.graphRole,
                modelIndex = source.modelIndex,
                refreshClientControllers = definition != null,
            )
        }

    /**
     * Saves the sidecar config (and the blueprint and internal graph drafts when sent) of a
     * blueprint: everything is validated, staged as drafts, committed, and the graph is loaded
     * again. The internal graphs created while editing stop being temporary.
     */
    fun saveConfig(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphConfigPayload): EditResult =
        operation(player, payload.entityId, payload.blueprintName, payload.graphRole) { _ ->
            val blueprintName = requireBlueprintName(payload.blueprintName)
            val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
                ?: throw EditFailure("Animation blueprint '$blueprintName' not found.")
            // The config must be a JSON object, while a blank blueprintJson keeps the stored
            // blueprint.
            val config = parseObject(payload.configJson) ?: throw EditFailure("Animation graph config must be a JSON object.")
            val blueprint = if (payload.blueprintJson.isBlank()) {
                source.blueprint
            } else {
                parseObject(payload.blueprintJson) ?: throw EditFailure("Animation graph blueprint override must be a JSON object.")
            }
            // The owner id scopes which internal drafts are accepted and which temporary files get
            // confirmed.
            val owner = AnimationGraphFileStore.ownerGraphId(source.graphId)
            val updated = source.copy(blueprint = blueprint, config = config)
            val internalDrafts = parseInternalDrafts(payload.internalBlueprintDraftsJson, owner, source)
            // The main graph and every internal draft are compiled and validated before anything
            // is staged, so a validation error leaves storage untouched.
            val definition = compile(updated)
            val internalDefinitions = internalDrafts.map(::compile)
            val staged = listOf(updated) + internalDrafts
            // Drafts are staged under the player's id and then committed into a list before any
            // file is written. A draft missing at commit fails the save with no file written.
            staged.forEach { AnimationGraphSaveDrafts.stage(player.uuid, it) }
            staged.map { draft ->
                AnimationGraphSaveDrafts.commit(player.uuid, draft.graphId)
                    ?: throw EditFailure("Animation graph save draft was lost before commit.")
            }.forEach(AnimationGraphFileStore::write)
            // Internal graphs created under this owner since the last save stop being temporary,
            // so a later rollback no longer deletes them.
            AnimationGraphTemporaryFiles.confirmOwner(player.uuid, owner)
            // Internal definitions are registered ahead of the main one, the same order load()
            // uses.
            register(internalDefinitions + definition)
            success(payload.entityId, updated, definition, "Saved animation graph ${updated.graphId}.")
        }

    /**
     * Blend spaces are kept in the owner graph's config, so internal graphs are refused. The role
     * is always the default.
     */
    fun saveBlendSpaces(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphBlendSpacesPayload): EditResult =
        operation(player, payload.entityId, payload.blueprintName, DEFAULT_ROLE) { _ ->
            val blueprintName = requireBlueprintName(payload.blueprintName)
            val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
                ?: throw EditFailure("Animation blueprint '$blueprintName' not found.")
            if (AnimationGraphFileStore.isInternalGraphId(source.graphId)) {
                throw EditFailure("Blend spaces can only be saved on a main animation graph.")
            }
            // A parse error and non-array JSON both give the same failure message.
            val spaces = runCatching { JsonParser.parseString(payload.blendSpacesJson) }.getOrNull()
                ?.takeIf(JsonElement::isJsonArray)?.asJsonArray
                ?: throw EditFailure("Blend space payload must be a JSON array.")
            // add replaces any existing blend_spaces entry, but only on the copy.
            val config = source.config.deepCopy().apply { add("blend_spaces", spaces) }
            // The lambda compiles the source with the candidate config and is passed to the
            // store's write.
            AnimationGraphFileStore.writeOwnerBlendSpaces(source.graphId, config) { compile(source.copy(config = it)) }
            // The saved source is read back and loaded, so the reply reflects what the store now
            // holds.
            val saved = AnimationGraphFileStore.read(source.graphId) ?: throw EditFailure("Animation graph ${source.graphId} not found.")
            success(payload.entityId, saved, load(saved), "Saved animation graph blend spaces.")
        }

    /** Removes the internal graphs this player created for the owner of graphId since its last save. */
    fun rollbackTempFiles(player: ServerPlayer, payload: C2SRollbackNpcAnimationGraphTempFilesPayload) {
        // An id that cannot be parsed is ignored without a reply.
        val graphId = ResourceLocation.tryParse(payload.graphId.trim()) ?: return
        // A failed delete, whether it returns false or throws, only leaves that file out of the
        // logged count.
        val removed = AnimationGraphTemporaryFiles.rollbackOwner(player.uuid, graphId)
            .count { runCatching { AnimationGraphFileStore.delete(it.graphId) }.getOrDefault(false) }
        LOGGER.debug("[AnimGraphAuthoring] rollback temp files player={} owner={} removed={}", player.name.string, graphId, removed)
    }

    /** Loads and binds the graph persisted in an NPC's model config; no binding gives no result. */
    fun restorePersistedAnimationBinding(level: ServerLevel, entity: BlankNpcEntity): List<EditResult> {
        // The graph id and blueprint name persisted in the NPC's model config drive the restore.
        val config = entity.getNpcModelConfig()
        return restore(entity, config.resolveAnimationGraphId(), config.resolveAnimationGraphBlueprintName())
    }

    /** Loads and binds the graph persisted for a player; no binding gives no result. */
    fun restorePersistedPlayerAnimationBinding(level: ServerLevel, player: ServerPlayer): List<EditResult> {
        // The graph id and blueprint name come from the player's saved model binding.
        val binding = PlayerModelBindingService.savedBinding(player)
        return restore(player, binding.resolveAnimationGraphId(), binding.resolveAnimationGraphBlueprintName())
    }

    private fun restore(entity: Entity, graphId: ResourceLocation?, blueprintName: String?): List<EditResult> {
        // With nothing persisted the result is an empty list, not a failure.
        if (graphId == null && blueprintName == null) return emptyList()
        // The stored graph id is tried first, then the blueprint name; source stays null when
        // neither finds stored files.
        val source = graphId?.let(AnimationGraphFileStore::read) ?: blueprintName?.let(AnimationGraphFileStore::readByBlueprintName)
        val result = runCatching {
            // Without a source, the persisted graph id is still used, so an already registered
            // graph can be bound without its files.
            val id = source?.graphId ?: graphId ?: throw EditFailure("Animation blueprint '$blueprintName' not found.")
            // A graph already registered is reused; only a missing one is compiled from storage.
            val definition = GraphRegistry.get(id) ?: source?.let(::load) ?: throw EditFailure("Animation graph $id not found.")
            // persist = false reapplies the stored binding without writing it again.
            val modelIndex = bind(entity, id, source?.blueprintName ?: blueprintName, definition, persist = false)
            EditResult(
                entityId = entity.id,
                blueprintName = source?.blueprintName ?: blueprintName.orEmpty(),
                ok = true,
                message = "",
                blueprintJson = runtimeJson(definition),
                configJson = source?.config?.let(AnimationGraphFileStore::prettyJson).orEmpty(),
                graphRole = source?.graphRole ?: DEFAULT_ROLE,
                modelIndex = modelIndex.toString(),
                rebindClientEntity = true,
            )
        }.getOrElse { failure(entity.id, blueprintName.orEmpty(), DEFAULT_ROLE, it) }
        // Once something was persisted, the list holds exactly one result, success or failure.
        return listOf(result)
    }

    /**
     * Because the function is inline, body can finish early with return@operation. The role is
     * normalized once and handed to body. Any Exception, EditFailure included, becomes a failure
     * result carrying the request's entity id and blueprint name.
     */
    private inline fun operation(
        player: ServerPlayer,
        entityId: Int,
        blueprintName: String,
        graphRole: String,
        body: (String) -> EditResult,
    ): EditResult {
        val role = normalizeRole(graphRole)
        if (!player.hasPermissions(REQUIRED_PERMISSION)) {
            return EditResult(entityId, blueprintName, false, "Animation graph editing requires permission level 2.", graphRole = role)
        }
        return try {
            body(role)
        } catch (error: Exception) {
            failure(entityId, blueprintName, role, error)
        }
    }

    /**
     * EditFailure is an expected outcome and is not logged; other errors are logged as warnings.
     */
    private fun failure(entityId: Int, blueprintName: String, role: String, error: Throwable): EditResult {
        if (error !is EditFailure) LOGGER.warn("[AnimGraphAuthoring] operation failed blueprint={} error={}", blueprintName, error.toString())
        // Validation errors are cut to the first three, each written as 'type: message' and joined
        // by '; '; other errors use their message, or the class name when there is none.
        val message = when (error) {
            is GraphValidationException -> "Animation graph validation failed: " +
                error.errors.take(3).joinToString("; ") { "${it.type}: ${it.message}" }
            else -> error.message ?: error.javaClass.simpleName
        }
        return EditResult(entityId, blueprintName, false, message, graphRole = role)
    }

    /**
     * modelIndex reports the bound model when a bind happened and the source's stored index
     * otherwise. rebindClientEntity follows whether a bind happened.
     */
    private fun success(
        entityId: Int,
        source: AnimationGraphSource,
        definition: ParallelGraphDefinition,
        message: String,
        openEditor: Boolean = false,
        boundModel: ModelIndex? = null,
    ): EditResult = EditResult(
        entityId = entityId,
        blueprintName = source.blueprintName,
        ok = true,
        message = message,
        openEditor = openEditor,
        blueprintJson = runtimeJson(definition),
        configJson = AnimationGraphFileStore.prettyJson(source.config),
        graphRole = source.graphRole,
        modelIndex = boundModel?.toString() ?: source.modelIndex,
        rebindClientEntity = boundModel != null,
        refreshClientControllers = true,
        runtimeRefreshed = true,
    )

    /**
     * Authoring blueprints are decoded together with their sidecar config, while other blueprints
     * are read as plain graph assets without it. Validation errors are thrown as
     * GraphValidationException, which failure() summarizes.
     */
    private fun compile(source: AnimationGraphSource): ParallelGraphDefinition {
        val definition = if (ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(source.blueprint)) {
            ForMcAnimationGraphAuthoringCodec.decode(source.graphId, source.blueprint, source.config)
        } else {
            SparkGraphAssetCodec.decode(source.graphId, source.blueprint)
        }
        GraphValidator.validate(definition)
        return definition
    }

    /** Compiles a graph with the internal graphs stored under it and registers them all. */
    private fun load(source: AnimationGraphSource): ParallelGraphDefinition {
        val definition = compile(source)
        // An internal graph compiles alone, and an owner also compiles every internal graph stored
        // under it.
        val children = if (AnimationGraphFileStore.isInternalGraphId(source.graphId)) emptyList() else internalSources(source.graphId)
        // Children come first in the list, so they are registered before the owner.
        register(children.map(::compile) + definition)
        return definition
    }

    /**
     * Every definition is registered or replaced before any refresh runs, so each refresh sees the
     * whole new set.
     */
    private fun register(definitions: List<ParallelGraphDefinition>) {
        definitions.forEach { definition ->
            if (GraphRegistry.contains(definition.id)) GraphRegistry.replace(definition.id, definition) else GraphRegistry.register(definition)
        }
        definitions.forEach {
            GraphRuntimeReloader.refreshControllersAffectedByGraph(it.id, "npc_editor_animgraph_server_reload", side = GraphRuntimeReloader.RuntimeSide.SERVER)
        }
    }

    /**
     * Binds a registered graph to a player or an NPC and returns the model it was bound for. An
     * NPC's model must fit the graph; persist also stores the binding with the entity.
     */
    private fun bind(
        entity: Entity,
        graphId: ResourceLocation,
        blueprintName: String?,
        definition: ParallelGraphDefinition,
        persist: Boolean,
    ): ModelIndex {
        // Only players and BlankNpcEntity can be bound; any other entity fails.
        when (entity) {
            is ServerPlayer -> {
                // Players get no model validation; the player service decides whether the runtime
                // bind succeeds.
                if (persist) PlayerModelBindingService.saveAnimationGraphBinding(entity, graphId, blueprintName)
                if (!PlayerAnimationGraphBindingService.bindRuntime(entity, graphId)) {
                    throw EditFailure("Animation graph $graphId could not be bound to player ${entity.name.string}.")
                }
                return PlayerModelBindingService.currentModelIndex(entity)
            }
            is BlankNpcEntity -> {
                val config = entity.getNpcModelConfig()
                val modelIndex = config.resolveModelIndex()
                // The NPC's resolved model must satisfy the graph; only the first three errors go
                // into the message.
                try {
                    GraphValidator.validateWithModel(definition, OModel.getOrEmpty(modelIndex))
                } catch (error: GraphValidationException) {
                    throw EditFailure("Animation graph $graphId is not compatible with model $modelIndex: " +
                        error.errors.take(3).joinToString("; ") { "${it.type}: ${it.message}" })
                }
                // The binding is persisted only after the model check passes, so an incompatible
                // graph never replaces a saved NPC binding.
                if (persist) config.setAnimationGraphBinding(graphId, blueprintName)
                // The model is bound to the graph in the registry, then the NPC's controller is
                // switched to that model and bound explicitly to the graph id.
                GraphRegistry.bindModel(modelIndex, graphId)
                (entity as? IEntityAnimatable<*>)?.modelController?.setModel(modelIndex)
                (entity as? IEntityAnimatable<*>)?.let { GraphAnimControllerBinding.bindExplicitGraph(it, graphId) }
                return modelIndex
            }
            else -> throw EditFailure("Entity ${entity.id} cannot run an animation graph.")
        }
    }

    /**
     * Gives null for other entities, which then get a template with no model.
     */
    private fun targetModelIndex(entity: Entity): ModelIndex? = when (entity) {
        is ServerPlayer -> PlayerModelBindingService.currentModelIndex(entity)
        is BlankNpcEntity -> entity.getNpcModelConfig().resolveModelIndex()
        else -> null
    }

    /**
     * Without a model, modelIndex and skeletonId are empty strings and the template gets no
     * skeleton location.
     */
    private fun newSource(graphId: ResourceLocation, blueprintName: String, role: String, modelIndex: ModelIndex?): AnimationGraphSource {
        // model_index is recorded in the metadata passed to both the template and the sidecar
        // config extraction.
        val metadata = JsonObject().apply { modelIndex?.let { addProperty("model_index", it.toString()) } }
        val blueprint = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, modelIndex?.location, metadata)
        return AnimationGraphSource(
            graphId = graphId,
            blueprintName = blueprintName,
            graphRole = role,
            modelIndex = modelIndex?.toString().orEmpty(),
            skeletonId = modelIndex?.location?.toString().orEmpty(),
            blueprint = blueprint,
            config = ForMcAnimationGraphAuthoringCodec.extractSidecarConfig(blueprint, metadata),
        )
    }

    /**
     * The blueprint of a missing graph comes from the client's draft of it, then from the copy
     * source (its draft, then its stored files), then from a fresh template for the owner's model.
     */
    private fun createResolved(
        player: ServerPlayer,
        graphId: ResourceLocation,
        role: String,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): AnimationGraphSource {
        // The model comes from the graph's owner when the owner is stored, otherwise from the
        // requesting entity.
        val owner = AnimationGraphFileStore.read(AnimationGraphFileStore.ownerGraphId(graphId))
        val modelIndex = ModelIndex.parse(owner?.modelIndex)
            ?: player.serverLevel().getEntity(payload.entityId)?.let(::targetModelIndex)
        val template = newSource(graphId, defaultBlueprintName(graphId), role, modelIndex)
        // A blank or unparsable copy source id means there is no copy source.
        val copySourceId = ResourceLocation.tryParse(payload.copySourceGraphId.trim())?.takeIf { payload.copySourceGraphId.isNotBlank() }
        val copySource = copySourceId?.let(AnimationGraphFileStore::read)
        // Seed order: the client's draft blueprint, then the copy source blueprint sent by the
        // client, then the stored copy source. A config that does not parse falls back to the
        // template's config, and with no seed at all the bare template is returned.
        val seeded = parseObject(payload.draftBlueprintJson)?.let { template.copy(blueprint = it, config = parseObject(payload.draftConfigJson) ?: template.config) }
            ?: parseObject(payload.copySourceBlueprintJson)?.let { template.copy(blueprint = it, config = parseObject(payload.copySourceConfigJson) ?: template.config) }
            ?: copySource?.let { template.copy(blueprint = it.blueprint, config = it.config) }
            ?: return template
        // When a copy source id was given, the seed is rebased from that id to the new one
        // whatever its origin, and it keeps the template's default blueprint name.
        return if (copySourceId != null) rebased(seeded, copySourceId, graphId, seeded.blueprintName) else seeded
    }

    /** Internal drafts must belong to the saved graph's owner and are stored with their own ids. */
    private fun parseInternalDrafts(raw: String, owner: ResourceLocation, parent: AnimationGraphSource): List<AnimationGraphSource> {
        // A blank payload means no drafts; a non-array fails the whole save, but single malformed
        // entries are dropped silently.
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JsonParser.parseString(raw) }.getOrNull()?.takeIf(JsonElement::isJsonArray)?.asJsonArray
            ?: throw EditFailure("Animation graph drafts must be a JSON array.")
        return array.mapNotNull { element ->
            val draft = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
            val graphId = draft.stringOrNull("graph_id")?.let { ResourceLocation.tryParse(it.trim()) } ?: return@mapNotNull null
            // Entries that are not internal, or that belong to another owner, are skipped, so a
            // save writes only graphs under the saved owner.
            if (!AnimationGraphFileStore.isInternalGraphId(graphId) || AnimationGraphFileStore.ownerGraphId(graphId) != owner) return@mapNotNull null
            val blueprint = draft.stringOrNull("blueprint_json")?.let(::parseObject) ?: return@mapNotNull null
            // Fields missing from the draft come from the stored graph, then from the parent;
            // config falls back to an empty object.
            val stored = AnimationGraphFileStore.read(graphId)
            AnimationGraphSource(
                graphId = graphId,
                blueprintName = draft.stringOrNull("blueprint_name")?.takeIf(String::isNotBlank) ?: stored?.blueprintName ?: defaultBlueprintName(graphId),
                graphRole = normalizeRole(draft.stringOrNull("graph_role").orEmpty()),
                modelIndex = stored?.modelIndex ?: parent.modelIndex,
                skeletonId = stored?.skeletonId ?: parent.skeletonId,
                blueprint = blueprint,
                config = draft.get("config")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: stored?.config ?: JsonObject(),
            )
        }
    }

    /**
     * Every stored source, internal ones included, whose owner id is ownerId, except the owner
     * itself.
     */
    private fun internalSources(ownerId: ResourceLocation): List<AnimationGraphSource> =
        AnimationGraphFileStore.listSources(includeInternal = true)
            .filter { it.graphId != ownerId && AnimationGraphFileStore.ownerGraphId(it.graphId) == ownerId }

    /**
     * Moves a source from the id space of fromId to toId: its own id and every id inside its
     * blueprint and config that is fromId or lies below it.
     */
    private fun rebased(source: AnimationGraphSource, fromId: ResourceLocation, toId: ResourceLocation, blueprintName: String): AnimationGraphSource {
        // The lookahead matches fromId only when a quote or slash follows it, so pack:walk is
        // rewritten in "pack:walk" and pack:walk/sm/idle but not in pack:walk_run. The replacement
        // works on serialized JSON and reparses it, which also gives fresh objects, and
        // escapeReplacement keeps '$' in ids literal.
        val pattern = Regex(Regex.escape(fromId.toString()) + "(?=[\"/])")
        fun JsonObject.rewrite(): JsonObject =
            JsonParser.parseString(pattern.replace(toString(), Regex.escapeReplacement(toId.toString()))).asJsonObject
        // Ids below fromId keep their relative path: moving pack:walk to pack:walk_copy turns
        // pack:walk/sm/idle into pack:walk_copy/sm/idle. Ids outside it stay as they are.
        val graphId = when {
            source.graphId == fromId -> toId
            source.graphId.namespace == fromId.namespace && source.graphId.path.startsWith(fromId.path + "/") ->
                ResourceLocation.fromNamespaceAndPath(toId.namespace, toId.path + source.graphId.path.substring(fromId.path.length))
            else -> source.graphId
        }
        return source.copy(graphId = graphId, blueprintName = blueprintName, blueprint = source.blueprint.rewrite(), config = source.config.rewrite())
    }

    /**
     * Tries base, then base_2, base_3 and so on, until no stored graph has that name.
     */
    private fun uniqueBlueprintName(base: String): String {
        var name = base
        var index = 2
        while (AnimationGraphFileStore.readByBlueprintName(name) != null) {
            name = "${base}_${index++}"
        }
        return name
    }

    /** Example: "dbe_npc:animation_graphs/hero/sm/idle" gives "spark_anim_dbe_npc_animation_graphs_hero_sm_idle". */
    private fun defaultBlueprintName(graphId: ResourceLocation): String {
        // Characters other than letters, digits, underscore, dot and dash become underscores and
        // edge underscores are trimmed; an empty result falls back to animation_graph.
        val safe = "${graphId.namespace}_${graphId.path}".replace(Regex("[^A-Za-z0-9_.-]"), "_").trim('_')
        return "spark_anim_" + safe.ifBlank { "animation_graph" }
    }

    private fun requireEntity(player: ServerPlayer, entityId: Int): Entity =
        player.serverLevel().getEntity(entityId) ?: throw EditFailure("Entity $entityId not found.")

    /**
     * The store's normalization runs first, and a name that normalizes to blank fails.
     */
    private fun requireBlueprintName(raw: String): String =
        AnimationGraphFileStore.normalizeBlueprintName(raw).ifBlank { throw EditFailure("Blueprint name is required.") }

    /**
     * Blank input, unparsable ids and ids with an empty path all fail, with the raw text in the
     * message.
     */
    private fun requireGraphId(raw: String): ResourceLocation =
        raw.trim().takeIf(String::isNotBlank)?.let(ResourceLocation::tryParse)?.takeIf { it.path.isNotBlank() }
            ?: throw EditFailure("Invalid animation graph id: '$raw'.")

    /**
     * ' Animation ' and 'animation' are the same role; a blank role means the default one.
     */
    private fun normalizeRole(raw: String): String = raw.trim().lowercase().ifBlank { DEFAULT_ROLE }

    /**
     * Encodes the validated runtime definition in the asset format, not the authored blueprint.
     */
    private fun runtimeJson(definition: ParallelGraphDefinition): String =
        AnimationGraphFileStore.prettyJson(SparkGraphAssetCodec.encode(definition))

    /**
     * Blank, unparsable and non-object JSON all give null, so callers choose their own fallback or
     * error.
     */
    private fun parseObject(raw: String): JsonObject? =
        raw.takeIf(String::isNotBlank)?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
            ?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * Only string primitives count; numbers, booleans or objects under the key give null.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /**
     * When metadata is missing or not an object, an empty object is attached in its place, so
     * writes through the result land in this config.
     */
    private fun JsonObject.metadataObject(): JsonObject =
        get("metadata")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject().also { add("metadata", it) }

    private fun JsonObject.metadataString(key: String): String? =
        get("metadata")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.stringOrNull(key)

    /**
     * Metadata key written by copy() and read back in listGraphs as a list entry's parent graph
     * id.
     */
    private const val COPIED_FROM_KEY = "copied_from"
}
