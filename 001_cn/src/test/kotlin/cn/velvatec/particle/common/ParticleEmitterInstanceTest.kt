/*
 * Exercises ParticleEmitterInstance and ParticleMolangEnvironment with no level and no host. Each
 * emitter is built from a definition parsed by definition() and given a transform. It is then
 * stepped by tick calls with explicit delta seconds, so particle positions, velocities, counts and
 * lifetimes can be checked as exact numbers. The Molang test evaluates expressions directly
 * against one environment.
 */
package cn.velvatec.particle.common

import cn.velvatec.particle.client.ParticleEffectDeserializer
import cn.velvatec.particle.client.ParticleMolangEnvironment
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.sqrt

class ParticleEmitterInstanceTest {
    /**
     * Only the components object varies; the identifier and render parameters around it are fixed.
     */
    private fun definition(components: String) = ParticleEffectDeserializer.deserialize(
        ResourceLocation.parse("demo:spark"),
        JsonParser.parseString(
            """{"format_version":"1.10.0","particle_effect":{
                "description":{"identifier":"demo:spark","basic_render_parameters":{"material":"particles_alpha","texture":"textures/particle/particles"}},
                "components":{$components}}}""",
        ),
    )

    @Test
    fun `an emitter bursts its particles from its shape and moves them until they expire`() {
        val emitter = ParticleEmitterInstance(
            definition(
                """"minecraft:emitter_rate_instant":{"num_particles":5},
                   "minecraft:emitter_lifetime_once":{"active_time":1},
                   "minecraft:emitter_shape_sphere":{"radius":0.5,"surface_only":true},
                   "minecraft:particle_lifetime_expression":{"max_lifetime":"0.5 + 0.0 * variable.particle_random_1"},
                   "minecraft:particle_initial_speed":2,
                   "minecraft:particle_motion_dynamic":{"linear_acceleration":[0,-10,0]},
                   "minecraft:particle_appearance_billboard":{"size":[0.1,"0.1 * 2"],"face_camera_mode":"lookat_xyz"}""",
            ),
            level = null,
        )
        // The translation puts the emitter's sphere centre at (10, 64, 10).
        emitter.setTransform(Matrix4f().translation(10f, 64f, 10f))
        assertEquals("lookat_xyz", emitter.getDefinition().getParticlePreset().getFaceCameraMode().name.lowercase())

        // The instant burst is triggered by hand before the first tick, which then spawns and
        // moves the 5 particles.
        emitter.triggerInitialManualEmission()
        emitter.tick(null, 0.05f)
        val particles = emitter.getDoubleBuffer().getRender()
        assertEquals(5, particles.aliveCount())
        for (i in 0 until particles.getCount()) {
            // Each particle left the sphere's surface outwards at speed 2, while gravity pulls it down.
            val dx = particles.getPrevPosX(i) - 10f
            val dy = particles.getPrevPosY(i) - 64f
            val dz = particles.getPrevPosZ(i) - 10f
            // Surface-only emission puts each starting point exactly at radius 0.5 from the
            // centre.
            assertEquals(0.5f, sqrt(dx * dx + dy * dy + dz * dz), 1e-3f)
            // One tick moves a particle by velocity times delta, e.g. velX × 0.05 along x.
            assertEquals(particles.getVelX(i) * 0.05f, particles.getPosX(i) - particles.getPrevPosX(i), 1e-5f)
            // Height is the second size entry, 0.1 * 2 = 0.2.
            assertEquals(0.2f, particles.getHeight(i), 1e-6f)
        }
        val fallingBefore = particles.getVelY(0)
        emitter.tick(null, 0.05f)
        // Acceleration −10 over 0.05 s lowers velY by 0.5.
        assertEquals(fallingBefore - 0.5f, emitter.getDoubleBuffer().getRender().getVelY(0), 1e-4f)

        // The burst happens once; the particles end after half a second and the emitter after one.
        repeat(8) { emitter.tick(null, 0.05f) }
        // The lifetime expression is 0.5 whatever the random value. After 10 ticks of 0.05 s (0.5
        // s) no particle is alive, yet the emitter's 1-second active time has not run out.
        assertEquals(0, emitter.getDoubleBuffer().getRender().aliveCount())
        assertTrue(emitter.isActive())
        repeat(12) { emitter.tick(null, 0.05f) }
        // 22 ticks of 0.05 s total 1.1 s, past the 1-second active time.
        assertTrue(emitter.isExpired())
    }

    @Test
    fun `a steady emitter streams at its rate up to its cap and stops when told`() {
        val emitter = ParticleEmitterInstance(
            definition(
                """"minecraft:emitter_rate_steady":{"spawn_rate":20,"max_particles":3},
                   "minecraft:particle_lifetime_expression":{"max_lifetime":10}""",
            ),
            level = null,
        )
        emitter.tick(null, 0.1f)
        // 20 per second for 0.1 s spawns 2.
        assertEquals(2, emitter.getDoubleBuffer().getRender().aliveCount())
        repeat(5) { emitter.tick(null, 0.1f) }
        // After 0.6 s about 12 would have spawned, but max_particles caps the count at 3, and with
        // lifetime 10 none has expired.
        assertEquals(3, emitter.getDoubleBuffer().getRender().aliveCount())
        emitter.stopEmitting()
        // Stopping emission does not expire the emitter at once.
        assertFalse(emitter.isExpired())
    }

    @Test
    fun `molang expressions read variables, functions and operators`() {
        val env = ParticleMolangEnvironment()
        env.set("variable.particle_age", 2f)
        // v. stands for variable. here: 2 × 3 + 1 = 7.
        assertEquals(7f, env.eval("v.particle_age * 3 + 1"))
        // The unknown query q.missing reads as 0, so both sides hold and the result is 1.
        assertEquals(1f, env.eval("variable.particle_age > 1 && q.missing == 0"))
        // clamp(20, 0, 5) = 5.
        assertEquals(5f, env.eval("math.clamp(v.particle_age * 10, 0, 5)"))
        // 2 < 1 is false, so the else value 3.
        assertEquals(3f, env.eval("v.particle_age < 1 ? 2 : 3"))
        // math.sin takes degrees: sin(90) = 1.
        assertEquals(1f, env.eval("math.sin(90)"), 1e-6f)
        // An incomplete expression evaluates to 0 rather than throwing.
        assertEquals(0f, env.eval("1 +"))
    }
}
