/*
 * Removes the requesting player's own animation graph binding only if they have permission level 2
 * and the entity id matches their own id, and reports the outcome as a Result.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.player.PlayerAnimationGraphBindingService

import net.minecraft.server.level.ServerPlayer

object PlayerAnimationGraphBindingEditorService {
    data class Result(val entityId: Int, val ok: Boolean, val message: String)

    fun unbind(requester: ServerPlayer, entityId: Int): Result {
        if (!requester.hasPermissions(2)) {
            return Result(entityId, false, "取消动画图绑定需要 OP 权限")
        }
        if (requester.id != entityId) {
            return Result(entityId, false, "玩家编辑器只能修改当前玩家")
        }
        PlayerAnimationGraphBindingService.unbind(requester)
        return Result(entityId, true, "动画图已取消绑定")
    }
}
