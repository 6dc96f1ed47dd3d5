/*
 * Ties the faction store to the overworld's saved data. The factory's loader fills the store when
 * saved data exists, save writes the store out, and markDirty only has an effect between server
 * start and stop.
 */
package cn.velvatec.npc.ai.faction.lifecycle

import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.saveddata.SavedData
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.server.ServerStartingEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent

/**
 * 把阵营库存入主世界的存档数据：服务器启动时读入，变更后标记为脏，随世界保存。
 */
object NpcFactionSaveBridge {
    private const val DATA_NAME = "dbe_npc_factions"

    private class FactionSavedData : SavedData() {
        override fun save(tag: CompoundTag, registries: HolderLookup.Provider): CompoundTag = NpcFactionStore.save(tag)
    }

    /**
     * Runs only when saved data is found; it loads the store as a side effect and returns an empty
     * holder.
     */
    private val FACTORY = SavedData.Factory(::FactionSavedData) { tag: CompoundTag, _: HolderLookup.Provider ->
        NpcFactionStore.load(tag)
        FactionSavedData()
    }

    @Volatile
    private var savedData: FactionSavedData? = null

    @SubscribeEvent
    fun onServerStarting(event: ServerStartingEvent) {
        // A world without saved factions starts from an empty library.
        NpcFactionStore.load(CompoundTag())
        savedData = event.server.overworld().dataStorage.computeIfAbsent(FACTORY, DATA_NAME)
    }

    @SubscribeEvent
    fun onServerStopping(event: ServerStoppingEvent) {
        // Cleared so that markDirty after shutdown does nothing.
        savedData = null
    }

    fun markDirty() {
        savedData?.setDirty()
    }
}
