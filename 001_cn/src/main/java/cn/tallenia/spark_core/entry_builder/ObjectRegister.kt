/*
 * Wraps four NeoForge DeferredRegisters under one mod id. Each registration method runs the
 * caller's lambda on a fresh builder and registers a supplier that calls the builder's factory
 * later. The returned DeferredHolder resolves only after register(bus) has hooked the registers to
 * the mod bus and the registry has been filled. register therefore has to run before the registry
 * events fire.
 */
package cn.tallenia.spark_core.entry_builder

import cn.tallenia.spark_core.entry_builder.common.AttachmentBuilder
import cn.tallenia.spark_core.entry_builder.common.ItemBuilder
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister
import net.neoforged.neoforge.registries.NeoForgeRegistries

/**
 * One mod's registrations: items, entity types, creative tabs and attachment types, each declared
 * with a builder and created when its registry is filled.
 */
class ObjectRegister(val modId: String) {
    /**
     * Entries are created only when the registry is filled, not when they are declared.
     */
    private val items = DeferredRegister.create(Registries.ITEM, modId)
    private val entityTypes = DeferredRegister.create(Registries.ENTITY_TYPE, modId)
    private val creativeModeTabs = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, modId)
    private val attachmentTypes = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, modId)

    /** Hooks every registry of this mod to the mod bus. */
    fun register(bus: IEventBus) {
        // All four registers are attached together, so an entry declared on any of them is created
        // in its registry event.
        items.register(bus)
        entityTypes.register(bus)
        creativeModeTabs.register(bus)
        attachmentTypes.register(bus)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Item> item(build: (ItemBuilder) -> Unit): DeferredHolder<Item, T> {
        val builder = ItemBuilder().also(build)
        // The id and factory are checked at declaration time, so a missing one fails here rather
        // than when the registry fills.
        builder.checkComplete("item")
        // The cast to T is unchecked, so the declared T is not compared with what the factory
        // returns.
        return items.register(builder.id, java.util.function.Supplier { builder.factory!!() as T })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : EntityType<*>> entityType(build: (CommonRegisterBuilder) -> Unit): DeferredHolder<EntityType<*>, T> {
        val builder = CommonRegisterBuilder().also(build)
        builder.checkComplete("entity type")
        return entityTypes.register(builder.id, java.util.function.Supplier { builder.factory!!() as T })
    }

    fun creativeModeTab(build: (CommonRegisterBuilder) -> Unit): DeferredHolder<CreativeModeTab, CreativeModeTab> {
        val builder = CommonRegisterBuilder().also(build)
        // The id and factory are checked here.
        builder.checkComplete("creative tab")
        // This cast is to the concrete CreativeModeTab class, so a wrong factory result throws
        // ClassCastException when the registry is filled.
        return creativeModeTabs.register(builder.id, java.util.function.Supplier { builder.factory!!() as CreativeModeTab })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> attachment(build: (AttachmentBuilder) -> Unit): DeferredHolder<AttachmentType<*>, AttachmentType<T>> {
        val builder = AttachmentBuilder().also(build)
        // Attachment entries are not checked at this call. AttachmentBuilder.build checks the id
        // and factory inside the supplier, which runs when the registry is filled.
        return attachmentTypes.register(builder.id, java.util.function.Supplier { builder.build() as AttachmentType<T> })
    }
}
