/*
 * Maps generated-blueprint refs, which are ResourceLocations whose paths contain markers such as
 * blueprints/states or blueprints/states/subgraphs, onto JSON files under the state tree storage
 * root, and reads, writes, moves, copies and deletes those files. Every write or delete goes
 * through generatedStorageFiles, which pairs the official path with a draft path, an operation
 * file and a journal; LocalFileStore then stages the change and commits it. Public mutators run
 * inside StateTreeFileStore.withOfficialTransaction, and most readers run inside withOfficialRead.
 * Ref parsing always tries the subgraph markers before the plain state/transition markers. After a
 * move or delete, emptied directories are pruned upward.
 */
package cn.velvatec.storage.state_tree

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwner
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphStorageRules
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import net.minecraft.resources.ResourceLocation

/**
 * 状态树生成蓝图存储。
 *
 * 所有正式文件写入会先 stage 到 draft，再提交到 official。
 */
object StateTreeGeneratedBlueprintStore {

    /**
     * This domain goes into every BlueprintSubGraphOwner built and every subgraph reference lookup
     * here, so refs built by generatedSubGraphRef parse back through generatedSubGraphRefParts.
     */
    private const val STATE_TREE_SUBGRAPH_DOMAIN = "state_tree"

    /**
     * Pretty-printing applies only when updateMetadata re-serializes a file; templates and content
     * passed to writeGeneratedRef are written verbatim.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** 返回状态树文件存储根目录。 */
    fun root(): Path = StateTreeFileStore.root()

    /** 返回某棵状态树包内 blueprints/ 目录。 */
    fun generatedRoot(treeId: ResourceLocation): Path {
        // The path is absolute and normalized so that it compares consistently with the walked
        // paths and with the startsWith checks in generatedStorageFiles.
        return StateTreeFileStore.directory(treeId).resolve("blueprints").toAbsolutePath().normalize()
    }

    /** 删除整棵状态树的生成蓝图目录。 */
    fun deleteAll(treeId: ResourceLocation): Boolean {
        // The result is deleteDirectory's: true when at least one entry was removed, false when
        // the directory does not exist.
        return StateTreeFileStore.withOfficialTransaction {
            deleteDirectory(generatedRoot(treeId))
        }
    }

    /** 删除某个生成蓝图 ref 对应的 JSON 文件。 */
    fun deleteRef(ref: String): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            // An unparsable ref ends the block with false and touches no file.
            val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return@withOfficialTransaction false
            // preferredFileForRef yields at most one path, so this list has zero or one entry.
            val files = listOfNotNull(preferredFileForRef(parsedRef)).distinct()
            var deleted = false
            files.forEach { file ->
                if (deleteOfficialFile(file)) {
                    deleted = true
                    // Pruning runs only after a successful delete and starts at the deleted file's
                    // folder.
                    deleteEmptyGeneratedParents(parsedRef, file.parent)
                }
            }
            deleted
        }
    }

    /** 将状态或转移生成蓝图移动到新 ref，并更新 editor 元数据。 */
    fun moveGeneratedFile(
        oldNames: List<String>,
        newName: String,
        newRef: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        displayName: String,
        oldRefs: List<String> = emptyList(),
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false
    ) {
        // Returns nothing. If newRef does not parse or resolve to a path, everything is skipped,
        // including the metadata update.
        StateTreeFileStore.withOfficialTransaction {
            val parsedRef = ResourceLocation.tryParse(newRef.trim()) ?: return@withOfficialTransaction
            val newFile = preferredFileForRef(parsedRef) ?: return@withOfficialTransaction
            // Only the first old ref whose file exists on disk is used as the source.
            val oldFile = oldRefs
                .mapNotNull { ResourceLocation.tryParse(it.trim()) }
                .mapNotNull(::preferredFileForRef)
                .distinct()
                .firstOrNull(Files::exists)
            // A move or copy happens only when an existing source differs from the target and the
            // target is free or replaceTarget is set. For example, if the target exists and
            // replaceTarget is false, nothing moves, but the target's metadata is still rewritten
            // below.
            if (oldFile != null && oldFile != newFile && (!Files.exists(newFile) || replaceTarget)) {
                val operated = copyOrMoveOfficialFile(oldFile, newFile, copy = copyGeneratedBlueprints, replaceTarget = replaceTarget)
                if (operated && !copyGeneratedBlueprints) {
                    // The tree used for pruning comes from the first oldRefs entry, and only a
                    // move, not a copy, prunes.
                    ResourceLocation.tryParse(oldRefs.firstOrNull().orEmpty())?.let { deleteEmptyGeneratedParents(it, oldFile.parent) }
                }
            }
            // Metadata goes to the new file when it exists; otherwise it goes to the old file, for
            // example after a failed move that left the source in place.
            val metadataFile = when {
                Files.exists(newFile) -> newFile
                oldFile != null && Files.exists(oldFile) -> oldFile
                else -> null
            }
            if (metadataFile != null) {
                updateMetadata(metadataFile, newRef, elementKind, elementId, displayName)
            }
        }
    }

    /** 按子图 owner 移动或复制与状态树相关的生成 JSON。 */
    fun moveGeneratedSubGraphs(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        oldOwnerId: String,
        newOwnerId: String,
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false
    ): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            moveGeneratedSubGraphsInternal(
                sourceTreeId = sourceTreeId,
                treeId = treeId,
                ownerType = ownerType,
                oldOwnerId = oldOwnerId,
                newOwnerId = newOwnerId,
                copyGeneratedBlueprints = copyGeneratedBlueprints,
                replaceTarget = replaceTarget
            )
        }
    }

    /**
     * Walks the old owner's subgraph directory and maps each subgraph file to the same subgraph id
     * under the new owner.
     */
    private fun moveGeneratedSubGraphsInternal(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        oldOwnerId: String,
        newOwnerId: String,
        copyGeneratedBlueprints: Boolean,
        replaceTarget: Boolean
    ): Boolean {
        val sameTree = sourceTreeId == treeId
        // Moving within the same tree and the same owner is a no-op. A copy with the same owner
        // still walks the directory, but each file then equals its target and is skipped.
        if (sameTree && oldOwnerId == newOwnerId && !copyGeneratedBlueprints) {
            return false
        }
        // safeSubGraphOwner returns null when building the owner throws, so an owner id rejected
        // by the naming rules yields false.
        val oldOwner = safeSubGraphOwner(sourceTreeId, ownerType, oldOwnerId) ?: return false
        val newOwner = safeSubGraphOwner(treeId, ownerType, newOwnerId) ?: return false
        val oldDirectory = subGraphOwnerDirectory(oldOwner)
        if (!Files.exists(oldDirectory)) {
            return false
        }
        var changed = false
        // Files.walk is recursive and includes the directory itself; use closes the stream when
        // done.
        Files.walk(oldDirectory).use { stream ->
            stream
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json", ignoreCase = true) }
                .forEach { file ->
                    val subGraphId = subGraphIdFromFileName(file.fileName.toString(), oldOwner.ownerId) ?: return@forEach
                    val target = preferredFileForRef(BlueprintSubGraphStorageRules.resourceId(newOwner, subGraphId)) ?: return@forEach
                    val source = file.toAbsolutePath().normalize()
                    val targetPath = target.toAbsolutePath().normalize()
                    // A source that already sits at its target path is skipped.
                    if (source == targetPath) {
                        return@forEach
                    }
                    // An existing target is kept unless replaceTarget is set;
                    // copyOrMoveOfficialFile checks again, including for drafts.
                    if (Files.exists(targetPath) && !replaceTarget) {
                        return@forEach
                    }
                    if (copyOrMoveOfficialFile(source, targetPath, copy = copyGeneratedBlueprints, replaceTarget = replaceTarget)) {
                        changed = true
                    }
                }
        }
        if (!copyGeneratedBlueprints) {
            // After a move, empty folders are pruned from the old owner directory up to the parent
            // of the source tree directory, which is excluded. When that parent is missing, the
            // method returns early without pruning.
            deleteEmptyParents(oldDirectory, StateTreeFileStore.directory(sourceTreeId).parent?.toAbsolutePath()?.normalize() ?: return changed)
        }
        return changed
    }

    /** 文件不存在时写入生成蓝图模板。 */
    fun ensureTemplate(binding: StateTreeBlueprintBinding, templateJson: String) {
        StateTreeFileStore.withOfficialTransaction {
            // A binding whose ref does not resolve to a path writes nothing.
            val file = preferredFileForBinding(binding) ?: return@withOfficialTransaction
            // An existing file is never overwritten; the template only seeds a missing one.
            if (Files.exists(file)) {
                return@withOfficialTransaction
            }
            writeOfficialFile(file, templateJson)
        }
    }

    /** 解析蓝图绑定 ref 对应的全部已存在文件。 */
    fun filesForBinding(binding: StateTreeBlueprintBinding): List<Path> {
        return StateTreeFileStore.withOfficialRead {
            // bindingFiles holds at most one path, so the result is empty or a single existing
            // regular file. A null from withOfficialRead becomes an empty list.
            bindingFiles(binding).distinct().filter { Files.isRegularFile(it) }
        } ?: emptyList()
    }

    /** 返回文件最后修改时间；读取失败时返回 -1。 */
    fun lastModifiedOrMissing(file: Path): Long {
        return StateTreeFileStore.withOfficialRead {
            try {
                // Any failure, such as a missing file or an I/O error, yields -1 instead of
                // throwing.
                Files.getLastModifiedTime(file).toMillis()
            } catch (ignored: Throwable) {
                -1L
            }
        } ?: -1L
    }

    /** 读取并校验 JSON；读取或解析失败都被视为不可读。 */
    fun readGeneratedFileJson(file: Path): String? {
        return StateTreeFileStore.withOfficialRead {
            // The text is returned only if it parses as JSON.
            readValidJson(file)
        }
    }

    /** 读取绑定对应的首个可用 JSON 文件。 */
    fun readFirstBindingJson(binding: StateTreeBlueprintBinding): String? {
        return StateTreeFileStore.withOfficialRead {
            // The sequence is lazy and stops at the first file whose content parses.
            bindingFiles(binding)
                .asSequence()
                .filter { Files.isRegularFile(it) }
                .mapNotNull(::readValidJson)
                .firstOrNull()
        }
    }

    /** 通过 ref 直接读取生成蓝图 JSON，不经过 binding。 */
    fun readGeneratedRef(ref: String): String? {
        // Ref parsing and path resolution happen outside the read wrapper; only the file read is
        // inside it.
        val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return null
        val file = preferredFileForRef(parsedRef) ?: return null
        return StateTreeFileStore.withOfficialRead {
            readValidJson(file)
        }
    }

    /**
     * 读取 ref 对应生成蓝图的 draft 草稿 JSON。
     *
     * @param ref 生成蓝图资源 ref。
     * @return 存在有效草稿时返回草稿 JSON，否则返回 null。
     */
    fun readGeneratedDraftRef(ref: String): String? {
        val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return null
        val target = preferredFileForRef(parsedRef) ?: return null
        // generatedStorageFiles returns null for paths outside the state tree root, which makes
        // this method return null.
        val files = generatedStorageFiles(target) ?: return null
        // The draft is read straight from a new LocalFileStore, with no official read wrapper.
        return localFileStore().readDraft(files)
    }

    /**
     * 将内容写入生成蓝图 ref 的 draft 草稿区。
     *
     * @param ref 生成蓝图资源 ref。
     * @param content 要写入的蓝图 JSON 内容。
     * @return 写入草稿成功时返回 true，否则返回 false。
     */
    fun writeGeneratedDraftRef(ref: String, content: String): Boolean {
        val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return false
        val target = preferredFileForRef(parsedRef) ?: return false
        val files = generatedStorageFiles(target) ?: return false
        // Only the draft is written and nothing is committed. Success means the returned set
        // contains the file-set name used by generatedStorageFiles.
        val operated = localFileStore().writeDraftFiles(files, mapOf("generated_blueprint" to content))
        return operated.contains("generated_blueprint")
    }

    /**
     * 丢弃 ref 对应生成蓝图的 draft 草稿。
     *
     * @param ref 生成蓝图资源 ref。
     * @return 有草稿被丢弃时返回 true，否则返回 false。
     */
    fun discardGeneratedDraftRef(ref: String): Boolean {
        val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return false
        val target = preferredFileForRef(parsedRef) ?: return false
        val files = generatedStorageFiles(target) ?: return false
        // True when the store reports at least one discarded file set.
        return localFileStore().discardDraftFiles(files).isNotEmpty()
    }

    /** 判断一个 generated ref 是否属于指定状态树的 blueprints 目录。 */
    fun isGeneratedRefOwnedBy(treeId: ResourceLocation, ref: String): Boolean {
        val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return false
        // A subgraph ref decides the answer by itself: one for another tree returns false and does
        // not fall back to the plain parser.
        generatedSubGraphRefParts(parsedRef)?.let { return it.treeId == treeId }
        return generatedRefParts(parsedRef)?.treeId == treeId
    }

    /** 将 JSON 写入指定 generated ref 对应的官方文件。 */
    fun writeGeneratedRef(ref: String, content: String): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            val parsedRef = ResourceLocation.tryParse(ref.trim()) ?: return@withOfficialTransaction false
            val file = preferredFileForRef(parsedRef) ?: return@withOfficialTransaction false
            // writeOfficialFile stages a draft and commits it; the result is true when the commit
            // reports at least one file set.
            writeOfficialFile(file, content)
        }
    }

    /** 将 generated ref 对应的生成蓝图文件移动/覆盖为另一个 generated ref。 */
    fun renameGeneratedRef(oldRef: String, newRef: String, content: String): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            val oldParsed = ResourceLocation.tryParse(oldRef.trim()) ?: return@withOfficialTransaction false
            val newParsed = ResourceLocation.tryParse(newRef.trim()) ?: return@withOfficialTransaction false
            val oldFile = preferredFileForRef(oldParsed) ?: return@withOfficialTransaction false
            val newFile = preferredFileForRef(newParsed) ?: return@withOfficialTransaction false
            // Refs that resolve to the same path, for example ones differing only by surrounding
            // whitespace, skip the move and just rewrite the content.
            if (oldFile != newFile) {
                // With replaceTarget true, any occupied target is deleted before the rename.
                val moved = copyOrMoveOfficialFile(oldFile, newFile, copy = false, replaceTarget = true)
                if (!moved) {
                    // When the move fails, the target is removed so the write below starts from a
                    // fresh file; the old file stays in place in that case.
                    deleteOfficialFile(newFile)
                }
                // The old ref's folders are pruned whether or not the move succeeded; only empty
                // ones go.
                deleteEmptyGeneratedParents(oldParsed, oldFile.parent)
            }
            // The content is written in every case, and only this write decides the result.
            writeOfficialFile(newFile, content)
        }
    }

    /** 汇总单个绑定的文件诊断，供 UI 选中蓝图时展示。 */
    fun warningsForBinding(binding: StateTreeBlueprintBinding): List<String> {
        return StateTreeFileStore.withOfficialRead {
            val files = bindingFiles(binding).distinct()
            val existing = files.filter { Files.isRegularFile(it) }
            val warnings = mutableListOf<String>()
            // An invalid ref also leaves existing empty, so such a binding gets both the
            // invalid-reference and missing-file warnings.
            if (preferredFileForBinding(binding) == null) {
                warnings += "蓝图引用无效"
            }
            if (existing.isEmpty()) {
                warnings += "蓝图文件缺失"
                // With no file, no parse check is possible, so the method returns early.
                return@withOfficialRead warnings.distinct()
            }
            existing.forEach { file ->
                jsonWarning(file)?.let { warning ->
                    warnings += "${file.fileName}: $warning"
                }
            }
            warnings.distinct()
        } ?: listOf("蓝图文件缺失")
    }

    /** 创建指定状态树元素的 generated ref。 */
    fun generatedRef(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        sanitizeId: (String) -> String
    ): ResourceLocation {
        // For example, tree ns:state_trees/a, STATE and element x with an identity sanitizer give
        // ns:state_trees/a/blueprints/states/x.
        return ResourceLocation.fromNamespaceAndPath(
            treeId.namespace,
            generatedPathPrefix(treeId, elementKind) + sanitizeId(elementId)
        )
    }

    /** 创建子图 ref；它仍使用 {@code ResourceLocation} 传递，但同时是真实 JSON 文件路径的一一映射。 */
    fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String
    ): ResourceLocation {
        // Unlike safeSubGraphOwner, this passes ownerId as given, without
        // BlueprintSubGraphNameRules.ownerDirectoryName.
        val owner = BlueprintSubGraphOwner(
            domain = STATE_TREE_SUBGRAPH_DOMAIN,
            rootId = treeId,
            ownerType = ownerType,
            ownerId = ownerId
        )
        return BlueprintSubGraphStorageRules.resourceId(owner, subGraphId)
    }

    /** 从子图 generated ref 反解 owner；普通 state/transition ref 会返回 null。 */
    fun generatedSubGraphReferenceFromRef(ref: ResourceLocation, treeId: ResourceLocation): BlueprintSubGraphReference? {
        // Only STATE and TRANSITION owners are accepted, within the state_tree domain and the
        // given tree.
        return BlueprintSubGraphStorageRules.referenceFromResourceId(
            ref = ref,
            domain = STATE_TREE_SUBGRAPH_DOMAIN,
            rootId = treeId,
            ownerTypes = stateTreeSubGraphOwnerTypes()
        )
    }

    /** 从 generated ref 反解 editor 元素 ID；不属于当前树或目录会返回 null。 */
    fun generatedElementIdFromRef(ref: ResourceLocation, treeId: ResourceLocation, elementKind: StateTreeEditorElementKind): String? {
        // A ref in another namespace cannot belong to this tree.
        if (ref.namespace != treeId.namespace) {
            return null
        }
        // Subgraph paths also contain the blueprints/states or blueprints/transitions marker, so
        // they are rejected here before the plain parse.
        if (generatedSubGraphReferenceFromRef(ref, treeId) != null) {
            return null
        }
        val parts = generatedRefParts(ref) ?: return null
        if (parts.treeId != treeId || parts.elementKind != elementKind) {
            return null
        }
        return parts.elementId
    }

    /** 返回 generated ref 路径前缀。 */
    fun generatedPathPrefix(treeId: ResourceLocation, elementKind: StateTreeEditorElementKind): String {
        // For example, tree path state_trees/a with TRANSITION gives
        // state_trees/a/blueprints/transitions/.
        return "${treeId.path}/blueprints/${kindDirectory(elementKind)}/"
    }

    /** 将 ResourceLocation 转为单文件文件名。 */
    fun flatName(ref: ResourceLocation): String {
        // For example, ns:state_trees/a/x becomes ns_state_trees_a_x.
        return "${ref.namespace}_${ref.path.replace('/', '_')}"
    }

    /** 将 generated ref 字符串转为单文件文件名。 */
    fun flatName(ref: String): String? {
        // A blank or malformed string gives null.
        return ResourceLocation.tryParse(ref.trim())?.let(::flatName)
    }

    /** 删除 generated 目录下不再被引用的生成蓝图。 */
    fun deleteUnreferenced(treeId: ResourceLocation, referencedRefs: Set<String>): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            val root = generatedRoot(treeId)
            if (!Files.exists(root)) {
                return@withOfficialTransaction false
            }
            // Referenced paths are normalized to match the walked paths. Unparsable refs are
            // dropped, so an empty set deletes every JSON file under root.
            val referencedFiles = referencedRefs
                .mapNotNull { ResourceLocation.tryParse(it.trim()) }
                .mapNotNull(::preferredFileForRef)
                .map { it.toAbsolutePath().normalize() }
                .toSet()
            var deleted = false
            Files.walk(root).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json", ignoreCase = true) }
                    .forEach { file ->
                        val normalized = file.toAbsolutePath().normalize()
                        // Each unreferenced JSON file goes through a staged delete and a commit;
                        // non-JSON files are left alone.
                        if (normalized !in referencedFiles) {
                            if (deleteOfficialFile(file)) {
                                deleted = true
                            }
                        }
                    }
            }
            // Empty directories are removed afterwards, and root itself goes if nothing is left in
            // it.
            deleteEmptyParentsFrom(root)
            deleted
        }
    }

    /**
     * 删除一棵树包内不再拥有 tree.scxml 或编辑器文件的孤儿 generated blueprint 目录。
     */
    fun deletePackageOrphanGenerated(treeId: ResourceLocation): Boolean {
        return StateTreeFileStore.withOfficialTransaction {
            // A null package lookup or a null package directory returns false.
            val files = StateTreeFileStore.packageFilesForTree(treeId) ?: return@withOfficialTransaction false
            val packageRoot = files.directory ?: return@withOfficialTransaction false
            if (!Files.exists(packageRoot)) {
                return@withOfficialTransaction false
            }
            val blueprintDirs = mutableListOf<Path>()
            // Collects every directory named blueprints, in any letter case, at any depth of the
            // package.
            Files.walk(packageRoot).use { stream ->
                stream
                    .filter { Files.isDirectory(it) && it.fileName.toString().equals("blueprints", ignoreCase = true) }
                    .forEach { blueprintDirs.add(it) }
            }
            var deleted = false
            // 先处理更深的 blueprints 目录
            blueprintDirs
                .sortedByDescending { packageRoot.relativize(it).nameCount }
                .forEach { blueprintDir ->
                    val treeDir = blueprintDir.parent ?: return@forEach
                    // The parent counts as a live tree if it holds either the SCXML file or the
                    // editor JSON.
                    val hasTreeFile = Files.isRegularFile(treeDir.resolve("tree.scxml")) ||
                            Files.isRegularFile(treeDir.resolve("tree.state_tree_editor.json"))
                    if (hasTreeFile) {
                        return@forEach
                    }
                    // The call comes before || deleted so it runs even after an earlier deletion
                    // has already set the flag.
                    deleted = deleteDirectory(blueprintDir) || deleted
                    // Pruning climbs from the tree folder toward packageRoot, stops below it and
                    // leaves packageRoot itself in place.
                    deleted = deleteEmptyParents(treeDir, packageRoot) || deleted
                }
            deleted
        }
    }

    /** 计算 generated 绑定实际应读取的文件。 */
    private fun bindingFiles(binding: StateTreeBlueprintBinding): List<Path> {
        // Returns a list of zero or one path.
        return listOfNotNull(preferredFileForBinding(binding))
    }

    /** 返回绑定的首选 generated 文件路径。 */
    private fun preferredFileForBinding(binding: StateTreeBlueprintBinding): Path? {
        val ref = ResourceLocation.tryParse(binding.ref.trim()) ?: return null
        return preferredFileForRef(ref)
    }

    /** 根据 generated ref 计算首选文件路径；格式非法时返回 null。 */
    private fun preferredFileForRef(ref: ResourceLocation): Path? {
        // Subgraph refs are tried first because their paths also match the plain markers.
        val subGraphParts = generatedSubGraphRefParts(ref)
        if (subGraphParts != null) {
            val root = generatedRoot(subGraphParts.reference.owner.rootId)
            val relativePath = BlueprintSubGraphStorageRules
                .relativeJsonPath(subGraphParts.reference.owner, subGraphParts.reference.subGraphId)
                .removePrefix("blueprints/")
            return root.resolve(relativePath).toAbsolutePath().normalize()
        }
        val parts = generatedRefParts(ref) ?: return null
        val elementRoot = generatedRoot(parts.treeId).resolve(kindDirectory(parts.elementKind))
        // For example, element id a/b in the states kind resolves to states/a_b.json under the
        // tree's blueprints folder.
        return elementRoot.resolve(storageFileStem(parts.elementId) + ".json").toAbsolutePath().normalize()
    }

    /** 解析形如 {@code <tree path>/blueprints/<kind>/<element path>} 的 generated ref。 */
    private fun generatedRefParts(ref: ResourceLocation): GeneratedRefParts? {
        // Subgraph refs never parse as plain element refs.
        if (generatedSubGraphRefParts(ref) != null) {
            return null
        }
        // Backslashes become slashes and outer slashes are trimmed before the markers are
        // searched.
        val path = ref.path.replace('\\', '/').trim('/')
        generatedBlueprintMarkers().forEach { (marker, kind) ->
            val markerPath = "/$marker/"
            val index = path.indexOf(markerPath)
            // A marker that is not found is skipped, and the next marker is tried.
            if (index <= 0) {
                return@forEach
            }
            val treePath = path.substring(0, index).trim('/')
            val elementId = path.substring(index + markerPath.length).trim('/')
            // A matched marker with a bad tree path or an empty element returns null outright,
            // without trying the other marker. For example, other/blueprints/states/x gives null.
            if (!treePath.startsWith("state_trees/") || elementId.isBlank()) {
                return null
            }
            // For example, ns:state_trees/a/blueprints/states/x/y gives tree ns:state_trees/a,
            // kind STATE and element x/y.
            val treeId = ResourceLocation.fromNamespaceAndPath(ref.namespace, treePath)
            return GeneratedRefParts(treeId, kind, elementId)
        }
        return null
    }

    /** 解析子图 generated ref；它同样是真实 JSON 路径的 ref 化，但 owner 必须由路径中的目录名反解。 */
    private fun generatedSubGraphRefParts(ref: ResourceLocation): GeneratedSubGraphRefParts? {
        val path = ref.path.replace('\\', '/').trim('/')
        generatedSubGraphMarkers().forEach { (marker, ownerType) ->
            val markerPath = "/$marker/"
            val index = path.indexOf(markerPath)
            if (index <= 0) {
                return@forEach
            }
            val treePath = path.substring(0, index).trim('/')
            // A path that does not start with state_trees/ stops the parse with null, as in the
            // plain parser.
            if (!treePath.startsWith("state_trees/")) {
                return null
            }
            val treeId = ResourceLocation.fromNamespaceAndPath(ref.namespace, treePath)
            // The lookup allows only the owner type tied to the matched marker, so a path under
            // the states marker cannot resolve to a transition owner.
            val reference = BlueprintSubGraphStorageRules.referenceFromResourceId(
                ref = ref,
                domain = STATE_TREE_SUBGRAPH_DOMAIN,
                rootId = treeId,
                ownerTypes = listOf(ownerType)
            ) ?: return null
            return GeneratedSubGraphRefParts(treeId, reference)
        }
        return null
    }

    /**
     * 返回有效 generated 蓝图标记列表。
     *
     * @return 标记路径与元素类型配对列表。
     */
    private fun generatedBlueprintMarkers(): List<Pair<String, StateTreeEditorElementKind>> {
        // States come first, so a path containing both markers is taken at its first
        // /blueprints/states/ occurrence.
        return listOf(
            "blueprints/states" to StateTreeEditorElementKind.STATE,
            "blueprints/transitions" to StateTreeEditorElementKind.TRANSITION
        )
    }

    /** 状态树子图 ref 的目录标记与对应 owner 类型，domain 固定为 state_tree。 */
    private fun generatedSubGraphMarkers(): List<Pair<String, BlueprintSubGraphOwnerType>> {
        return listOf(
            "blueprints/states/subgraphs" to BlueprintSubGraphOwnerType.STATE,
            "blueprints/transitions/subgraphs" to BlueprintSubGraphOwnerType.TRANSITION
        )
    }

    /** 状态树子图 owner 只来自状态或转移。 */
    private fun stateTreeSubGraphOwnerTypes(): List<BlueprintSubGraphOwnerType> {
        return listOf(
            BlueprintSubGraphOwnerType.STATE,
            BlueprintSubGraphOwnerType.TRANSITION
        )
    }

    /** 将元素类型映射到 generated 子目录。 */
    private fun kindDirectory(elementKind: StateTreeEditorElementKind): String {
        return when (elementKind) {
            StateTreeEditorElementKind.STATE -> "states"
            StateTreeEditorElementKind.TRANSITION -> "transitions"
        }
    }

    /**
     * Splits on slashes, drops blank, . and .. segments, and joins the rest with underscores. For
     * example, ../a//b/ gives a_b, and an id with no usable segment gives blueprint.
     */
    private fun storageFileStem(raw: String): String {
        val pathParts = raw.replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
        return pathParts.joinToString("_").ifBlank { "blueprint" }
    }

    /**
     * runCatching turns any exception from the name rules or the owner constructor into null.
     */
    private fun safeSubGraphOwner(treeId: ResourceLocation, ownerType: BlueprintSubGraphOwnerType, ownerId: String): BlueprintSubGraphOwner? {
        return runCatching {
            BlueprintSubGraphOwner(STATE_TREE_SUBGRAPH_DOMAIN, treeId, ownerType, BlueprintSubGraphNameRules.ownerDirectoryName(ownerId))
        }.getOrNull()
    }

    private fun subGraphOwnerDirectory(owner: BlueprintSubGraphOwner): Path {
        return generatedRoot(owner.rootId)
            .resolve(BlueprintSubGraphStorageRules.ownerSubGraphDirectory(owner))
            .toAbsolutePath()
            .normalize()
    }

    /**
     * For example, cond_from_idle.json with ownerId idle gives cond; the result must also pass
     * isSafeId, otherwise it is null.
     */
    private fun subGraphIdFromFileName(fileName: String, ownerId: String): String? {
        val normalized = fileName.trim().removeSuffix(".json")
        val suffix = "_from_$ownerId"
        if (!normalized.endsWith(suffix)) {
            return null
        }
        return normalized.removeSuffix(suffix).takeIf(BlueprintSubGraphNameRules::isSafeId)
    }

    /** 删除目录及其所有内容。 */
    private fun deleteDirectory(path: Path): Boolean {
        // A missing path returns false without walking.
        if (!Files.exists(path)) {
            return false
        }
        var deleted = false
        Files.walk(path).use { stream ->
            stream
                .sorted(Comparator.reverseOrder())
                .forEach { file ->
                    if (Files.isRegularFile(file)) {
                        // Files go through a staged delete and a commit, while directories are
                        // removed directly; each failure counts as false.
                        deleted = deleteOfficialFile(file) || deleted
                    } else {
                        // Files.deleteIfExists throws on a non-empty directory, and runCatching
                        // records that as false.
                        deleted = runCatching { Files.deleteIfExists(file) }.getOrDefault(false) || deleted
                    }
                }
        }
        return deleted
    }

    /** 清理 root 下（含 root 本身）的空目录。 */
    private fun deleteEmptyParentsFrom(root: Path) {
        if (!Files.exists(root)) {
            return
        }
        Files.walk(root).use { stream ->
            stream
                .sorted(Comparator.reverseOrder())
                .filter {
                    Files.isDirectory(it) &&
                            runCatching { Files.list(it).use { entries -> !entries.findAny().isPresent } }.getOrDefault(false)
                }
                .forEach { path ->
                    runCatching { Files.deleteIfExists(path.toAbsolutePath().normalize()) }
                }
        }
    }

    /** 从 start 向上清理空目录，直到 stopAt（不含）。 */
    private fun deleteEmptyParents(start: Path, stopAt: Path): Boolean {
        var current = start.toAbsolutePath().normalize()
        val limit = stopAt.toAbsolutePath().normalize()
        var deleted = false
        // The loop stops at the limit, outside it, or at a non-directory. The first failed delete,
        // such as on a non-empty folder, also ends the climb.
        while (current.startsWith(limit) && current != limit && Files.isDirectory(current)) {
            val removed = runCatching { Files.deleteIfExists(current) }.getOrDefault(false)
            if (!removed) {
                break
            }
            deleted = true
            // Climbing past the filesystem root ends the loop.
            current = current.parent ?: break
        }
        return deleted
    }

    /** 向上清理 generated ref 路径中的空目录，止于状态树目录的上级目录。 */
    private fun deleteEmptyGeneratedParents(ref: ResourceLocation, start: Path?) {
        // Tree ids for subgraph refs come first; a ref that parses neither way prunes nothing.
        val treeId = generatedSubGraphRefParts(ref)?.treeId ?: generatedRefParts(ref)?.treeId ?: return
        val current = start ?: return
        // Pruning stops at the parent of the tree directory, so an emptied tree directory is
        // itself removed.
        val stopAt = StateTreeFileStore.directory(treeId).parent?.toAbsolutePath()?.normalize() ?: return
        var cursor = current.toAbsolutePath().normalize()
        while (cursor.startsWith(stopAt) && cursor != stopAt && Files.isDirectory(cursor)) {
            val removed = runCatching { Files.deleteIfExists(cursor) }.getOrDefault(false)
            if (!removed) {
                break
            }
            cursor = cursor.parent ?: break
        }
    }

    /** 更新生成蓝图的 editor 元数据，保持 ref 与当前元素 ID 同步。 */
    private fun updateMetadata(
        file: Path,
        newRef: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        displayName: String
    ) {
        // Any failure, such as an unreadable file, invalid JSON or a non-object root, is swallowed
        // and the file is left as it was.
        try {
            val root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asJsonObject
            val metadata = root.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: JsonObject().also { root.add("metadata", it) }
            val oldKindName = elementKind.name.lowercase()
            val title = metadata.get("title")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            // The title is replaced only when blank or when it starts with State tree <kind> plus
            // a space, with the kind lowercased, so hand-written titles survive a rename.
            if (title.isBlank() || title.startsWith("State tree $oldKindName ")) {
                metadata.addProperty("title", displayName.ifBlank { "蓝图" })
            }
            metadata.addProperty("state_tree_ref", newRef)
            metadata.addProperty("state_tree_element", elementId)
            metadata.addProperty("state_tree_element_kind", elementKind.name)
            // The rewrite uses the same stage-and-commit path as every other write.
            writeOfficialFile(file, gson.toJson(root))
        } catch (ignored: Throwable) {
        }
    }

    /**
     * The draft write result is ignored; only the commit decides success.
     */
    private fun writeOfficialFile(file: Path, content: String): Boolean {
        val files = generatedStorageFiles(file) ?: return false
        val store = localFileStore()
        store.writeDraftFiles(files, mapOf("generated_blueprint" to content))
        return store.commitDraftFiles(files).isNotEmpty()
    }

    private fun deleteOfficialFile(file: Path): Boolean {
        val files = generatedStorageFiles(file) ?: return false
        val store = localFileStore()
        // The deletion is staged as a draft operation and then committed; true when the commit
        // reports a file set.
        store.stageDelete(files)
        return store.commitDraftFiles(files).isNotEmpty()
    }

    private fun copyOrMoveOfficialFile(source: Path, target: Path, copy: Boolean, replaceTarget: Boolean = false): Boolean {
        // Identical paths return false, so callers treat this as no change.
        if (source.toAbsolutePath().normalize() == target.toAbsolutePath().normalize()) {
            return false
        }
        val sourceFiles = generatedStorageFiles(source) ?: return false
        val targetFiles = generatedStorageFiles(target) ?: return false
        val store = localFileStore()
        val targetStatus = store.status(targetFiles)
        // A target counts as occupied if it exists in either the official area or the draft area.
        if (targetStatus.officialExists || targetStatus.draftExists) {
            if (!replaceTarget) {
                return false
            }
            // A copy with replace reads the source from disk and overwrites the target through
            // writeOfficialFile, bypassing stageCopy.
            if (copy) {
                val content = runCatching { Files.readString(source, StandardCharsets.UTF_8) }.getOrNull() ?: return false
                return writeOfficialFile(target, content)
            }
            // A move with replace first commits the target's deletion, without checking that
            // result, and then falls through to the rename below.
            store.stageDelete(targetFiles)
            store.commitDraftFiles(targetFiles)
        }
        return if (copy) {
            // Both the stage and the commit must report at least one file set for success.
            store.stageCopy(sourceFiles, targetFiles).isNotEmpty() && store.commitDraftFiles(targetFiles).isNotEmpty()
        } else {
            store.stageRename(sourceFiles, targetFiles).isNotEmpty() && store.commitDraftFiles(targetFiles).isNotEmpty()
        }
    }

    private fun generatedStorageFiles(file: Path): LocalStorageFiles? {
        // ensurePack runs before any path is derived on every call.
        LocalPackRoots.ensurePack()
        val officialRoot = StateTreeFileStore.root().toAbsolutePath().normalize()
        val official = file.toAbsolutePath().normalize()
        // Paths outside the state tree root get null, which callers turn into false or null.
        if (!official.startsWith(officialRoot)) {
            return null
        }
        val relative = officialRoot.relativize(official)
        // The draft mirrors the relative path under the default pack's STATE_TREE draft root. For
        // example, root/a/blueprints/states/x.json maps to draftRoot/a/blueprints/states/x.json,
        // and its operation file is x.json.operation.properties in the matching operations
        // subfolder.
        val draft = LocalPackLayout.draftRoot("default", LocalStorageBoard.STATE_TREE).resolve(relative).toAbsolutePath().normalize()
        val operationBase = LocalPackLayout.operationsRoot("default", LocalStorageBoard.STATE_TREE)
        // A file directly under the root has no parent in relative, so its operation file goes
        // straight into operationBase.
        val operationDirectory = relative.parent?.let(operationBase::resolve) ?: operationBase
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    name = "generated_blueprint",
                    official = official,
                    draft = draft
                )
            ),
            operationDraft = operationDirectory.resolve(official.fileName.toString() + ".operation.properties").toAbsolutePath().normalize(),
            journal = operationBase.resolve("operations.jsonl").toAbsolutePath().normalize(),
            label = "state_tree:generated:${relative.toString().replace('\\', '/')}"
        )
    }

    private fun localFileStore(): LocalFileStore {
        // A new store is created for each call; this object keeps no store state.
        return LocalFileStore(LocalPackRoots.root())
    }

    /** 读取 JSON；读取或解析失败时返回 null。 */
    private fun readValidJson(file: Path): String? {
        return try {
            val raw = Files.readString(file, StandardCharsets.UTF_8)
            // Parsing only validates; the raw text is returned unchanged.
            JsonParser.parseString(raw)
            raw
        } catch (ignored: Throwable) {
            null
        }
    }

    /** 返回 JSON 诊断文案；文件可解析时返回 null。 */
    private fun jsonWarning(file: Path): String? {
        return try {
            JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
            null
        } catch (error: Throwable) {
            // Falls back to the exception class name when there is no message.
            error.message ?: error.javaClass.simpleName
        }
    }

    /**
     * Holds the result of generatedRefParts: owning tree, element kind and unsanitized element id.
     */
    private data class GeneratedRefParts(
        val treeId: ResourceLocation,
        val elementKind: StateTreeEditorElementKind,
        val elementId: String
    )

    /**
     * Holds the result of generatedSubGraphRefParts; treeId is parsed from the path before the
     * marker.
     */
    private data class GeneratedSubGraphRefParts(
        val treeId: ResourceLocation,
        val reference: BlueprintSubGraphReference
    )
}
