package cn.tallenia.spark_core.entity

import cn.tallenia.spark_core.gas.TestAbilityHost
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EntityHeightOverrideTest {
    @Test
    fun theClientsCopyOfAnEntityLeavesTheServersOverrideAlone() {
        // Registered so the override's event handlers run while the levels tick.
        NeoForge.EVENT_BUS.register(EntityHeightOverride)
        val level = MinecraftServer().overworld()
        val entity = TestAbilityHost(level).also { it.setPos(0.0, 10.0, 0.0); level.addFreshEntity(it) }
        // In one process (single player) the client's copy of the entity has the server entity's UUID.
        val clientLevel = ClientLevel(Level.OVERWORLD)
        val copy = TestAbilityHost(clientLevel).also { it.uuid = entity.uuid; it.setPos(0.0, 10.0, 0.0); clientLevel.addFreshEntity(it) }
        EntityHeightOverride.setHeight(entity, 0.9, keepTop = true, smoothSeconds = 0.5)
        // The client copy gets the same height change through the remote path; the server entity
        // must end up changed only once.
        EntityHeightOverride.applyRemote(copy, 0.9f, true, 0.5f)
        // 60 ticks is well past the 0.5 s smoothing, which is 10 ticks at 20 ticks per second.
        repeat(60) { level.tick(); clientLevel.tick() }
        // The server's box shrank from 1.8 to 0.9 with its top kept, so its feet rose by 0.9.
        assertEquals(0.9, entity.bbHeight.toDouble(), 0.01)
        assertEquals(10.9, entity.y, 0.01)
    }
}
