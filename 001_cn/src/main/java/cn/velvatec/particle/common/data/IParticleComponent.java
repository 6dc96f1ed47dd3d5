/*
 * Runtime contract for per-particle behaviour, addressed by slot index within a ParticleArray;
 * tick and onApply both default to doing nothing.
 */
package cn.velvatec.particle.common.data;

import cn.velvatec.particle.client.ParticleArray;
import cn.velvatec.particle.client.ParticleMolangEnvironment;

public interface IParticleComponent {

    /**
     * Both hooks are optional, so an implementation may override just one of them.
     */
    default void tick(ParticleArray array, int slot, float dt, ParticleMolangEnvironment env) {
    }

    default void onApply(ParticleArray array, int slot, ParticleMolangEnvironment env) {
    }

}
