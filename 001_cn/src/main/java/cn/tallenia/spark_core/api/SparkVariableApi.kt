/*
 * Public entry point for variable properties and dictionaries, built on PropertyRegistry and
 * DictionaryRegistry. Dynamic properties all go into one shared MutablePropertyProvider. That
 * provider is registered with PropertyRegistry lazily, on the first dynamic call. Each dynamic
 * mutation is followed by an update notice carrying that provider's id. The provider and
 * dictionary methods forward directly to their registries and never touch the dynamic provider.
 */
package cn.tallenia.spark_core.api

import cn.tallenia.spark_core.animation.parallel_graph.variable.MutablePropertyProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyDescriptor
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyRegistry
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.PropertyDictionary

object SparkVariableApi {
    /**
     * A single instance holds every property added through registerProperty, under the id passed
     * here.
     */
    private val dynamicProvider = MutablePropertyProvider("sparkcore:dynamic")
    @Volatile
    private var dynamicProviderRegistered = false

    /**
     * Double-checked locking: the volatile flag gives a lock-free fast path, and the synchronized
     * recheck stops two threads from registering the provider twice.
     */
    private fun ensureDynamicProvider() {
        if (dynamicProviderRegistered) return
        synchronized(this) {
            if (!dynamicProviderRegistered) {
                PropertyRegistry.registerProvider(dynamicProvider)
                // The flag is set only after registration returns, so if registerProvider throws,
                // the next call tries to register again.
                dynamicProviderRegistered = true
            }
        }
    }

    fun registerProperty(descriptor: PropertyDescriptor) {
        ensureDynamicProvider()
        dynamicProvider.register(descriptor)
        // The notice comes after the mutation, so the registry is told about the provider's
        // updated contents.
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    fun unregisterProperty(path: String) {
        ensureDynamicProvider()
        dynamicProvider.unregister(path)
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    fun clearDynamicProperties() {
        ensureDynamicProvider()
        // Removes only the dynamic properties; providers registered separately are unaffected.
        dynamicProvider.clear()
        PropertyRegistry.notifyProviderUpdated(dynamicProvider.providerId)
    }

    /**
     * Unlike the dynamic methods, this does not call ensureDynamicProvider.
     */
    fun registerProvider(provider: PropertyProvider) {
        PropertyRegistry.registerProvider(provider)
    }

    fun unregisterProvider(providerId: String) {
        PropertyRegistry.unregisterProvider(providerId)
    }

    fun notifyProviderUpdated(providerId: String) {
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    fun registerDictionary(dictionary: PropertyDictionary) {
        cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.DictionaryRegistry
            .register(dictionary)
    }

    fun unregisterDictionary(dictionaryId: String) {
        cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.DictionaryRegistry
            .unregister(dictionaryId)
    }

    fun notifyDictionaryUpdated(dictionaryId: String) {
        cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.DictionaryRegistry
            .notifyUpdated(dictionaryId)
    }
}
