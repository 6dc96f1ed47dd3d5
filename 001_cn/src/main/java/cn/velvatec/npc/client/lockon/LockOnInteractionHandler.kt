/*
 * When a left click misses every entity while the local player is in lock-on, repeats the hit test
 * with the lock-on camera's pick. If that pick hits the locked target, it attacks that target
 * through the client game mode and swings the main hand. The handler runs at high priority on the
 * NeoForge game bus.
 */
package cn.velvatec.npc.client.lockon

import cn.velvatec.npc.client.camera.CameraController

import net.minecraft.client.Minecraft
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.EntityHitResult
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

/**
 * 锁定模式下的左键空挥处理：命中锁定目标时补发攻击。
 */
@OnlyIn(Dist.CLIENT)
object LockOnInteractionHandler {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    /**
     * 左键空击（未命中实体）时，复写命中判定：
     * 原始 HitResult 失败，改为复用锁定相机的射线扫描寻找锁定目标。
     * 命中锁定目标时，模拟调用攻击逻辑。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onLeftClickEmpty(event: PlayerInteractEvent.LeftClickEmpty) {
        // Only player entities are handled. Ordinary clicks are left alone unless the player is in
        // target-lock mode.
        val player = event.entity as? Player ?: return
        if (!CameraController.isTargetLocking(player)) return

        val target = CameraController.getLockedTargetForLocal() ?: return
        // 用 pickHitInLockOn 的命中结果判定，只有命中锁定目标才攻击。
        val reach = player.blockInteractionRange()
        val reachEntity = player.entityInteractionRange()
        val hit = CameraController.pickHitInLockOn(player, reach, reachEntity)
        // Entities are matched by id. Hitting any other entity or a block does nothing.
        if (hit is EntityHitResult && hit.entity.id == target.id) {
            // With no game mode available there is no way to send the attack, so the click is
            // ignored.
            val gameMode = Minecraft.getInstance().gameMode ?: return
            gameMode.attack(player, hit.entity)
            player.swing(InteractionHand.MAIN_HAND)
        }
    }

}
