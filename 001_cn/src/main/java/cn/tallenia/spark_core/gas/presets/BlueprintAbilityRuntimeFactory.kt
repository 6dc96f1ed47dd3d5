/*
 * Creates a blueprint-driven Ability by reflection and otherwise falls back to a placeholder that
 * refuses activation. Both paths return an Ability, and only the exception path logs at creation.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.ActivationContext
import net.neoforged.fml.ModList

internal object BlueprintAbilityRuntimeFactory {

    fun create(
        blueprintRef: String,
        entryEvent: String,
        cancelEvent: String,
        autoEndWhenIdle: Boolean,
    ): Ability {
        // Checking the mod list first skips Class.forName when mgmc is absent, so that case
        // returns the placeholder without logging.
        if (!ModList.get().isLoaded("mgmc")) {
            return MissingMgmcBlueprintAbility(blueprintRef)
        }
        return runCatching {
            val runtimeClass = Class.forName(RUNTIME_CLASS)
            // The constructor must take three Strings and a primitive boolean in this order; a
            // missing class or constructor, or a failed cast, is caught by runCatching.
            runtimeClass.getConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            ).newInstance(blueprintRef, entryEvent, cancelEvent, autoEndWhenIdle) as Ability
        }.getOrElse { exception ->
            SparkCore.LOGGER.warn("Failed to create MGMC blueprint ability runtime for {}", blueprintRef, exception)
            MissingMgmcBlueprintAbility(blueprintRef)
        }
    }

    private const val RUNTIME_CLASS = "cn.velvatec.blueprint.mgmc.ability.MgmcBlueprintAbility"

    private class MissingMgmcBlueprintAbility(
        private val blueprintRef: String,
    ) : Ability() {
        /**
         * Returns false on every activation check and logs a warning each time it is asked.
         */
        override fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean {
            SparkCore.LOGGER.warn("Cannot activate blueprint ability {}; MGMC runtime is not available.", blueprintRef)
            return false
        }
    }
}
