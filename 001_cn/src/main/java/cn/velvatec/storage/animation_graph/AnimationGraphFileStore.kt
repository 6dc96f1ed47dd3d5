/*
 * Stores animation graphs as JSON files in the default local pack, with one folder per owner
 * graph. Internal graphs (sub-graphs, states and transitions) sit in nested folders of their
 * owner, and the owner's blend spaces are kept as separate files in a blend_spaces folder. Every
 * write goes first to a mirror tree under the draft root. commitDraft then checks the draft by
 * reading it back and moves its files over the official ones, while deletes are staged and then
 * committed through LocalFileStore. Reads rebuild an AnimationGraphSource from manifest, graph and
 * settings and splice in the owner's blend spaces, and each manifest's graph_id keeps a folder
 * from being claimed by a different id.
 */
package cn.velvatec.storage.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.pack.LocalPackAccess
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger

object AnimationGraphFileStore {
    /**
     * Written into each manifest as format_version; readUnit does not check it on the way back.
     */
    const val FORMAT_VERSION = 1

    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphStorage")
    /**
     * Pretty printing applies to every file this object writes, since all of them go through
     * prettyJson.
     */
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Graph content as callers see it: config holds the settings plus, under blend_spaces, the
     * owner's blend spaces, which are stored apart from settings.json. graphId of a read source
     * comes from the manifest, which readUnit requires to equal the requested id.
     */
    data class AnimationGraphSource(
        val graphId: ResourceLocation,
        val blueprintName: String,
        val graphRole: String,
        val modelIndex: String,
        val skeletonId: String,
        val blueprint: JsonObject,
        val config: JsonObject,
    )

    /**
     * Paths of an owner graph's folder; for an internal id, files() still returns the owner's
     * paths, not the internal unit's.
     */
    data class AnimationGraphFiles(
        val directory: Path,
        val manifest: Path,
        val mainGraph: Path,
        val settings: Path,
        val blendSpacesDirectory: Path,
    )

    /**
     * Paths of one stored unit. For a main graph, directory, graph, settings and manifest equal
     * the owner's; for an internal graph they point into a nested folder of the owner directory.
     * toDraft maps every path, the owner's included, into the draft tree.
     */
    private data class GraphUnitFiles(
        val owner: AnimationGraphFiles,
        val directory: Path,
        val graph: Path,
        val settings: Path,
        val manifest: Path,
    )

    fun root(): Path = officialRoot()

    /**
     * An id and all of its internal ids give the same paths, because the folder is built from the
     * owner id.
     */
    fun files(graphId: ResourceLocation): AnimationGraphFiles {
        val directory = graphDirectory(ownerGraphId(graphId))
        return AnimationGraphFiles(
            directory = directory,
            manifest = directory.resolve("manifest.json").normalize(),
            mainGraph = directory.resolve("graph.json").normalize(),
            settings = directory.resolve("settings.json").normalize(),
            blendSpacesDirectory = directory.resolve("blend_spaces").normalize(),
        )
    }

    /**
     * Returns the given instance when the segment rules leave the path unchanged, which is what
     * isInternalGraphId compares against. Otherwise it builds a new id in the same namespace, e.g.
     * hero/sm/transitions/t1 becomes hero.
     */
    fun ownerGraphId(graphId: ResourceLocation): ResourceLocation {
        val segments = graphPathSegments(graphId)
        val ownerSegments = ownerGraphSegments(segments)
        if (ownerSegments == segments) {
            return graphId
        }
        return ResourceLocation.fromNamespaceAndPath(graphId.namespace, ownerSegments.joinToString("/"))
    }

    /**
     * Internal means the path reduces to a shorter owner path. 'hero' and 'a/b' are main, 'a/b/c'
     * is internal with owner 'a', and 'animation_graphs/hero/x' is internal with owner
     * 'animation_graphs/hero'.
     */
    fun isInternalGraphId(graphId: ResourceLocation): Boolean = ownerGraphId(graphId) != graphId

    /**
     * Needs only the manifest and graph files to be present, not settings.json or a matching
     * graph_id, so it can be true where read returns null. A null result from the read wrapper
     * yields false.
     */
    fun exists(graphId: ResourceLocation): Boolean = withOfficialRead {
        val unit = unitFiles(graphId)
        val result = hasManifest(unit) && hasGraph(unit)
        LOGGER.debug(
            "[AnimGraphSource] exists graphId={} scope={} manifest={} graph={} result={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            hasManifest(unit),
            hasGraph(unit),
            result,
        )
        result
    } ?: false

    fun read(graphId: ResourceLocation): AnimationGraphSource? = withOfficialRead {
        readUnit(graphId, unitFiles(graphId), draft = false)
    }

    /**
     * Reads the draft mirror directly, outside withOfficialRead. commitDraft relies on it to check
     * that a draft is complete and readable before moving it.
     */
    fun readDraft(graphId: ResourceLocation): AnimationGraphSource? {
        return readUnit(graphId, unitFiles(graphId).toDraft(), draft = true)
    }

    /**
     * Checks run in order: manifest, graph and settings must each parse as a JSON object, the
     * manifest's graph_id must parse and equal graphId, and blueprint_name must be non-blank. The
     * first failure logs its reason and returns null. A manifest naming another id is logged as a
     * warning, since that folder belongs to a different graph.
     */
    private fun readUnit(graphId: ResourceLocation, unit: GraphUnitFiles, draft: Boolean): AnimationGraphSource? {
        val manifest = readObject(unit.manifest) ?: run {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest manifest={} graph={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
            )
            return null
        }
        val blueprint = readObject(unit.graph) ?: run {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_graph manifest={} graph={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
            )
            return null
        }
        val baseConfig = readObject(unit.settings) ?: run {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_settings manifest={} graph={} settings={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                hasManifest(unit),
                hasGraph(unit),
                hasSettings(unit),
            )
            return null
        }
        val storedId = manifest.getAsStringOrNull("graph_id")?.let(ResourceLocation::tryParse) ?: run {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest_graph_id",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
            )
            return null
        }
        if (storedId != graphId) {
            LOGGER.warn(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=graph_id_mismatch storedId={}",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
                storedId,
            )
            return null
        }
        val blueprintName = manifest.getAsStringOrNull("blueprint_name")?.takeIf(String::isNotBlank) ?: run {
            LOGGER.debug(
                "[AnimGraphSource] read miss graphId={} scope={} draft={} reason=missing_manifest_blueprint_name",
                graphId,
                if (isInternalGraphId(graphId)) "internal" else "main",
                draft,
            )
            return null
        }
        // Blend spaces come from the owner's blend_spaces folder (draft or official), so an
        // internal graph's config carries its owner's list. When that folder is missing, whatever
        // settings.json holds under blend_spaces is kept.
        val config = configWithOwnerBlendSpaces(baseConfig, graphId, draft)
        // A missing or non-string graph_role falls back to animation, and model_index and
        // skeleton_id fall back to empty strings.
        val source = AnimationGraphSource(
            graphId = storedId,
            blueprintName = blueprintName,
            graphRole = manifest.getAsStringOrNull("graph_role") ?: "animation",
            modelIndex = manifest.getAsStringOrNull("model_index") ?: "",
            skeletonId = manifest.getAsStringOrNull("skeleton_id") ?: "",
            blueprint = blueprint,
            config = config,
        )
        LOGGER.debug(
            "[AnimGraphSource] read graphId={} scope={} draft={} storedId={} blueprint={} role={} model={} skeleton={} blueprintKeys={} configKeys={} blendSpaces={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            draft,
            source.graphId,
            source.blueprintName,
            source.graphRole,
            source.modelIndex,
            source.skeletonId,
            source.blueprint.keyCount(),
            source.config.keyCount(),
            source.config.arraySize("blend_spaces"),
        )
        return source
    }

    /**
     * Linear scan over every listed source, internal ones included, comparing normalized names, so
     * 'chars\Hero.json' matches 'chars/Hero'. With several matches, the first in
     * namespace-then-path order wins.
     */
    fun readByBlueprintName(blueprintName: String): AnimationGraphSource? {
        val normalized = normalizeBlueprintName(blueprintName)
        if (normalized.isBlank()) {
            LOGGER.debug("[AnimGraphSource] readByName miss raw={} reason=blank", blueprintName)
            return null
        }
        val source = listSources(includeInternal = true)
            .firstOrNull { normalizeBlueprintName(it.blueprintName) == normalized }
        LOGGER.debug(
            "[AnimGraphSource] readByName raw={} normalized={} hit={} graphId={}",
            blueprintName,
            normalized,
            source != null,
            source?.graphId,
        )
        return source
    }

    /**
     * Lists committed graphs; a null from the read wrapper gives an empty list.
     */
    fun listSources(includeInternal: Boolean = false): List<AnimationGraphSource> = withOfficialRead {
        listSourcesAt(root(), includeInternal, draft = false)
    } ?: emptyList()

    /**
     * Drafts are listed without the read wrapper, like readDraft.
     */
    fun listDraftSources(includeInternal: Boolean = false): List<AnimationGraphSource> {
        return listSourcesAt(draftRoot(), includeInternal, draft = true)
    }

    /**
     * Every regular file named manifest.json at any depth is a candidate, so internal units nested
     * in owner folders are found too. Each candidate is re-read by the graph_id it holds, through
     * read or readDraft, which resolve their own path from that id. The results are then sorted by
     * namespace and path and de-duplicated by id, which drops repeats when several manifests name
     * the same id.
     */
    private fun listSourcesAt(root: Path, includeInternal: Boolean, draft: Boolean): List<AnimationGraphSource> {
        if (!Files.isDirectory(root)) {
            LOGGER.debug("[AnimGraphSource] list rootMissing=true draft={} count=0", draft)
            return emptyList()
        }
        val result = mutableListOf<AnimationGraphSource>()
        Files.walk(root).use { stream ->
            stream.filter { Files.isRegularFile(it) && isSourceManifest(it) }
                .sorted()
                .forEach { manifest ->
                    sourceFromManifest(manifest, draft = draft)?.let(result::add)
                }
        }
        // Internal graphs are filtered out only after loading, so they are still read and
        // validated.
        val visible = if (includeInternal) result else result.filterNot { isInternalGraphId(it.graphId) }
        val sources = visible
            .sortedWith(compareBy<AnimationGraphSource>({ it.graphId.namespace }, { it.graphId.path }))
            .distinctBy { it.graphId }
        LOGGER.debug(
            "[AnimGraphSource] list includeInternal={} draft={} count={} graphIds={}",
            includeInternal,
            draft,
            sources.size,
            sources.take(16).joinToString(",") { it.graphId.toString() },
        )
        return sources
    }

    /**
     * Drafts, then commits. If the commit refuses, the draft is removed and the call throws. One
     * example is a blank blueprint name: the manifest stores it as an empty string, readDraft then
     * returns null, and commitDraft returns false.
     */
    fun write(source: AnimationGraphSource) {
        writeDraft(source)
        if (!commitDraft(source.graphId)) {
            discardDraft(source.graphId)
            throw IllegalStateException("Animation graph could not be committed: ${source.graphId}")
        }
    }

    /**
     * Only ensures the default pack before writing; it does not run inside withOfficialMutation.
     */
    fun writeDraft(source: AnimationGraphSource) {
        LocalPackAccess.ensure("default")
        writeUnitDraft(source, unitFiles(source.graphId))
    }

    /**
     * Returns false when any of the three draft files is missing or the draft does not read back,
     * and throws when the official manifest holds a different graph_id. For a main graph, the
     * owner's blend spaces are replaced from the read-back draft config, so having no draft
     * blend_spaces folder deletes the official one. Only the three unit files are then moved;
     * drafts of internal graphs stay in the draft tree.
     */
    fun commitDraft(graphId: ResourceLocation): Boolean = withOfficialMutation {
        val unit = unitFiles(graphId)
        val draftUnit = unit.toDraft()
        if (!hasManifest(draftUnit) || !hasGraph(draftUnit) || !hasSettings(draftUnit)) {
            return@withOfficialMutation false
        }
        val draftSource = readDraft(graphId) ?: return@withOfficialMutation false
        requireGraphStorageMatches(graphId, unit)
        if (!isInternalGraphId(graphId)) {
            commitOwnerBlendSpacesDraft(unit.owner.blendSpacesDirectory, draftSource.config)
        }
        commitDraftUnit(draftUnit, unit)
        true
    }

    /**
     * For a main graph the draft folder is the owner's, so this also removes the drafts of its
     * internal graphs and its draft blend spaces. Returns false when there was no draft folder.
     */
    fun discardDraft(graphId: ResourceLocation): Boolean {
        LocalPackAccess.ensure("default")
        val draft = unitFiles(graphId).toDraft()
        if (!Files.exists(draft.directory)) {
            return false
        }
        deleteDirectory(draft.directory)
        cleanupDraftParents(draft.directory.parent)
        return true
    }

    /** validate sees the config as it will be read back, a blend space without an id having its file's; if it throws, nothing is written. */
    fun writeOwnerBlendSpaces(graphId: ResourceLocation, config: JsonObject, validate: (JsonObject) -> Unit): Unit = withOfficialMutation {
        val ownerGraphId = ownerGraphId(graphId)
        val ownerUnit = unitFiles(ownerGraphId)
        requireGraphStorageAvailable(ownerGraphId, ownerUnit)
        val directory = files(ownerGraphId).blendSpacesDirectory
        writeOwnerBlendSpacesDraft(config, directory)
        runCatching { validate(configWithOwnerBlendSpaces(config, ownerGraphId, draft = true)) }
            .onFailure { deleteDirectory(directory.toDraftPath()); cleanupDraftParents(directory.toDraftPath().parent) }.getOrThrow()
        commitOwnerBlendSpacesDraft(directory, config)
        LOGGER.debug(
            "[AnimGraphSource] writeOwnerBlendSpaces owner={} blendSpaces={}",
            ownerGraphId,
            config.arraySize("blend_spaces"),
        )
    }

    /**
     * Returns false when the old unit folder is missing or the new one already exists. Otherwise
     * the new unit is written and committed before the old one is deleted, so a refused commit
     * leaves the old graph in place. The nested calls open their own mutation from within this
     * one.
     */
    fun move(oldGraphId: ResourceLocation, source: AnimationGraphSource): Boolean = withOfficialMutation {
        val oldUnit = unitFiles(oldGraphId)
        if (!Files.exists(oldUnit.directory)) {
            LOGGER.debug(
                "[AnimGraphSource] move miss oldGraphId={} newGraphId={} reason=old_missing",
                oldGraphId,
                source.graphId,
            )
            return@withOfficialMutation false
        }
        val newUnit = unitFiles(source.graphId)
        if (Files.exists(newUnit.directory)) {
            LOGGER.debug(
                "[AnimGraphSource] move skip oldGraphId={} newGraphId={} reason=new_exists",
                oldGraphId,
                source.graphId,
            )
            return@withOfficialMutation false
        }
        writeDraft(source)
        if (!commitDraft(source.graphId)) {
            discardDraft(source.graphId)
            LOGGER.debug(
                "[AnimGraphSource] move miss oldGraphId={} newGraphId={} reason=commit_failed",
                oldGraphId,
                source.graphId,
            )
            return@withOfficialMutation false
        }
        // Internal graphs are stored under the owner's directory, which the delete below removes,
        // so those of a main graph are written under the new id first.
        if (!isInternalGraphId(oldGraphId)) {
            listSources(includeInternal = true)
                .filter { it.graphId != oldGraphId && ownerGraphId(it.graphId) == oldGraphId }
                .forEach {
                    // Keeps the internal suffix and swaps the prefix: moving hero to villain turns
                    // hero/sm/idle into villain/sm/idle, placed in the new id's namespace.
                    val movedId = ResourceLocation.fromNamespaceAndPath(
                        source.graphId.namespace,
                        source.graphId.path + it.graphId.path.removePrefix(oldGraphId.path),
                    )
                    write(it.copy(graphId = movedId))
                }
        }
        // Staging and then committing the delete removes the whole old unit folder, which for a
        // main graph includes its blend_spaces folder and internal units.
        stageDelete(oldGraphId)
        commitDelete(oldGraphId)
        LOGGER.debug(
            "[AnimGraphSource] move oldGraphId={} newGraphId={} oldScope={} newScope={}",
            oldGraphId,
            source.graphId,
            if (isInternalGraphId(oldGraphId)) "internal" else "main",
            if (isInternalGraphId(source.graphId)) "internal" else "main",
        )
        true
    }

    /**
     * Returns false when no unit folder exists; otherwise it returns whatever commitDeleteInternal
     * reports.
     */
    fun delete(graphId: ResourceLocation): Boolean = withOfficialMutation {
        if (!stageDelete(graphId)) {
            return@withOfficialMutation false
        }
        commitDeleteInternal(graphId)
    }

    /**
     * Ensures the default pack and hands the unit's three official/draft file pairs and operation
     * paths to LocalFileStore.stageDelete. Returns false without staging when the unit folder does
     * not exist.
     */
    fun stageDelete(graphId: ResourceLocation): Boolean {
        LocalPackAccess.ensure("default")
        val unit = unitFiles(graphId)
        if (!Files.exists(unit.directory)) {
            LOGGER.debug("[AnimGraphSource] stageDelete miss graphId={} existed=false", graphId)
            return false
        }
        actionStore().stageDelete(operationFiles(graphId, unit))
        LOGGER.debug(
            "[AnimGraphSource] stageDelete graphId={} scope={} existed=true",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
        )
        return true
    }

    fun commitDelete(graphId: ResourceLocation): Boolean = withOfficialMutation {
        commitDeleteInternal(graphId)
    }

    /**
     * Passes the same file set to commitDraftFiles, then removes the official and draft unit
     * folders outright and prunes empty parents. For an internal graph this goes no higher than
     * the owner folder, so the owner survives; for a main graph it goes up to the board root. The
     * result is whether the official folder existed before these deletions.
     */
    private fun commitDeleteInternal(graphId: ResourceLocation): Boolean {
        val unit = unitFiles(graphId)
        val existed = Files.exists(unit.directory)
        actionStore().commitDraftFiles(operationFiles(graphId, unit))
        deleteDirectory(unit.directory)
        deleteDirectory(unit.toDraft().directory)
        val stopAt = if (isInternalGraphId(graphId)) unit.owner.directory else root()
        deleteEmptyParents(unit.directory.parent, stopAt)
        cleanupDraftParents(unit.toDraft().directory.parent)
        LOGGER.debug(
            "[AnimGraphSource] delete graphId={} scope={} existed=true remaining={}",
            graphId,
            if (isInternalGraphId(graphId)) "internal" else "main",
            Files.exists(unit.directory),
        )
        return existed
    }

    /**
     * Trims, turns backslashes into slashes and drops one trailing .json in any case: '
     * chars\hero.JSON ' gives 'chars/hero'. Letter case is otherwise kept, so name lookups are
     * case-sensitive.
     */
    fun normalizeBlueprintName(raw: String): String {
        val trimmed = raw.trim().replace('\\', '/')
        return if (trimmed.endsWith(".json", ignoreCase = true)) trimmed.dropLast(5) else trimmed
    }

    /**
     * The draft folder is emptied first, so files of an earlier draft never mix in. For a main
     * graph that folder is the owner's draft folder, so clearing it also drops its internal
     * graphs' drafts. Only main graphs write blend spaces, and blend_spaces is stripped from
     * settings.json, so an internal graph's own blend_spaces entries are stored nowhere.
     */
    private fun writeUnitDraft(source: AnimationGraphSource, unit: GraphUnitFiles) {
        requireGraphStorageAvailable(source.graphId, unit)
        val draftUnit = unit.toDraft()
        deleteDirectory(draftUnit.directory)
        Files.createDirectories(draftUnit.directory)
        Files.writeString(draftUnit.manifest, prettyJson(manifestFor(source)), StandardCharsets.UTF_8)
        Files.writeString(draftUnit.graph, prettyJson(source.blueprint), StandardCharsets.UTF_8)
        if (!isInternalGraphId(source.graphId)) {
            writeOwnerBlendSpacesDraft(source.config, unit.owner.blendSpacesDirectory)
        }
        // The deep copy leaves the caller's config untouched when the key is removed.
        val settingsForWrite = source.config.deepCopy().apply { remove("blend_spaces") }
        Files.writeString(draftUnit.settings, prettyJson(settingsForWrite), StandardCharsets.UTF_8)
        LOGGER.debug(
            "[AnimGraphSource] writeDraft graphId={} scope={} owner={} unit={} blueprint={} role={} model={} skeleton={} blueprintKeys={} configKeys={} blendSpaces={} manifestBytes={} graphBytes={} settingsBytes={}",
            source.graphId,
            if (isInternalGraphId(source.graphId)) "internal" else "main",
            ownerGraphId(source.graphId),
            unitPathForLog(unit),
            source.blueprintName,
            source.graphRole,
            source.modelIndex,
            source.skeletonId,
            source.blueprint.keyCount(),
            source.config.keyCount(),
            source.config.arraySize("blend_spaces"),
            Files.size(draftUnit.manifest),
            Files.size(draftUnit.graph),
            Files.size(draftUnit.settings),
        )
    }

    /**
     * Works on a copy and replaces any blend_spaces key with the files found. The folder always
     * comes from the owner id, whichever graph is asked for.
     */
    private fun configWithOwnerBlendSpaces(
        config: JsonObject,
        graphId: ResourceLocation,
        draft: Boolean = false,
    ): JsonObject {
        val merged = config.deepCopy()
        val officialDirectory = files(ownerGraphId(graphId)).blendSpacesDirectory
        val ownerBlendSpaces = readOwnerBlendSpaces(if (draft) officialDirectory.toDraftPath() else officialDirectory)
        if (ownerBlendSpaces != null) {
            merged.add("blend_spaces", ownerBlendSpaces)
        }
        return merged
    }

    /**
     * Returns null when the folder is missing, which lets callers keep the settings' value; an
     * existing empty folder gives an empty array. Files are taken in sorted path order, not
     * written order, so ids walk then idle read back as idle then walk. Unreadable files are
     * logged and skipped, and an object without an id takes its file name minus .json.
     */
    private fun readOwnerBlendSpaces(directory: Path): JsonArray? {
        if (!Files.isDirectory(directory)) {
            return null
        }
        return JsonArray().also { result ->
            Files.list(directory).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json", ignoreCase = true) }
                    .sorted()
                    .toList()
                    .forEachIndexed { index, file ->
                        val obj = readObject(file)
                        if (obj == null) {
                            LOGGER.warn("[AnimGraphSource] blendSpace read failed file={} index={}", file.fileName, index)
                            return@forEachIndexed
                        }
                        if (obj.getAsStringOrNull("id").isNullOrBlank()) {
                            obj.addProperty("id", file.fileName.toString().removeSuffix(".json"))
                        }
                        result.add(obj)
                    }
            }
        }
    }

    /**
     * Always clears the old draft folder first, so an absent or empty array leaves no draft
     * folder, which commit reads as no blend spaces. File names come from the id through
     * toStorageSegment, or blend_space_<index> when that is blank; non-object entries are skipped
     * but still use up their index. Repeated names get suffixes: ids Run, run and run give run,
     * run_1 and run_2.
     */
    private fun writeOwnerBlendSpacesDraft(config: JsonObject, directory: Path) {
        val draftDirectory = directory.toDraftPath()
        deleteDirectory(draftDirectory)
        val spaces = config.getAsJsonArrayOrNull("blend_spaces") ?: return
        if (spaces.size() == 0) {
            return
        }
        Files.createDirectories(draftDirectory)
        val usedNames = linkedSetOf<String>()
        spaces.forEachIndexed { index, element ->
            val obj = element.asJsonObjectOrNull() ?: return@forEachIndexed
            val baseName = obj.getAsStringOrNull("id")
                ?.let(::toStorageSegment)
                ?.takeIf(String::isNotBlank)
                ?: "blend_space_$index"
            var fileName = baseName
            var suffix = 1
            while (!usedNames.add(fileName)) {
                fileName = "${baseName}_$suffix"
                suffix++
            }
            // Normalizing and then checking the prefix stops a name from leaving the draft folder.
            val file = draftDirectory.resolve("$fileName.json").normalize()
            if (!file.startsWith(draftDirectory)) {
                throw IllegalArgumentException("Blend space path escapes owner root: $fileName")
            }
            Files.writeString(file, prettyJson(obj), StandardCharsets.UTF_8)
        }
    }

    /**
     * Deletes the official folder before moving the draft files in, so official blend spaces
     * absent from the draft are gone. With no blend spaces in config, both folders are removed and
     * empty draft parents are pruned.
     */
    private fun commitOwnerBlendSpacesDraft(directory: Path, config: JsonObject?) {
        val draftDirectory = directory.toDraftPath()
        val spaces = config?.getAsJsonArrayOrNull("blend_spaces")
        if (spaces == null || spaces.size() == 0) {
            deleteDirectory(directory)
            deleteDirectory(draftDirectory)
            cleanupDraftParents(draftDirectory.parent)
            return
        }
        deleteDirectory(directory)
        moveDirectoryContents(draftDirectory, directory)
    }

    /**
     * The graph id comes from this manifest, but the unit is then re-read at the path that id maps
     * to, which need not be this file. An unreadable manifest or id gives null.
     */
    private fun sourceFromManifest(manifestFile: Path, draft: Boolean = false): AnimationGraphSource? {
        val manifest = readObject(manifestFile) ?: return null
        val graphId = manifest.getAsStringOrNull("graph_id")?.let(ResourceLocation::tryParse) ?: return null
        return if (draft) readDraft(graphId) else read(graphId)
    }

    /**
     * Checks both the official and the draft manifest, so a draft cannot start in a folder whose
     * committed or pending manifest names another id.
     */
    private fun requireGraphStorageAvailable(graphId: ResourceLocation, unit: GraphUnitFiles) {
        requireGraphStorageMatches(graphId, unit)
        requireGraphStorageMatches(graphId, unit.toDraft())
    }

    /**
     * A missing manifest, or one without a parseable graph_id, passes. The check matters because
     * different ids can share a folder: the namespace is not part of the path, and
     * animation_graphs/hero maps to the same folder as hero.
     */
    private fun requireGraphStorageMatches(graphId: ResourceLocation, unit: GraphUnitFiles) {
        val storedId = storedGraphId(unit) ?: return
        if (storedId != graphId) {
            throw IllegalArgumentException("Animation graph storage is already used by another graph: $storedId")
        }
    }

    private fun storedGraphId(unit: GraphUnitFiles): ResourceLocation? {
        val obj = readObject(unit.manifest) ?: return null
        return obj.getAsStringOrNull("graph_id")?.let(ResourceLocation::tryParse)
    }

    /**
     * Matches the manifest name without regard to case.
     */
    private fun isSourceManifest(file: Path): Boolean = file.fileName.toString().equals(MANIFEST_FILE, ignoreCase = true)

    /**
     * Drops a leading animation_graphs segment and resolves the rest under the official root
     * without the namespace, e.g. animation_graphs/hero and hero both give <root>/hero. A path
     * that leaves the root after normalizing, such as one with '..' segments, throws.
     */
    private fun graphDirectory(graphId: ResourceLocation): Path {
        val root = officialRoot()
        val segments = dropStoragePrefix(graphPathSegments(graphId))
        val directory = segments.fold(root, Path::resolve).toAbsolutePath().normalize()
        if (!directory.startsWith(root)) {
            throw IllegalArgumentException("Animation graph path escapes storage root: $graphId")
        }
        return directory
    }

    /**
     * The official, draft and operations roots all belong to the default pack and the animation
     * graph board.
     */
    private fun officialRoot(): Path = LocalPackLayout.officialRoot("default", LocalStorageBoard.ANIMATION_GRAPH)

    private fun draftRoot(): Path = LocalPackLayout.draftRoot("default", LocalStorageBoard.ANIMATION_GRAPH)

    private fun operationsRoot(): Path = LocalPackLayout.operationsRoot("default", LocalStorageBoard.ANIMATION_GRAPH)

    private fun packRoot(): Path = LocalPackRoots.packRoot("default")

    /**
     * Builds a new LocalFileStore over LocalPackRoots.root() on each call.
     */
    private fun actionStore(): LocalFileStore = LocalFileStore(LocalPackRoots.root())

    /**
     * Returns null when LocalPackAccess.read does; the public readers turn that into false, null
     * or an empty list.
     */
    private fun <T> withOfficialRead(action: () -> T): T? = LocalPackAccess.read("default") { action() }

    /**
     * Public entry to the same default-pack mutation wrapper that the private withOfficialMutation
     * uses.
     */
    fun <T> withOfficialTransaction(action: () -> T): T = LocalPackAccess.mutate("default") { action() }

    private fun <T> withOfficialMutation(action: () -> T): T = withOfficialTransaction(action)

    /**
     * The operation record is graph.operation.properties at the unit's relative path under the
     * operations root, beside a shared operations.jsonl, keyed by 'animation_graph:' plus the id.
     * For hero/sm/idle the relative path is hero/state_machines/sm/states/idle.
     */
    private fun operationFiles(graphId: ResourceLocation, unit: GraphUnitFiles): LocalStorageFiles {
        val relative = officialRoot().relativize(unit.directory.toAbsolutePath().normalize())
        val operation = operationsRoot().resolve(relative).normalize()
        return LocalStorageFiles(
            listOf(
                LocalStorageFileSet("manifest", unit.manifest, unit.toDraft().manifest),
                LocalStorageFileSet("graph", unit.graph, unit.toDraft().graph),
                LocalStorageFileSet("settings", unit.settings, unit.toDraft().settings),
            ),
            operation.resolve("graph.operation.properties").normalize(),
            operationsRoot().resolve("operations.jsonl").normalize(),
            "animation_graph:$graphId",
        )
    }

    private fun Path.toDraftPath(): Path {
        val official = officialRoot()
        val absolute = toAbsolutePath().normalize()
        if (!absolute.startsWith(official)) {
            throw IllegalArgumentException("Animation graph official path escapes local pack root.")
        }
        return draftRoot().resolve(official.relativize(absolute)).normalize()
    }

    /**
     * Maps the owner's paths as well, so owner-based steps such as blend space handling also land
     * in the draft tree.
     */
    private fun GraphUnitFiles.toDraft(): GraphUnitFiles {
        return copy(
            owner = owner.copy(
                directory = owner.directory.toDraftPath(),
                manifest = owner.manifest.toDraftPath(),
                mainGraph = owner.mainGraph.toDraftPath(),
                settings = owner.settings.toDraftPath(),
                blendSpacesDirectory = owner.blendSpacesDirectory.toDraftPath(),
            ),
            directory = directory.toDraftPath(),
            graph = graph.toDraftPath(),
            settings = settings.toDraftPath(),
            manifest = manifest.toDraftPath(),
        )
    }

    /**
     * Moves only the three unit files. Pruning starts at the draft unit folder itself, which stays
     * while it still holds internal drafts or blend spaces.
     */
    private fun commitDraftUnit(draftUnit: GraphUnitFiles, officialUnit: GraphUnitFiles) {
        moveReplacing(draftUnit.manifest, officialUnit.manifest)
        moveReplacing(draftUnit.graph, officialUnit.graph)
        moveReplacing(draftUnit.settings, officialUnit.settings)
        cleanupDraftParents(draftUnit.directory)
    }

    /**
     * Main graphs use the owner's files directly. Internal ones get a nested folder from
     * internalGraphPath with the same three file names, and any of these paths that leaves the
     * owner folder throws.
     */
    private fun unitFiles(graphId: ResourceLocation): GraphUnitFiles {
        val owner = files(ownerGraphId(graphId))
        if (!isInternalGraphId(graphId)) {
            return GraphUnitFiles(owner, owner.directory, owner.mainGraph, owner.settings, owner.manifest)
        }
        val directory = owner.directory.resolve(internalGraphPath(graphId)).normalize()
        val graph = directory.resolve("graph.json").normalize()
        val settings = directory.resolve("settings.json").normalize()
        val manifest = directory.resolve("manifest.json").normalize()
        if (!directory.startsWith(owner.directory) || !graph.startsWith(owner.directory)) {
            throw IllegalArgumentException("Internal graph path escapes owner root: $graphId")
        }
        if (!settings.startsWith(owner.directory)) {
            throw IllegalArgumentException("Internal graph settings path escapes owner root: $graphId")
        }
        if (!manifest.startsWith(owner.directory)) {
            throw IllegalArgumentException("Internal graph manifest path escapes owner root: $graphId")
        }
        return GraphUnitFiles(owner, directory, graph, settings, manifest)
    }

    // Maps an internal graph id to its storage path relative to the owner graph directory.
    private fun internalGraphPath(graphId: ResourceLocation): String {
        val segments = graphPathSegments(graphId)
        val ownerSegments = graphPathSegments(ownerGraphId(graphId))
        // Relative segments are those after the owner's prefix; when the prefix does not match,
        // the empty list falls through to subgraphs/internal.
        val relative = if (ownerSegments.isNotEmpty() && segments.size >= ownerSegments.size && segments.take(ownerSegments.size) == ownerSegments) {
            segments.drop(ownerSegments.size)
        } else {
            emptyList()
        }
        // Examples: hero/subgraphs/a gives subgraphs/a, animation_graphs/hero/x gives subgraphs/x,
        // hero/sm/idle gives state_machines/sm/states/idle, and hero/sm/transitions/t1 gives
        // state_machines/sm/transitions/t1. animation_graphs/hero/sm/idle/inner gives
        // state_machines/sm/states/idle/subgraphs/inner.
        return when {
            relative.isEmpty() -> "subgraphs/internal"
            relative.first() == "subgraphs" -> relative.takeIf { it.size > 1 }?.joinToString("/") ?: "subgraphs/internal"
            relative.size == 1 -> "subgraphs/${relative[0]}"
            relative.size >= 2 && relative[1] == "transitions" -> {
                val transition = relative.getOrNull(2) ?: "transition"
                val tail = relative.drop(3)
                buildString {
                    append("state_machines/")
                    append(relative[0])
                    append("/transitions/")
                    append(transition)
                    appendNestedSubgraphPath(tail)
                }
            }
            else -> {
                val state = relative[1]
                val tail = relative.drop(2)
                buildString {
                    append("state_machines/")
                    append(relative[0])
                    append("/states/")
                    append(state)
                    appendNestedSubgraphPath(tail)
                }
            }
        }
    }

    /**
     * Each tail segment becomes its own subgraphs level: [a, b] appends /subgraphs/a/subgraphs/b.
     */
    private fun StringBuilder.appendNestedSubgraphPath(tail: List<String>) {
        if (tail.isEmpty()) {
            return
        }
        append("/subgraphs/")
        append(tail.joinToString("/subgraphs/"))
    }

    /**
     * Segments are trimmed and empty ones dropped: 'hero//idle ' gives [hero, idle].
     */
    private fun graphPathSegments(graphId: ResourceLocation): List<String> {
        return graphId.path.split('/')
            .map(String::trim)
            .filter(String::isNotBlank)
    }

    // Derives the owning graph's path segments from the segments of a possibly internal graph id.
    private fun ownerGraphSegments(segments: List<String>): List<String> {
        // The first matching rule applies. animation_graphs/<name>/... keeps two segments;
        // otherwise everything before the first non-leading subgraphs segment is kept. A path
        // whose second-to-last segment is transitions loses three, any other path of three or more
        // loses two, and one or two segments stay, so hero/sm/idle and hero/sm/transitions/t1 both
        // give hero.
        return when {
            segments.size >= 2 && segments.first() == "animation_graphs" -> segments.take(2)
            segments.indexOf("subgraphs") > 0 -> segments.take(segments.indexOf("subgraphs"))
            segments.size >= 4 && segments[segments.lastIndex - 1] == "transitions" -> segments.dropLast(3)
            segments.size >= 3 -> segments.dropLast(2)
            else -> segments
        }
    }

    private fun dropStoragePrefix(segments: List<String>): List<String> {
        return if (segments.firstOrNull() == "animation_graphs") segments.drop(1) else segments
    }

    /**
     * ' Walk Fast! ' gives walk_fast: whitespace and every character outside letters, digits, '_',
     * '.' and '-' become underscores, then leading and trailing '_', '.' and '-' are stripped and
     * the result is lowercased. A name made only of such characters ends blank, and the caller
     * falls back to blend_space_<index>.
     */
    private fun toStorageSegment(value: String): String {
        return value.trim()
            .replace(Regex("""\s+"""), "_")
            .replace(Regex("""[^A-Za-z0-9_.-]"""), "_")
            .trim { it == '_' || it == '.' || it == '-' }
            .lowercase()
    }

    /**
     * graph_scope is derived from the id, and the blueprint name is stored normalized, so a source
     * read back can differ from the written one in blueprintName. readUnit reads neither
     * format_version nor graph_scope.
     */
    private fun manifestFor(source: AnimationGraphSource): JsonObject {
        return JsonObject().also { obj ->
            obj.addProperty("format_version", FORMAT_VERSION)
            obj.addProperty("graph_id", source.graphId.toString())
            obj.addProperty("blueprint_name", normalizeBlueprintName(source.blueprintName))
            obj.addProperty("graph_role", source.graphRole)
            obj.addProperty("graph_scope", if (isInternalGraphId(source.graphId)) "internal" else "main")
            obj.addProperty("model_index", source.modelIndex)
            obj.addProperty("skeleton_id", source.skeletonId)
        }
    }

    /**
     * Returns null for a missing or non-regular file, unreadable text, invalid JSON or JSON that
     * is not an object. Failures are logged with the file name only.
     */
    private fun readObject(file: Path): JsonObject? {
        if (!Files.isRegularFile(file)) {
            return null
        }
        return runCatching { JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asJsonObject }
            .onFailure { LOGGER.warn("[AnimGraphSource] json parse failed file={} error={}", file.fileName, it.message ?: it.javaClass.simpleName) }
            .getOrNull()
    }

    fun prettyJson(element: JsonElement): String = GSON.toJson(element)

    private fun hasManifest(unit: GraphUnitFiles): Boolean = Files.isRegularFile(unit.manifest)

    private fun hasGraph(unit: GraphUnitFiles): Boolean = Files.isRegularFile(unit.graph)

    private fun hasSettings(unit: GraphUnitFiles): Boolean {
        return Files.isRegularFile(unit.settings)
    }

    /**
     * Main graphs log '.', since their unit folder is the owner folder; if relativize fails, the
     * folder name is used instead.
     */
    private fun unitPathForLog(unit: GraphUnitFiles): String {
        return runCatching { unit.owner.directory.relativize(unit.directory).toString().ifBlank { "." } }
            .getOrElse { unit.directory.fileName?.toString().orEmpty() }
    }

    /**
     * The reverse-sorted walk deletes children before their parents. A missing path is a no-op,
     * and a plain file is deleted on its own.
     */
    private fun deleteDirectory(path: Path) {
        if (!Files.exists(path)) {
            return
        }
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
    }

    /**
     * Moves each regular file to the same relative place under target, creating parents, then
     * deletes what remains of source and prunes empty draft parents. Files already in target that
     * are not in source stay.
     */
    private fun moveDirectoryContents(source: Path, target: Path) {
        if (!Files.isDirectory(source)) {
            return
        }
        Files.walk(source).use { stream ->
            stream.filter { Files.isRegularFile(it) }.forEach { file ->
                val targetFile = target.resolve(source.relativize(file)).normalize()
                if (!targetFile.startsWith(target)) {
                    throw IllegalArgumentException("Animation graph file escapes target directory.")
                }
                moveReplacing(file, targetFile)
            }
        }
        deleteDirectory(source)
        cleanupDraftParents(source.parent)
    }

    /**
     * Tries an atomic replacing move and, on any failure, retries a plain replacing move, for
     * instance when the file system cannot move atomically.
     */
    private fun moveReplacing(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        runCatching {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }.getOrElse {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Climbs from start toward the draft root, deleting empty folders and passing over missing
     * ones, and stops at the first non-empty folder. The draft root itself and anything outside it
     * are never deleted.
     */
    private fun cleanupDraftParents(start: Path?) {
        if (start == null) {
            return
        }
        val stop = draftRoot()
        var current = start.toAbsolutePath().normalize()
        while (current.startsWith(stop) && current != stop) {
            if (!Files.isDirectory(current)) {
                current = current.parent ?: break
                continue
            }
            if (Files.list(current).use { it.findAny().isPresent }) {
                break
            }
            Files.deleteIfExists(current)
            current = current.parent ?: break
        }
    }

    /**
     * The same climb for official folders, but it stops at stopAt, at the first non-empty folder,
     * or at the first path that is not a directory.
     */
    private fun deleteEmptyParents(start: Path?, stopAt: Path) {
        if (start == null) {
            return
        }
        val stop = stopAt.toAbsolutePath().normalize()
        var current = start.toAbsolutePath().normalize()
        while (current.startsWith(stop) && current != stop && Files.isDirectory(current)) {
            if (Files.list(current).use { it.findAny().isPresent }) {
                break
            }
            Files.deleteIfExists(current)
            current = current.parent ?: break
        }
    }
}

private const val MANIFEST_FILE = "manifest.json"

/**
 * Only string primitives count: a number, a boolean or JSON null under the key gives null.
 */
private fun JsonObject.getAsStringOrNull(key: String): String? {
    val element = get(key) ?: return null
    if (!element.isJsonPrimitive) {
        return null
    }
    val primitive = element.asJsonPrimitive
    return if (primitive.isString) primitive.asString else null
}

private fun JsonElement.asJsonObjectOrNull(): JsonObject? {
    return if (this.isJsonObject) asJsonObject else null
}

/**
 * Returns null when the key is missing or its value is not an array.
 */
private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
    val element = get(key) ?: return null
    return if (element.isJsonArray) element.asJsonArray else null
}

private fun JsonObject.keyCount(): Int = entrySet().size

/**
 * Returns 0 when the key is missing or its value is not an array; in this file the count only
 * feeds log lines.
 */
private fun JsonObject.arraySize(key: String): Int {
    val element = get(key) ?: return 0
    return if (element.isJsonArray) element.asJsonArray.size() else 0
}
