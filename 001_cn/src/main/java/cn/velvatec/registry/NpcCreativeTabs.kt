package cn.velvatec.registry

import cn.velvatec.npc.DbeNpc
import cn.tallenia.spark_core.entry_builder.CommonRegisterBuilder
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * DBE NPC mod 自定义创造模式标签页注册表。
 *
 * 持有 mod 的 [NpcCreativeTabs.MAIN] 创造标签页，
 * 展示 mod 的全部物品。
 */
object NpcCreativeTabs {

    /**
     * Mod 的自定义创造模式标签页。
     *
     * 标题翻译键为 `itemGroup.dbe_npc`，图标为 [NpcItems.NPC_CREATOR]，
     * displayItems 中包含全部 6 个 mod 物品。
     */
    @JvmStatic
    val MAIN: DeferredHolder<CreativeModeTab, CreativeModeTab> =
        DbeNpc.REGISTER.creativeModeTab(NpcCreativeTabs::mainTabBuilder)

    /**
     * 确保 [MAIN] 在 Mod 加载早期被引用（类初始化触发 DeferredHolder 注册收集）。
     * 此处只触发 object 初始化。
     */
    @JvmStatic
    fun register() {
        // This only references the holder so the object initializes and submits the tab. It must
        // run during mod construction, before registries freeze.
        MAIN
    }

    /** 主标签页构建器：指定 id、标题、图标与展示物品列表。 */
    private fun mainTabBuilder(builder: CommonRegisterBuilder) {
        builder.setId("npc")
        // The get() calls inside this lambda run only when the tab is built, after the items are
        // registered. Resolving them any earlier would hit unbound holders.
        builder.setFactory {
            CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.dbe_npc"))
                .icon { ItemStack(NpcItems.NPC_CREATOR.get()) }
                .displayItems { _, output ->
                    output.accept(NpcItems.NPC_CREATOR.get())
                    // The order of accept calls is the order the items show in the tab. An item
                    // left out here still exists but does not appear in this tab.
                    output.accept(NpcItems.NPC_COPY_WAND.get())
                    output.accept(NpcItems.PLAYER_EDITOR.get())
                    output.accept(NpcItems.MODEL_SWITCH.get())
                    output.accept(NpcItems.NPC_SCRIPT.get())
                    output.accept(NpcItems.IRON_WARHAMMER.get())
                }
                .build()
        }
    }
}
