package cn.velvatec.particle.common.data

import cn.velvatec.particle.common.data.component.EmitterShapeAdapter
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * A particle effect read from its definition file: what it is, how its emitter lives and emits,
 * and the components each particle starts and moves with. Number fields hold Molang expressions.
 */
class ParticleEffectDefinition(
    val description: Description,
    /** Components by name, each the parsed definition or, for plain-value components, its JSON object. */
    val components: Map<String, Any>,
    /** The JSON object of every component by name. */
    private val componentJson: Map<String, JsonObject> = emptyMap(),
    private val particlePreset: ParticlePreset = ParticlePreset(),
) {
    class Description(val identifier: ResourceLocation, private val material: String, private val texture: String) {
        fun getMaterial(): String = material

        fun getTexture(): String = texture
    }

    fun getIdentifier(): ResourceLocation = description.identifier

    fun getParticlePreset(): ParticlePreset = particlePreset

    /**
     * The first emitter shape among the components, in the map's iteration order. Null when the
     * effect has none.
     */
    fun shape(): EmitterShapeAdapter? = components.values.filterIsInstance<EmitterShapeAdapter>().firstOrNull()

    /**
     * The JSON object of a component ("minecraft:" may be left out of [name]).
     */
    fun json(name: String): JsonObject? = componentJson[ParticleComponentRegistry.canonical(name)]

    /**
     * Null both when the component is absent and when it is held as another type, such as plain
     * JSON.
     */
    inline fun <reified T> component(name: String): T? = components[ParticleComponentRegistry.canonical(name)] as? T
}
