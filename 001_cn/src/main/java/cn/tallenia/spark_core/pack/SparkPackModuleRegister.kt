/*
 * Registers spark_core's seven pack modules whenever the loader posts its register event on
 * spark_core's bus. The order of the calls below is the order the loader later reads modules in,
 * since it keeps registration order.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.event.SparkPackageReaderRegisterEvent
import cn.tallenia.spark_core.pack.modules.AnimationModule
import cn.tallenia.spark_core.pack.modules.DictionaryModule
import cn.tallenia.spark_core.pack.modules.EquipmentBindingModule
import cn.tallenia.spark_core.pack.modules.IkConstraintModule
import cn.tallenia.spark_core.pack.modules.ParallelGraphModule
import cn.tallenia.spark_core.pack.modules.ScriptModule
import cn.tallenia.spark_core.pack.modules.SoundModule
import net.neoforged.bus.api.IEventBus

/**
 * Adds spark_core's own pack modules when the loader collects modules; call with spark_core's
 * mod bus.
 */
object SparkPackModuleRegister {
    fun register(bus: IEventBus) {
        // Must be given spark_core's mod bus; the loader posts the event to each mod's bus.
        bus.addListener(::registerModules)
    }

    private fun registerModules(event: SparkPackageReaderRegisterEvent) {
        // Every module here except SoundModule is created anew on each collection, so each reload
        // starts with fresh instances.
        event.register(AnimationModule())
        event.register(ParallelGraphModule())
        event.register(ScriptModule())
        event.register(DictionaryModule())
        event.register(EquipmentBindingModule())
        event.register(IkConstraintModule())
        // SoundModule is a single object, so the same instance is registered on every collection.
        event.register(SoundModule)
    }
}
