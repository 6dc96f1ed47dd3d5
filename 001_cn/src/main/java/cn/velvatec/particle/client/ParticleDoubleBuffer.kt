package cn.velvatec.particle.client

/**
 * The emitter ticks its particles in the write array; each tick's end copies them to the render
 * array, which drawing and tracing read.
 */
class ParticleDoubleBuffer {
    private val write = ParticleArray()
    private val render = ParticleArray()

    fun getWrite(): ParticleArray = write

    fun getRender(): ParticleArray = render

    /**
     * Drawing and tracing see a tick's particles only after this copies them, so call it after
     * every move of the tick.
     */
    fun publish() {
        render.copyFrom(write)
    }
}
