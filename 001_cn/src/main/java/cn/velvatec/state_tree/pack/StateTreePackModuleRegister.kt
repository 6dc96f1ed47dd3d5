/*
 * register must be given the bus before the reader-register event fires, and the listener then
 * hands the StateTreePackModule singleton to that event.
 */
package cn.velvatec.state_tree.pack

import cn.tallenia.spark_core.event.SparkPackageReaderRegisterEvent
import net.neoforged.bus.api.IEventBus

/**
 * SparkPackage 读取器注册入口。
 * 监听 SparkPackageReaderRegisterEvent，将 StateTreePackModule 注册为 pack 读取模块。
 */
object StateTreePackModuleRegister {
    fun register(bus: IEventBus) {
        bus.addListener(::registerModule)
    }

    private fun registerModule(event: SparkPackageReaderRegisterEvent) {
        event.register(StateTreePackModule)
    }
}
