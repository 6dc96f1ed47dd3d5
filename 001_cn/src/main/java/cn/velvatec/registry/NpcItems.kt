/*
 * Declares the mod's six item holders on DbeNpc.REGISTER, and each one is described by a private
 * builder function that sets a registry id and a factory lambda. The REGISTER.item calls sit in
 * the object's property initialisers, so they run the first time NpcItems is touched. register
 * exists to make that first touch happen during mod setup. The four wand items are single-stack
 * and uncommon, the script item is single-stack and epic, and the warhammer is a vanilla mace with
 * 500 durability.
 */
package cn.velvatec.registry

import cn.velvatec.item.NpcCopyWandItem
import cn.velvatec.item.NpcCreatorWandItem
import cn.velvatec.item.PlayerEditorWandItem
import cn.velvatec.npc.DbeNpc
import cn.tallenia.spark_core.entry_builder.common.ItemBuilder
import cn.tallenia.spark_core.item.ModelSwitchWandItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.MaceItem
import net.minecraft.world.item.Rarity
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * DBE NPC mod 自定义物品注册表。
 *
 * 通过 `DbeNpc.REGISTER.item` 声明并延迟注册 mod 全部物品：
 * - [NPC_CREATOR]：NPC 刷怪器。
 * - [NPC_COPY_WAND]：NPC 复制指令工具。
 * - [MODEL_SWITCH]：模型切换工具。
 * - [PLAYER_EDITOR]：研究员编辑工具。
 * - [NPC_SCRIPT]：NPC 脚本物品。
 * - [IRON_WARHAMMER]：Iron Warhammer，基于 vanilla [MaceItem]，`durability=500`。
 */
object NpcItems {

    /**
     * NPC 刷怪器。
     */
    @JvmStatic
    val NPC_CREATOR: DeferredHolder<Item, NpcCreatorWandItem> =
        DbeNpc.REGISTER.item(NpcItems::npcCreatorItem)

    /**
     * NPC 复制指令工具。
     */
    @JvmStatic
    val NPC_COPY_WAND: DeferredHolder<Item, NpcCopyWandItem> =
        DbeNpc.REGISTER.item(NpcItems::npcCopyWandItem)

    /**
     * 模型切换工具。
     */
    @JvmStatic
    val MODEL_SWITCH: DeferredHolder<Item, ModelSwitchWandItem> =
        DbeNpc.REGISTER.item(NpcItems::modelSwitchItem)

    /**
     * 研究员编辑工具。
     */
    @JvmStatic
    val PLAYER_EDITOR: DeferredHolder<Item, PlayerEditorWandItem> =
        DbeNpc.REGISTER.item(NpcItems::playerEditorItem)

    /**
     * NPC 脚本物品（普通物品，不可堆叠，史诗稀有度）。
     */
    @JvmStatic
    val NPC_SCRIPT: DeferredHolder<Item, Item> =
        DbeNpc.REGISTER.item(NpcItems::npcScriptItem)

    /**
     * Iron Warhammer 铁质战锤。
     *
     * 基于 vanilla [MaceItem]：durability=500，属性取自 `MaceItem.createAttributes()`。
     */
    @JvmStatic
    val IRON_WARHAMMER: DeferredHolder<Item, MaceItem> =
        DbeNpc.REGISTER.item(NpcItems::ironWarhammerItem)

    /**
     * 触发类加载使 [NPC_CREATOR] / [NPC_COPY_WAND] / [MODEL_SWITCH] / [PLAYER_EDITOR] / [NPC_SCRIPT] /
     * [IRON_WARHAMMER] 在 mod 初始化阶段被注册。
     */
    @JvmStatic
    fun register() {
        // The property reads discard their values. Calling register already initialises the
        // object, and that initialisation is what performs every REGISTER.item call.
        NPC_CREATOR
        NPC_COPY_WAND
        MODEL_SWITCH
        PLAYER_EDITOR
        NPC_SCRIPT
        IRON_WARHAMMER
    }

    /** NPC 刷怪器构建器：ID + 工厂。 */
    private fun npcCreatorItem(builder: ItemBuilder) {
        builder.setId("npc_creator")
        builder.setFactory {
            // Properties is built inside the factory, so each factory call configures its own
            // instance. stacksTo(1) keeps the wand to one item per slot.
            val props = Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
            NpcCreatorWandItem(props)
        }
    }

    /** NPC 复制指令构建器：ID + 工厂。 */
    private fun npcCopyWandItem(builder: ItemBuilder) {
        builder.setId("npc_copy_wand")
        builder.setFactory {
            // Uses the same settings as the creator wand: one per stack, uncommon rarity.
            val props = Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
            NpcCopyWandItem(props)
        }
    }

    /** 模型切换构建器：ID + 工厂。 */
    private fun modelSwitchItem(builder: ItemBuilder) {
        builder.setId("model_switch")
        builder.setFactory {
            val props = Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
            // ModelSwitchWandItem is imported from the spark_core library rather than this mod's
            // item package. Only its properties are set here.
            ModelSwitchWandItem(props)
        }
    }

    /** 研究员编辑工具构建器：ID + 工厂。 */
    private fun playerEditorItem(builder: ItemBuilder) {
        builder.setId("player_editor")
        builder.setFactory {
            val props = Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
            // The editor wand gets the same stack limit and rarity as the other three wands.
            PlayerEditorWandItem(props)
        }
    }

    /** NPC 脚本构建器：普通物品 ID + 工厂。 */
    private fun npcScriptItem(builder: ItemBuilder) {
        builder.setId("npc_script")
        builder.setFactory {
            // A plain Item with no subclass, so it carries no behaviour beyond the base class.
            // EPIC rarity distinguishes it from the uncommon wands.
            Item(Item.Properties().stacksTo(1).rarity(Rarity.EPIC))
        }
    }

    /** Iron Warhammer 构建器：ID + 工厂（vanilla MaceItem + 锤类属性）。 */
    private fun ironWarhammerItem(builder: ItemBuilder) {
        builder.setId("iron_warhammer")
        builder.setFactory {
            // durability(500) lets the item take 500 damage before it breaks.
            // MaceItem.createAttributes() gives it the vanilla mace's attack modifiers, so it hits
            // like a mace.
            MaceItem(
                Item.Properties()
                    .durability(500)
                    .attributes(MaceItem.createAttributes()),
            )
        }
    }
}
