package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.gas.presets.JumpAbility
import cn.tallenia.spark_core.gas.presets.StepTargetAlignAbility
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation

/** A kind of ability under its id; each grant makes a new instance. */
class AbilityType<T : Ability>(
    val registryKey: ResourceLocation,
    private val factory: () -> T,
) {
    fun create(): T = factory()
}

/** The ability types by id; spark_core's own types are registered when it is first used. */
object AbilityTypeManager {
    private val types = ConcurrentHashMap<ResourceLocation, AbilityType<*>>()

    /**
     * Runs on first access to the object, so the built-in types exist before any lookup.
     */
    init {
        register(JumpAbility.ID) { JumpAbility() }
        register(StepTargetAlignAbility.ID) { StepTargetAlignAbility() }
    }

    fun <T : Ability> register(id: ResourceLocation, factory: () -> T): AbilityType<T> {
        val type = AbilityType(id, factory)
        // Registering an id again replaces its type; specs already granted keep the old one.
        types[id] = type
        return type
    }

    fun getAbilityType(id: ResourceLocation): AbilityType<*>? = types[id]

    /**
     * A copy, so later registrations do not appear in it.
     */
    fun getAllAbilityTypes(): Map<ResourceLocation, AbilityType<*>> = types.toMap()
}
