/*
 * Keeps a process-wide map from model index to an explicitly registered binding config. register
 * overwrites any earlier config for the same index, and clear empties the map. Lookups try the
 * exact index first, then the default humanoid model's entry for player default models. resolve
 * falls back to a config probed from the model's bones when no explicit one exists.
 */
package cn.tallenia.spark_core.animation.equipment

import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object SparkEquipmentBindingRegistry {
    private val bindings = LinkedHashMap<ModelIndex, SparkEquipmentBindingConfig>()
    /**
     * HTML escaping is off, so characters such as < or = stay literal in the encoded text.
     */
    private val PRETTY_GSON: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    @JvmStatic
    fun clear() {
        bindings.clear()
    }

    @JvmStatic
    fun register(modelIndex: ModelIndex, config: SparkEquipmentBindingConfig) {
        bindings[modelIndex] = config
    }

    @JvmStatic
    fun hasExplicit(modelIndex: ModelIndex?): Boolean = getExplicit(modelIndex) != null

    @JvmStatic
    fun getExplicit(modelIndex: ModelIndex?): SparkEquipmentBindingConfig? {
        // An exact registration wins even for player default models, so registering one overrides
        // the shared humanoid binding.
        modelIndex?.let { requested ->
            bindings[requested]?.let { return it }
        }
        // A null index, or a model that is not a player default, gets null here.
        return defaultPlayerFallbackIndex(modelIndex)?.let { bindings[it] }
    }

    @JvmStatic
    fun resolve(modelIndex: ModelIndex?, model: OModel?): SparkEquipmentBindingConfig =
        getExplicit(modelIndex) ?: SparkEquipmentBindingConfig.defaultFor(model)

    @JvmStatic
    fun encode(config: SparkEquipmentBindingConfig): String = PRETTY_GSON.toJson(config.toJson())

    // Player default models without their own binding use the default humanoid model's binding.
    private fun defaultPlayerFallbackIndex(modelIndex: ModelIndex?): ModelIndex? =
        if (modelIndex != null && modelIndex != DefaultHumanoidModel.index && DefaultHumanoidModel.isPlayerDefaultModel(modelIndex)) {
            // Only non-null player default indices other than the humanoid index reach this, so
            // the humanoid index never falls back to itself.
            DefaultHumanoidModel.index
        } else {
            null
        }
}
