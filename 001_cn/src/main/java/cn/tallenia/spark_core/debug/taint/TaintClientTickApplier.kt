/*
 * Passes the client world's game time to TaintAgent on each client tick, before the tick runs.
 */
package cn.tallenia.spark_core.debug.taint

import net.minecraft.client.Minecraft
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent

/**
 * 客户端 tick 入口，将客户端世界的游戏时间传给 [TaintAgent]。
 */
object TaintClientTickApplier {
    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Pre) {
        // Ticks with no client world loaded are skipped.
        val level = Minecraft.getInstance().level ?: return
        // gameTime is a Long, and toInt keeps only its low 32 bits.
        TaintAgent.onTick(level.gameTime.toInt())
    }
}
