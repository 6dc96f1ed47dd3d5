package cn.velvatec.npc.server.rts

import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.server.editor.NpcUiEditorService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Server side of the RTS view: places template or new NPCs and saves, deletes, moves or copies placed ones
 * where the client's cursor ray meets a block. Every request is answered with its requestId.
 */
object RtsNpcService {
    /**
     * The ray is capped at 256 blocks. A cursor aimed farther finds no block and the request
     * fails.
     */
    private const val RAY_LENGTH = 256.0

    fun place(player: ServerPlayer, payload: C2SRtsNpcPlacePayload) {
        // Any failure, such as no block under the cursor or an unknown template, becomes a failure
        // reply with the same requestId instead of escaping.
        val result = runCatching {
            val position = cursorPosition(player, payload.cameraX, payload.cameraY, payload.cameraZ, payload.rayX, payload.rayY, payload.rayZ)
            // A workspace draft has no template yet and comes under the "__new_npc__" marker.
            val loaded = if (payload.templateId == "__new_npc__") NpcLocalFileService.createNewEntity(player)
                else NpcLocalFileService.createTemplateEntity(player, payload.templateId)
            // The override is applied to the entity before it is placed.
            payload.settingsOverride?.let { NpcUiEditorService.applySettings(loaded.npc, it, syncRuntime = false, refillHealth = true) }
            NpcLocalFileService.placeTemplateEntity(player, loaded, position, player.yRot)
        }
        // On failure the reply carries the exception's message, or its class name when the message
        // is null.
        val message = result.fold({ "已放置 NPC：${it.id}" }, { it.message ?: it.javaClass.simpleName })
        PacketDistributor.sendToPlayer(player, S2CRtsNpcPlaceResultPayload(payload.requestId, result.isSuccess, message))
    }

    fun manage(player: ServerPlayer, payload: C2SRtsNpcManagePayload) {
        val result = runCatching {
            // target is a local function, so the ray is only cast for move and copy. Save and
            // delete work without a block under the cursor.
            fun target() = cursorPosition(player, payload.cameraX, payload.cameraY, payload.cameraZ, payload.rayX, payload.rayY, payload.rayZ)
            when (payload.action) {
                "save" -> "已保存 NPC 模板：${NpcLocalFileService.savePlacedEntity(player, payload.entityId).id}"
                "delete" -> NpcLocalFileService.deletePlacedEntity(player, payload.entityId).let { "已删除 NPC" }
                "move" -> NpcLocalFileService.movePlacedEntity(player, payload.entityId, target()).let { "已移动 NPC" }
                "copy" -> "已复制 NPC：${NpcLocalFileService.copyPlacedEntity(player, payload.entityId, target()).id}"
                else -> error("未知 NPC 操作：${payload.action}")
            }
        }
        val message = result.getOrElse { it.message ?: it.javaClass.simpleName }
        PacketDistributor.sendToPlayer(
            player,
            S2CRtsNpcManageResultPayload(payload.requestId, payload.action, payload.entityId, result.isSuccess, message),
        )
    }

    /**
     * Casts the ray against blocks and returns the bottom centre of the block in front of the face
     * it hits, where an NPC stands on the hit block.
     */
    private fun cursorPosition(player: ServerPlayer, x: Double, y: Double, z: Double, dx: Double, dy: Double, dz: Double): Vec3 {
        val from = Vec3(x, y, z)
        // The direction is normalized, so the ray length stays 256 whatever the client's vector
        // length.
        val to = from.add(Vec3(dx, dy, dz).normalize().scale(RAY_LENGTH))
        // It tests block collision shapes only and ignores fluids, so the ray passes through
        // water.
        val hit = player.level().clip(ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        if (hit.type != HitResult.Type.BLOCK) error("光标处没有可放置 NPC 的方块")
        // The hit face's neighbour is the free block. Hitting the top of a block at y=64 returns
        // (x+0.5, 65, z+0.5).
        return Vec3.atBottomCenterOf(hit.blockPos.relative(hit.direction))
    }
}
