/*
 * Binds the animatable-shadow and space-warp particle types to their providers once the
 * particle-provider registration event reaches the given bus.
 */
package cn.velvatec.particle.bootstrap

import cn.velvatec.particle.AnimatableShadowParticle
import cn.velvatec.particle.SpaceWarpParticle
import kotlin.jvm.JvmStatic
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent

object SparkParticleProviderRegister {

    private fun reg(event: RegisterParticleProvidersEvent) {
        event.registerSpecial(SparkParticles.ANIMATABLE_SHADOW.get(), AnimatableShadowParticle.Provider())
        event.registerSpecial(SparkParticles.SPACE_WARP.get(), SpaceWarpParticle.Provider())
    }

    @JvmStatic
    fun register(bus: IEventBus) {
        // Must run before that event fires, or reg is never called and neither particle type gets
        // a provider.
        bus.addListener<RegisterParticleProvidersEvent> { reg(it) }
    }
}
