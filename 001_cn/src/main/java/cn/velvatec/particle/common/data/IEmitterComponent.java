/*
 * Runtime contract for emitter-level behaviour: tick receives the whole ParticleArray with a time
 * step, onSpawn receives one slot, and isInActivePhase reports activity; the last two have
 * defaults.
 */
package cn.velvatec.particle.common.data;

import cn.velvatec.particle.client.ParticleArray;
import cn.velvatec.particle.client.ParticleMolangEnvironment;

public interface IEmitterComponent {

    void tick(ParticleArray array, float dt, ParticleMolangEnvironment env);

    /**
     * Default is a no-op, so implementers override it only when they need per-slot work.
     */
    default void onSpawn(ParticleArray array, int slot, ParticleMolangEnvironment env) {
    }

    /**
     * Defaults to true; implementers override it to report an inactive phase.
     */
    default boolean isInActivePhase() {
        return true;
    }

}
