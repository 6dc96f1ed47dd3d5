/*
 * Passes the server's game time to TaintAgent at the start of each level tick.
 */
package cn.tallenia.spark_core.debug.taint

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

object TaintTickApplier {

    @SubscribeEvent
    fun onLevelTick(event: LevelTickEvent.Pre) {
        if (event.level.isClientSide) return
        // toInt keeps only the low 32 bits of the Long game time.
        val tick = event.level.gameTime.toInt()
        TaintAgent.onTick(tick)
    }
}
