/*
 * Particle component definition that can create a runtime IParticleComponent and report whether it
 * needs updating.
 */
package cn.velvatec.particle.common.data;

public interface IParticleComponentDefinition extends IComponentDefinition {

    default IParticleComponent createRuntime() {
        // The anonymous runtime keeps only the inherited no-op hooks, so data-only definitions
        // need not override this.
        return new IParticleComponent() {
        };
    }

    /**
     * Defaults to true; definitions override it to return false.
     */
    default boolean requireUpdate() {
        return true;
    }

}
