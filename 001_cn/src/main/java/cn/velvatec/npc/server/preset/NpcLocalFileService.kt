/*
 * Stores and restores BlankNpcEntity templates through NpcTemplateStorage, for operator players
 * only. Saving turns a live entity into compressed NBT plus encoded metadata, writes both as a
 * draft and then commits them. Loading reverses this: it strips identity and placement tags, loads
 * the tags into a freshly created entity and records in its persistent data which template it came
 * from. Placement, moving and copying all check the target spot for collisions before the entity
 * is added or left there. Every caller-supplied id is normalised by cleanFileId before any storage
 * lookup, and any failure is raised through error() as an IllegalStateException.
 */
package cn.velvatec.npc.server.preset

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.entity.NpcDeleteService
import cn.velvatec.storage.npc.NpcTemplateStorage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object NpcLocalFileService {

    /**
     * overwritten is true when a template with the same id already existed before this save.
     */
    data class SaveResult(
        val id: String,
        val directory: Path,
        val npcName: String,
        val overwritten: Boolean
    )

    data class LoadResult(
        val id: String,
        val directory: Path,
        val npc: BlankNpcEntity
    )

    data class DeleteResult(
        val id: String,
        val directory: Path
    )

    /**
     * lastModified is the entity file's modification time in milliseconds, or 0 when it cannot be
     * read.
     */
    data class TemplateEntry(
        val id: String,
        val displayName: String,
        val lastModified: Long
    )

    private const val SCHEMA_VERSION = 1
    /**
     * Fallback for ids that clean to nothing, so inputs like "???" and "..." all map to the same
     * template id.
     */
    private const val DEFAULT_ID = "default"
    /**
     * Used both as the ray length for picking a looked-at NPC and as the block pick distance for
     * cursor spawning.
     */
    private const val LOOK_RANGE = 32.0
    private const val ENTITY_FILE = "entity.nbt"
    /**
     * Key in the entity's persistent data that links a placed NPC back to its template id.
     */
    private const val SOURCE_TEMPLATE_TAG = "dbe_npc_template_id"

    /**
     * Ids whose exists check fails between listing and reading are skipped; newest first, so
     * entries whose time could not be read (0) sort last.
     */
    fun listTemplates(): List<TemplateEntry> {
        return buildList {
            NpcTemplateStorage.listTemplateIds().forEach { id ->
                readTemplateEntry(id)?.let(::add)
            }
        }.sortedByDescending { it.lastModified }
    }

    /**
     * With rawId null, the template id is derived from the NPC's custom name or default name.
     */
    fun saveLookedAt(player: ServerPlayer, rawId: String? = null): SaveResult {
        requireOp(player)
        val npc = findLookedAtNpc(player) ?: error("准星处没有可保存的空白 NPC")
        return saveNpc(player, npc, rawId)
    }

    fun saveEntity(player: ServerPlayer, entityId: Int, rawId: String): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: error("找不到可保存的空白 NPC")
        return saveNpc(player, npc, rawId)
    }

    fun saveTemplateEntity(player: ServerPlayer, npc: BlankNpcEntity, rawId: String?): SaveResult {
        requireOp(player)
        return saveNpc(player, npc, rawId)
    }

    fun loadAtCursor(player: ServerPlayer, rawId: String): LoadResult {
        return loadAt(player, rawId, null)
    }

    /**
     * The entity is built before the position is chosen; a null spawnPos means the block under the
     * crosshair is used.
     */
    fun loadAt(player: ServerPlayer, rawId: String, spawnPos: Vec3?): LoadResult {
        val loaded = createTemplateEntity(player, rawId)
        val position = spawnPos ?: cursorSpawnPos(player)
        return placeTemplateEntity(player, loaded, position, player.yRot)
    }

    /**
     * The returned entity is not yet in the world; placeTemplateEntity must be called to position
     * and add it.
     */
    fun createTemplateEntity(player: ServerPlayer, rawId: String): LoadResult {
        requireOp(player)
        val id = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(id)) error("NPC 模板不存在：$id")
        val template = NpcTemplateStorage.read(id)
        // A template that exists but has no entity bytes is reported with the same message as a
        // missing one.
        val entityNbt = template.entityNbt ?: error("NPC 模板不存在：$id")
        val nbt = ByteArrayInputStream(entityNbt).use { input ->
            NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap())
        }
        sanitizeTemplateEntityNbt(nbt)
        val npc = BlankNpcSpawnService.createForTemplateLoad(player.level()) ?: error("空白 NPC 尚未完成注册")
        // Since UUID tags were stripped, the entity keeps the UUID it was created with.
        npc.load(nbt)
        // Marking after load means the tag names this id even if the stored NBT carried an older
        // one.
        markSourceTemplate(npc, id)
        npc.setPersistenceRequired()
        return LoadResult(id, NpcTemplateStorage.officialDirectory(id), npc)
    }

    fun createNewEntity(player: ServerPlayer): LoadResult {
        requireOp(player)
        val npc = BlankNpcSpawnService.create(player.level()) ?: error("空白 NPC 尚未完成注册")
        npc.customName = Component.translatable("entity.dbe_npc.default_name")
        npc.setPersistenceRequired()
        // "new_npc" is only a label here; nothing is written to storage, and the directory is the
        // storage root.
        return LoadResult("new_npc", NpcTemplateStorage.officialRoot(), npc)
    }

    /**
     * Permission is checked earlier in createTemplateEntity or copyPlacedEntity; pitch is forced
     * to 0 and the rotation API is told the yaw directly.
     */
    fun placeTemplateEntity(player: ServerPlayer, loaded: LoadResult, position: Vec3, yaw: Float): LoadResult {
        loaded.npc.moveTo(position.x, position.y, position.z, yaw, 0.0f)
        NpcRotationApi.setImmediateYaw(loaded.npc, yaw)
        loaded.npc.setPersistenceRequired()
        // When the spot is blocked the entity is never added, so the discarded entity leaves
        // nothing in the world.
        if (!player.level().noCollision(loaded.npc)) error("NPC 放置位置被占用：${loaded.id}")
        if (!player.level().addFreshEntity(loaded.npc)) error("NPC 生成失败：${loaded.id}")
        return loaded
    }

    fun savePlacedEntity(player: ServerPlayer, entityId: Int): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: error("找不到可保存的空白 NPC")
        // Writes back to the template the NPC was loaded from; an untagged NPC falls back to an id
        // derived from its name.
        return saveNpc(player, npc, sourceTemplateId(npc))
    }

    fun deletePlacedEntity(player: ServerPlayer, entityId: Int): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: error("找不到可删除的空白 NPC")
        NpcDeleteService.delete(npc)
        return entityId
    }

    fun movePlacedEntity(player: ServerPlayer, entityId: Int, position: Vec3, yaw: Float? = null): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: error("找不到可拖动的空白 NPC")
        val old = npc.position()
        val oldYaw = npc.yRot
        // A null yaw keeps the current facing.
        npc.moveTo(position.x, position.y, position.z, yaw ?: oldYaw, 0.0f)
        if (!player.level().noCollision(npc)) {
            // Restores the old position and yaw so a rejected move leaves the NPC where it was.
            npc.moveTo(old.x, old.y, old.z, oldYaw, 0.0f)
            error("NPC 目标位置被占用")
        }
        return entityId
    }

    fun copyPlacedEntity(player: ServerPlayer, entityId: Int, position: Vec3, yaw: Float? = null): LoadResult {
        requireOp(player)
        val source = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: error("找不到可复制的空白 NPC")
        // Copies inherit the source's template tag; untagged sources get an id cleaned from their
        // name, which need not exist in storage.
        val sourceId = sourceTemplateId(source) ?: cleanFileId(source.customName?.string ?: source.name.string)
        val nbt = CompoundTag()
        // When saveAsPassenger declines, save is tried as a second path to fill the tag.
        if (!source.saveAsPassenger(nbt)) {
            source.save(nbt)
        }
        sanitizeTemplateEntityNbt(nbt)
        val copy = BlankNpcSpawnService.createForTemplateLoad(player.level()) ?: error("空白 NPC 尚未完成注册")
        copy.load(nbt)
        markSourceTemplate(copy, sourceId)
        copy.setPersistenceRequired()
        return placeTemplateEntity(
            player = player,
            loaded = LoadResult(sourceId, NpcTemplateStorage.officialDirectory(sourceId), copy),
            position = position,
            yaw = yaw ?: source.yRot
        )
    }

    fun deleteTemplate(player: ServerPlayer, rawId: String): DeleteResult {
        requireOp(player)
        return deleteTemplateById(rawId)
    }

    /**
     * Copies the stored bytes verbatim without building an entity; overwritten is always false
     * because nextCopyId picks an unused id.
     */
    fun copyTemplate(player: ServerPlayer, rawId: String): SaveResult {
        requireOp(player)
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(sourceId)) error("NPC 模板不存在：$sourceId")
        val template = NpcTemplateStorage.read(sourceId)
        val entityNbt = template.entityNbt ?: error("NPC 模板不存在：$sourceId")
        val sourceMetadata = readMetadata(template.metadataJson)
        val nextId = nextCopyId(sourceId)
        // A blank or unreadable source display name falls back to the id, e.g. "guard" becomes
        // "guard_copy".
        val displayName = "${sourceMetadata?.displayName?.takeIf { it.isNotBlank() } ?: sourceId}_copy"
        val metadata = NpcTemplateMetadata(
            SCHEMA_VERSION,
            nextId,
            displayName,
            player.gameProfile.name,
            System.currentTimeMillis()
        )
        if (!NpcTemplateStorage.writeDraft(nextId, NpcTemplateMetadataCodec.encode(metadata), entityNbt).ok) error("NPC 模板复制草稿写入失败：$nextId")
        if (!NpcTemplateStorage.commit(nextId).ok) error("NPC 模板复制提交失败：$nextId")
        return SaveResult(nextId, NpcTemplateStorage.officialDirectory(nextId), displayName, false)
    }

    /**
     * Unlike copyTemplate, this saves the given live entity's current state under the new copy id,
     * and saveNpc re-tags that entity with the new id.
     */
    fun copyTemplateEntity(player: ServerPlayer, rawId: String, npc: BlankNpcEntity): SaveResult {
        requireOp(player)
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(sourceId)) error("NPC 模板不存在：$sourceId")
        val sourceMetadata = readMetadata(NpcTemplateStorage.read(sourceId).metadataJson)
        val displayName = "${sourceMetadata?.displayName?.takeIf { it.isNotBlank() } ?: sourceId}_copy"
        return saveNpc(player, npc, nextCopyId(sourceId), displayName)
    }

    /**
     * Deletion is staged and then committed in the same way a save is; the root directory is
     * recreated afterwards so later listing finds it.
     */
    internal fun deleteTemplateById(rawId: String): DeleteResult {
        val id = cleanFileId(rawId)
        val directory = NpcTemplateStorage.officialDirectory(id)
        if (!NpcTemplateStorage.exists(id)) error("NPC 模板不存在：$id")
        if (!NpcTemplateStorage.stageDelete(id).ok) error("NPC 模板删除草稿创建失败：$id")
        if (!NpcTemplateStorage.commit(id).ok) error("NPC 模板删除提交失败：$id")
        Files.createDirectories(root())
        return DeleteResult(id, directory)
    }

    fun root(): Path {
        return NpcTemplateStorage.officialRoot()
    }

    internal fun cleanFileId(raw: String): String {
        return cleanFileIdOrNull(raw) ?: DEFAULT_ID
    }

    /**
     * A rawId that cleans to nothing, such as "  ..  ", falls through to the name-derived id
     * instead of "default".
     */
    internal fun templateIdForSave(rawId: String?, npcName: String): String {
        return rawId?.let { cleanFileIdOrNull(it) } ?: cleanFileId(npcName)
    }

    // Drops identity and placement data so each loaded copy gets a fresh UUID and position.
    internal fun sanitizeTemplateEntityNbt(nbt: CompoundTag): CompoundTag {
        nbt.remove("UUID")
        nbt.remove("UUIDMost")
        nbt.remove("UUIDLeast")
        nbt.remove("Pos")
        nbt.remove("Motion")
        nbt.remove("Rotation")
        return nbt
    }

    fun markSourceTemplate(npc: BlankNpcEntity, rawId: String) {
        npc.persistentData.putString(SOURCE_TEMPLATE_TAG, cleanFileId(rawId))
    }

    fun sourceTemplateId(npc: BlankNpcEntity): String? {
        // A missing key reads as an empty string, which becomes null.
        return npc.persistentData.getString(SOURCE_TEMPLATE_TAG)
            .takeIf { it.isNotBlank() }
            ?.let(::cleanFileId)
    }

    private fun saveNpc(player: ServerPlayer, npc: BlankNpcEntity, rawId: String?, metadataDisplayName: String? = null): SaveResult {
        val npcName = npc.customName?.string ?: npc.name.string
        val id = templateIdForSave(rawId, npcName)
        val directory = NpcTemplateStorage.officialDirectory(id)
        // Captured before the write, because after commit the id always exists.
        val overwritten = NpcTemplateStorage.exists(id)
        val nbt = CompoundTag()
        if (!npc.saveAsPassenger(nbt)) {
            npc.save(nbt)
        }
        sanitizeTemplateEntityNbt(nbt)
        val metadata = NpcTemplateMetadata(
            SCHEMA_VERSION,
            id,
            metadataDisplayName?.ifBlank { id } ?: npcName.ifBlank { id },
            player.gameProfile.name,
            System.currentTimeMillis()
        )
        val entityBytes = ByteArrayOutputStream().use { output ->
            NbtIo.writeCompressed(nbt, output)
            output.toByteArray()
        }
        if (!NpcTemplateStorage.writeDraft(id, NpcTemplateMetadataCodec.encode(metadata), entityBytes).ok) error("NPC 模板草稿写入失败：$id")
        if (!NpcTemplateStorage.commit(id).ok) error("NPC 模板保存提交失败：$id")
        // Tagging the saved entity lets a later savePlacedEntity write back to this same id.
        markSourceTemplate(npc, id)
        return SaveResult(id, directory, if (metadataDisplayName.isNullOrBlank()) npcName else metadataDisplayName, overwritten)
    }

    private fun cleanFileIdOrNull(raw: String): String? {
        // Letters and digits of any script, underscore, dot and hyphen are kept, while everything
        // else becomes "_". Edge dots, underscores and hyphens are then trimmed. For example " My
        // NPC! " becomes "My_NPC", and "._-" becomes empty and yields null.
        val cleaned = raw.trim().replace(Regex("[^\\p{L}\\p{N}_.-]"), "_").trim('.', '_', '-')
        return cleaned.takeIf { it.isNotBlank() }
    }

    private fun readTemplateEntry(id: String): TemplateEntry? {
        if (!NpcTemplateStorage.exists(id)) return null
        val template = NpcTemplateStorage.read(id)
        val metadata = readMetadata(template.metadataJson)
        val displayName = metadata?.displayName?.trim()?.takeIf { it.isNotBlank() } ?: id
        // A missing or unreadable entity file gives 0 instead of failing the whole listing.
        val lastModified = runCatching {
            Files.getLastModifiedTime(NpcTemplateStorage.officialDirectory(id).resolve(ENTITY_FILE)).toMillis()
        }.getOrElse { 0L }
        return TemplateEntry(id, displayName, lastModified)
    }

    /**
     * For "guard" it tries "guard_copy", then "guard_copy_2", "guard_copy_3" and so on until an id
     * is free.
     */
    private fun nextCopyId(sourceId: String): String {
        val base = "${cleanFileId(sourceId)}_copy"
        if (!NpcTemplateStorage.exists(base)) return base
        var index = 2
        while (true) {
            val candidate = "${base}_$index"
            if (!NpcTemplateStorage.exists(candidate)) return candidate
            index++
        }
    }

    private fun readMetadata(raw: String?): NpcTemplateMetadata? {
        if (raw.isNullOrBlank()) return null
        // Metadata that fails to decode is treated the same as absent metadata.
        return runCatching { NpcTemplateMetadataCodec.decode(raw) }.getOrNull()
    }

    private fun findLookedAtNpc(player: ServerPlayer): BlankNpcEntity? {
        val eye = player.eyePosition
        val look = player.lookAngle
        val end = eye.add(look.scale(LOOK_RANGE))
        // The player's box swept along the look vector, grown by 1, bounds the entity query along
        // the whole ray.
        val searchBox = player.boundingBox.expandTowards(look.scale(LOOK_RANGE)).inflate(1.0)
        val candidates = player.level().getEntitiesOfClass(BlankNpcEntity::class.java, searchBox) { it.isAlive }
            .mapNotNull { npc ->
                val hit = npc.boundingBox.inflate(0.3).clip(eye, end).orElse(null) ?: return@mapNotNull null
                npc to eye.distanceToSqr(hit)
            }
        // The NPC whose hit point is nearest the eye wins.
        return candidates.minByOrNull { it.second }?.first
    }

    private fun cursorSpawnPos(player: ServerPlayer): Vec3 {
        val hit = player.pick(LOOK_RANGE, 0.0f, false)
        if (hit.type == HitResult.Type.BLOCK && hit is BlockHitResult) {
            // Steps out from the face that was hit, so the NPC stands in the air block next to it.
            // A hit on the top face of block (10, 64, -3) gives (10, 65, -3), which becomes
            // Vec3(10.5, 65.0, -2.5).
            val pos = hit.blockPos.relative(hit.direction)
            return Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        }
        // With no block in range, the position is three blocks ahead in the player's horizontal
        // facing, centred on that block.
        val fallback = player.blockPosition().relative(player.direction, 3)
        return Vec3(fallback.x + 0.5, fallback.y.toDouble(), fallback.z + 0.5)
    }

    private fun requireOp(player: ServerPlayer) {
        // Permission level 2 is the operator threshold this service requires.
        if (!player.hasPermissions(2)) error("需要OP权限")
    }
}
