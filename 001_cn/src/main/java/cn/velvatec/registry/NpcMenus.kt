package cn.velvatec.registry

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePort
import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePorts
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.Mob
import net.minecraft.world.inventory.MenuType
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister
import java.util.function.Supplier

/**
 * DBE NPC mod 自定义菜单注册表。
 *
 * 持有 [NPC_EQUIPMENT]：NPC 装备界面，服务端持有目标 [Mob]；客户端从 buf 中读取
 * 目标实体 id 后在当前维度查找实体，构造对应的 [NpcEquipmentMenu]。
 *
 * 该 Registry 通过 NeoForge 的 `DeferredRegister.create(Registries.MENU, modId)` 注册。
 */
object NpcMenus {

    /** 菜单类型注册器（dbe_npc 命名空间）。 */
    private val MENUS: DeferredRegister<MenuType<*>> =
        DeferredRegister.create(Registries.MENU, "dbe_npc")

    /**
     * NPC 装备菜单类型。
     *
     * 客户端侧工厂从 buf 中读取实体 id（VarInt），通过
     * `playerInv.player.level().getEntity(entityId)` 找到目标 [Mob]，再构造 [NpcEquipmentMenu]。
     * buf 为空时抛 [IllegalArgumentException]；实体找不到或不是 Mob 时抛 [IllegalStateException]。
     */
    @JvmField
    val NPC_EQUIPMENT: DeferredHolder<MenuType<*>, MenuType<NpcEquipmentMenu>> =
        MENUS.register("npc_equipment", Supplier { IMenuTypeExtension.create { windowId, playerInv, buf ->
            requireNotNull(
                buf,
            ) { "NpcEquipmentMenu client factory requires a buffer with entityId; got null buf." }
            // The lookup uses the opening player's level, so the server must send the id of an
            // entity in that same dimension.
            val level = playerInv.player.level()
            val entityId = buf.readVarInt()
            val entity = level.getEntity(entityId)
            // getEntity returns null when the entity is not loaded on the client. The as? cast
            // turns both null and non-Mob entities into this error.
            val npc = (entity as? Mob) ?: error("NpcEquipmentMenu: entity $entityId is not a Mob")
            NpcEquipmentMenu(windowId, playerInv, npc)
        } })

    /**
     * 在 mod 事件总线上注册菜单类型，并把运行期端口注入 `NpcEquipmentMenuTypePorts`。
     *
     * @param bus mod 事件总线
     */
    @JvmStatic
    fun register(bus: IEventBus) {
        // The register must be attached to the mod bus before the registry event fires, or
        // NPC_EQUIPMENT never binds.
        MENUS.register(bus)
        NpcEquipmentMenuTypePorts.setRuntime(RegistryNpcEquipmentMenuTypePort)
    }

    /** 运行期 [NpcEquipmentMenuTypePort] 实现：指向本对象的 [NPC_EQUIPMENT] 句柄。 */
    private object RegistryNpcEquipmentMenuTypePort : NpcEquipmentMenuTypePort {
        /**
         * get() resolves lazily, so callers of the port may use it only after menu registration
         * has completed.
         */
        override fun menuType(): MenuType<NpcEquipmentMenu> = NPC_EQUIPMENT.get()
    }
}
