/*
 * Runs one particle effect. Each tick it advances the emitter's age and checks the lifetime
 * components to see whether it is in an active period. It then emits bursts and steady spawns into
 * the write side of a double buffer, moves every live particle and publishes the buffer. All
 * component values are Molang strings evaluated in one shared environment, so emitter and particle
 * variables are rebound before each spawn or move, and every expression sees the particle being
 * handled. New particles are placed by the definition's shape in emitter space and carried by the
 * stored transform, whose translation follows a bound entity each tick. The random generator is
 * seeded from the instance id, so two instances with the same id draw the same sequence.
 */
package cn.velvatec.particle.common

import cn.velvatec.particle.client.ParticleArray
import cn.velvatec.particle.client.ParticleArray.Field
import cn.velvatec.particle.client.ParticleCollisionResolver
import cn.velvatec.particle.client.ParticleDoubleBuffer
import cn.velvatec.particle.client.ParticleMolangEnvironment
import cn.velvatec.particle.client.ParticleTextureResolver
import cn.velvatec.particle.common.data.ParticleEffectDefinition
import cn.velvatec.particle.common.data.component.init.ParticleInitialSpeed
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.Random
import java.util.UUID
import java.util.function.Consumer
import org.slf4j.LoggerFactory

/**
 * One running particle effect. Each tick the emitter ages, emits by its rate while its lifetime
 * lets it (instant bursts, steady streams), and moves every particle by its speed, acceleration and
 * drag until the particle's lifetime ends. Particles are placed by the emitter shape in emitter
 * space and carried into the world by the emitter transform (or the bound entity's position).
 */
class ParticleEmitterInstance @JvmOverloads constructor(
    private val definition: ParticleEffectDefinition,
    private var level: Level?,
    private val instanceId: UUID = UUID.randomUUID(),
    private var groupId: UUID? = null,
    private val childSink: Consumer<ParticleEmitterInstance>? = null,
) {
    /**
     * The seed is the XOR of the id's two halves. This generator feeds the emitter randoms, the
     * per-particle randoms and shape sampling, and it is handed to the Molang environment.
     */
    private val random = Random(instanceId.mostSignificantBits xor instanceId.leastSignificantBits)
    private val env = ParticleMolangEnvironment(random)
    private val buffer = ParticleDoubleBuffer()
    /**
     * Holds four random values per live slot, so variable.particle_random_1..4 stay the same for a
     * particle over its whole life.
     */
    private val particleRandoms = HashMap<Int, FloatArray>()
    private var transform = Matrix4f()
    private var boundEntity: Entity? = null
    private var boundLocator: String? = null
    private var queryEntity: Entity? = null
    private var emitterAge = 0f
    /**
     * Fractional particles owed by the steady rate, carried from tick to tick so that rates below
     * one per tick still spawn.
     */
    private var steadyCarry = 0f
    /**
     * The active period that last got its burst; -1 means none yet, so each period bursts at most
     * once.
     */
    private var burstCycle = -1L
    /**
     * Once set, activeCycle reports -1, so emission ends while live particles finish their lives.
     */
    private var stopped = false
    private var allowLooping = true
    private var collisionStrategy: ParticleCollisionResolver.Strategy? = null
    private var worldBlockQueries = true

    /**
     * Drawn once per emitter, so every expression that reads them sees the same values for the
     * emitter's whole life.
     */
    init {
        (1..4).forEach { env.set("variable.emitter_random_$it", random.nextFloat()) }
    }

    fun getInstanceId(): UUID = instanceId

    fun getGroupId(): UUID? = groupId

    /** Puts the emitter into the effect group [groupId], so the group's removal ends it too. */
    fun setEffectGroupId(groupId: UUID?) {
        this.groupId = groupId
    }

    fun getDefinition(): ParticleEffectDefinition = definition

    fun getDoubleBuffer(): ParticleDoubleBuffer = buffer

    fun getEmitterAge(): Float = emitterAge

    /**
     * The description's texture is normalized, then resolved relative to the effect's identifier.
     */
    fun getTexture(): ResourceLocation =
        ParticleTextureResolver.resolve(definition.description.identifier, ParticleTextureResolver.normalizeTexture(definition.description.getTexture()))

    fun getScale(): Vec3 = Vec3(1.0, 1.0, 1.0)

    /**
     * Returns a copy, and setTransform stores a copy, so outside changes never reach the stored
     * matrix.
     */
    fun getTransform(): Matrix4f = Matrix4f(transform)

    fun setTransform(value: Matrix4f) {
        transform = Matrix4f(value)
    }

    fun setFollowTransform(value: Matrix4f) = setTransform(value)

    fun bindToEntity(entity: Entity?, locator: String?) {
        boundEntity = entity
        boundLocator = locator
    }

    /** Binds the Molang queries (query.*) to [entity] without moving the emitter with it. */
    fun bindQueriesToEntity(entity: Entity?) {
        queryEntity = entity
    }

    /** Logs the rotation a bone-relative emitter was given, for the preview's diagnostics. */
    fun reportBoneRotationDiagnostic(source: String, target: String, boneRelative: Boolean, follow: Boolean, created: Boolean) {
        LOGGER.debug(
            "{}: emitter {} target={} boneRelative={} follow={} created={} rotation={}",
            source, instanceId, target, boneRelative, follow, created, transform.getUnnormalizedRotation(Quaternionf()),
        )
    }

    fun setCollisionStrategy(strategy: ParticleCollisionResolver.Strategy?) {
        collisionStrategy = strategy
    }

    fun setWorldBlockQueriesEnabled(enabled: Boolean) {
        worldBlockQueries = enabled
    }

    fun setAllowLooping(allow: Boolean) {
        allowLooping = allow
    }

    fun stopEmitting() {
        stopped = true
    }

    /**
     * Emits the opening burst right away instead of on the first tick.
     */
    fun triggerInitialManualEmission() {
        emitBurst()
    }

    /**
     * True when the emitter is outside an active period (stopped, sleeping or past its lifetime)
     * and no particle is alive on the write side. With no lifetime component, it stays active
     * until stopEmitting.
     */
    fun isExpired(): Boolean = !emitting() && buffer.getWrite().aliveCount() == 0

    fun isActive(): Boolean = !isExpired()

    fun tick(level: Level?, dt: Float) {
        // A null level keeps the last one.
        if (level != null) this.level = level
        // Only the translation follows the entity; the rotation already in the transform is kept.
        boundEntity?.let { entity ->
            val position = entity.position()
            transform = Matrix4f(transform).setTranslation(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
        }
        (queryEntity ?: boundEntity)?.let { entity ->
            val motion = entity.deltaMovement
            // Horizontal motion per tick times 20. For example, motion (0.3, 0, 0.4) gives 0.5 x
            // 20 = 10.
            env.set("query.ground_speed", (Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 20.0).toFloat())
            env.set("query.is_on_ground", if (entity.onGround()) 1f else 0f)
            env.set("query.body_y_rotation", entity.yRot)
        }
        // Age advances before the cycle check, so the first tick already counts dt toward
        // active_time.
        emitterAge += dt
        env.set("variable.emitter_age", emitterAge)
        env.set("variable.emitter_lifetime", activeTime())
        if (emitting()) {
            // emitBurst fires only on the first tick of a new active period, so calling it every
            // tick adds nothing after that.
            emitBurst()
            definition.json("emitter_rate_steady")?.let { steady ->
                steadyCarry += env.eval(steady.string("spawn_rate", "1")) * dt
                val max = env.eval(steady.string("max_particles", "50")).toInt()
                while (steadyCarry >= 1f && buffer.getWrite().aliveCount() < max) {
                    spawn()
                    steadyCarry -= 1f
                }
                // If the cap stopped the loop, the owed whole particles are dropped and only the
                // fraction is kept (3.4 becomes 0.4), so no backlog bursts out once particles die.
                if (steadyCarry >= 1f) steadyCarry %= 1f
            }
        }
        // Particles spawned earlier in this tick are alive too, so they are moved once here.
        val particles = buffer.getWrite()
        for (slot in 0 until particles.getCount()) {
            if (particles.isAlive(slot)) move(particles, slot, dt)
        }
        // Publishing comes last so readers get this tick's fully updated state.
        buffer.publish()
    }

    private fun activeTime(): Float {
        val lifetime = definition.json("emitter_lifetime_once") ?: definition.json("emitter_lifetime_looping")
        // Without either lifetime component the emitter is active forever; active_time defaults to
        // 10.
        return lifetime?.let { env.eval(it.string("active_time", "10")) } ?: Float.POSITIVE_INFINITY
    }

    /**
     * Which active period of the emitter this is, or -1 while it does not emit.
     */
    private fun activeCycle(): Long {
        if (stopped) return -1
        val active = activeTime()
        definition.json("emitter_lifetime_looping")?.let { looping ->
            val period = active + env.eval(looping.string("sleep_time", "0"))
            // Example: active 2, sleep 1 and age 4.5 give period 3 and cycle 1, and 4.5 - 3 = 1.5
            // < 2, so period 1 is active. Age 5.5 lands in that period's sleep and returns -1. A
            // zero period keeps every age in cycle 0.
            val cycle = if (period > 0f) (emitterAge / period).toLong() else 0L
            // With looping disallowed, only the first period may emit.
            if (cycle > 0 && !allowLooping) return -1
            return if (emitterAge - cycle * period < active) cycle else -1
        }
        // Age 0 counts as active, so an initial burst still fires when active_time evaluates to 0
        // or less.
        return if (emitterAge < active || emitterAge == 0f) 0 else -1
    }

    private fun emitting(): Boolean = activeCycle() >= 0

    private fun emitBurst() {
        val cycle = activeCycle()
        // A stopped or sleeping emitter never bursts, and each period bursts only once.
        if (cycle < 0 || cycle == burstCycle) return
        // Instant rate wins over manual, which gives one particle. With neither, burstCycle is
        // left untouched and the method returns, as for steady-only emitters.
        val count = definition.json("emitter_rate_instant")?.let { env.eval(it.string("num_particles", "10")).toInt() }
            ?: definition.json("emitter_rate_manual")?.let { 1 }
            ?: return
        burstCycle = cycle
        repeat(count) { spawn() }
    }

    private fun spawn() {
        val particles = buffer.getWrite()
        val slot = particles.spawn()
        // Randoms are drawn and bound before any of the particle's expressions run, so
        // max_lifetime, shape, speed, spin and appearance all see this particle's values.
        val randoms = FloatArray(4) { random.nextFloat() }
        particleRandoms[slot] = randoms
        // Age and lifetime start at 0. Lifetime is rebound just after it is evaluated, so the
        // later expressions see the real value.
        bindParticle(slot, 0f, 0f)
        val lifetime = definition.json("particle_lifetime_expression")?.let { env.eval(it.string("max_lifetime", "1")) } ?: 1f
        env.set("variable.particle_lifetime", lifetime)
        // Without a shape, the particle starts at the emitter origin heading +Y.
        val sample = definition.shape()?.sample(env, random) ?: floatArrayOf(0f, 0f, 0f, 0f, 1f, 0f)
        // transformPosition applies the translation and transformDirection does not, so the
        // direction only turns with the emitter's rotation and scale.
        val position = transform.transformPosition(Vector3f(sample[0], sample[1], sample[2]))
        val direction = transform.transformDirection(Vector3f(sample[3], sample[4], sample[5]))
        val speed = definition.component<ParticleInitialSpeed>("particle_initial_speed")
        // No speed component leaves the particle still. A vector speed is turned like the
        // direction. A scalar scales the shape direction, so speed 3 along (0, 1, 0) gives (0, 3,
        // 0).
        val velocity = when {
            speed == null -> Vector3f()
            speed.isVector -> transform.transformDirection(env.evalVec3(speed.velocity).let { Vector3f(it[0], it[1], it[2]) })
            else -> direction.mul(env.eval(speed.speed))
        }
        particles.set(Field.LIFETIME, slot, lifetime)
        setVec(particles, slot, Field.POS_X, position)
        // The previous position equals the start, so the first interpolated frame does not streak
        // from elsewhere.
        setVec(particles, slot, Field.PREV_X, position)
        setVec(particles, slot, Field.VEL_X, velocity)
        definition.json("particle_initial_spin")?.let { spin ->
            particles.set(Field.ROT, slot, env.eval(spin.string("rotation", "0")))
            particles.set(Field.ROT_RATE, slot, env.eval(spin.string("rotation_rate", "0")))
        }
        appearance(particles, slot)
        // The previous size copies the current size for the same reason.
        particles.set(Field.PREV_WIDTH, slot, particles.getWidth(slot))
        particles.set(Field.PREV_HEIGHT, slot, particles.getHeight(slot))
    }

    private fun move(particles: ParticleArray, slot: Int, dt: Float) {
        val age = particles.getAge(slot) + dt
        bindParticle(slot, age, particles.getMaxLifetime(slot))
        // Current values become the previous ones before integrating, giving the renderer both
        // ends of this tick to interpolate between.
        particles.set(Field.PREV_X, slot, particles.getPosX(slot))
        particles.set(Field.PREV_Y, slot, particles.getPosY(slot))
        particles.set(Field.PREV_Z, slot, particles.getPosZ(slot))
        particles.set(Field.PREV_WIDTH, slot, particles.getWidth(slot))
        particles.set(Field.PREV_HEIGHT, slot, particles.getHeight(slot))
        // Without this component, velocity and rotation rate stay as they were at spawn.
        definition.json("particle_motion_dynamic")?.let { motion ->
            val acceleration = env.evalVec3(motion.vec3("linear_acceleration"))
            val drag = env.eval(motion.string("linear_drag_coefficient", "0"))
            setVec(particles, slot, Field.ACC_X, Vector3f(acceleration[0], acceleration[1], acceleration[2]))
            listOf(Field.VEL_X, Field.VEL_Y, Field.VEL_Z).forEachIndexed { axis, field ->
                val velocity = particles.get(field, slot)
                // Velocity is updated first, and the position below uses the new value. For
                // example, v 2, drag 1, no acceleration and dt 0.05 give 2 + (0 - 2) x 0.05 = 1.9,
                // and the position then moves 0.095.
                particles.set(field, slot, velocity + (acceleration[axis] - drag * velocity) * dt)
            }
            val rotationAcceleration = env.eval(motion.string("rotation_acceleration", "0"))
            val rotationDrag = env.eval(motion.string("rotation_drag_coefficient", "0"))
            val rate = particles.getRotRate(slot)
            particles.set(Field.ROT_ACCEL, slot, rotationAcceleration)
            particles.set(Field.ROT_DRAG, slot, rotationDrag)
            particles.set(Field.ROT_RATE, slot, rate + (rotationAcceleration - rotationDrag * rate) * dt)
        }
        particles.set(Field.ROT, slot, particles.getRot(slot) + particles.getRotRate(slot) * dt)
        particles.set(Field.POS_X, slot, particles.getPosX(slot) + particles.getVelX(slot) * dt)
        particles.set(Field.POS_Y, slot, particles.getPosY(slot) + particles.getVelY(slot) * dt)
        particles.set(Field.POS_Z, slot, particles.getPosZ(slot) + particles.getVelZ(slot) * dt)
        particles.set(Field.AGE, slot, age)
        appearance(particles, slot)
        // A non-zero expiration_expression kills the particle early. It is evaluated after the
        // move, with the new age bound.
        val expired = definition.json("particle_lifetime_expression")?.let { env.eval(it.string("expiration_expression", "0")) != 0f } ?: false
        if (age >= particles.getMaxLifetime(slot) || expired) {
            particles.kill(slot)
            // Dropping the randoms lets a reused slot get fresh values when it next spawns.
            particleRandoms.remove(slot)
        }
    }

    private fun appearance(particles: ParticleArray, slot: Int) {
        // Size and tint are re-evaluated at spawn and on every move, so they can depend on
        // particle age.
        definition.json("particle_appearance_billboard")?.let { billboard ->
            val size = billboard.vec2("size")
            particles.set(Field.WIDTH, slot, env.eval(size[0]))
            particles.set(Field.HEIGHT, slot, env.eval(size[1]))
        }
        definition.json("particle_appearance_tinting")?.getAsJsonArray("color")?.let { color ->
            listOf(Field.R, Field.G, Field.B, Field.A).forEachIndexed { index, field ->
                color.getOrNull(index)?.let { particles.set(field, slot, env.eval(it)) }
            }
        }
    }

    private fun bindParticle(slot: Int, age: Float, lifetime: Float) {
        env.set("variable.particle_age", age)
        env.set("variable.particle_lifetime", lifetime)
        particleRandoms[slot]?.forEachIndexed { index, value -> env.set("variable.particle_random_${index + 1}", value) }
    }

    private fun setVec(particles: ParticleArray, slot: Int, first: Field, value: Vector3f) {
        particles.set(first, slot, value.x)
        // Relies on Field declaring the Y and Z entries right after the X entry passed as first.
        particles.set(Field.entries[first.ordinal + 1], slot, value.y)
        particles.set(Field.entries[first.ordinal + 2], slot, value.z)
    }

    private fun JsonObject.string(key: String, fallback: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: fallback

    private fun JsonObject.vec3(key: String): Array<String> =
        getAsJsonArray(key)?.let { array -> Array(3) { array.getOrNull(it) ?: "0" } } ?: arrayOf("0", "0", "0")

    private fun JsonObject.vec2(key: String): Array<String> =
        getAsJsonArray(key)?.let { array -> Array(2) { array.getOrNull(it) ?: "0" } } ?: arrayOf("0.1", "0.1")

    private fun JsonArray.getOrNull(index: Int): String? =
        if (index < size()) get(index).takeIf { it.isJsonPrimitive }?.asString else null

    private companion object {
        private val LOGGER = LoggerFactory.getLogger(ParticleEmitterInstance::class.java)
    }
}
