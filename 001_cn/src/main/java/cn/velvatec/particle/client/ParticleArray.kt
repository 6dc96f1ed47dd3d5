/*
 * Keeps one array per particle attribute, indexed by slot, so an emitter can run over many
 * particles without an object per particle. spawn and kill only flip the alive flag, and count is
 * a high-water mark that never goes down, so loops over particles must run to getCount and test
 * isAlive. Storage doubles when full and never shrinks. Per-slot bit flags hold boolean options,
 * and the render getters blend the previous and current values by the partial tick.
 * ParticleDoubleBuffer uses copyFrom to publish each tick's particles to its render array.
 */
package cn.velvatec.particle.client

/**
 * The particles of one emitter, one slot each, stored field by field. A slot is reused once its
 * particle died; [getCount] counts slots, dead ones included.
 */
class ParticleArray(initialCapacity: Int = 16) {
    /**
     * Capacity is at least 1 so that doubling can never stay at zero: an initialCapacity of 0
     * becomes 1, then 2, 4 and so on.
     */
    private var capacity = initialCapacity.coerceAtLeast(1)
    /**
     * Counts slots ever used, dead ones included; kill never lowers it.
     */
    private var count = 0
    private var alive = BooleanArray(capacity)
    private var flags = IntArray(capacity)
    private var timeline = IntArray(capacity)
    /**
     * One float array per Field, each kept as long as capacity.
     */
    private val floats = Field.entries.associateWith { FloatArray(capacity) }.toMutableMap()

    enum class Field {
        AGE, LIFETIME, POS_X, POS_Y, POS_Z, PREV_X, PREV_Y, PREV_Z, VEL_X, VEL_Y, VEL_Z, ACC_X, ACC_Y, ACC_Z,
        FACE_X, FACE_Y, FACE_Z, ROT, ROT_RATE, ROT_ACCEL, ROT_DRAG, WIDTH, HEIGHT, PREV_WIDTH, PREV_HEIGHT,
        U0, V0, U1, V1, R, G, B, A, DRAG,
    }

    fun getCount(): Int = count
    /**
     * Scans every used slot on each call, so its cost grows with getCount.
     */
    fun aliveCount(): Int = (0 until count).count { alive[it] }
    /**
     * Indices outside the used slots read as not alive instead of throwing.
     */
    fun isAlive(i: Int): Boolean = i in 0 until count && alive[i]

    /**
     * Takes a dead slot (or a new one) for a particle and resets it; returns its index.
     */
    fun spawn(): Int {
        // The lowest dead slot is reused first; only when none is dead does count grow. For
        // example, with capacity 16 and all 16 slots alive, the arrays grow to 32 and slot 16 is
        // returned.
        val slot = (0 until count).firstOrNull { !alive[it] } ?: run {
            if (count == capacity) grow()
            count++
            count - 1
        }
        alive[slot] = true
        flags[slot] = 0
        timeline[slot] = 0
        // Every field is zeroed so nothing from the dead particle leaks through; colour then
        // starts opaque white and UVs span the whole texture from 0 to 1.
        floats.values.forEach { it[slot] = 0f }
        set(Field.R, slot, 1f); set(Field.G, slot, 1f); set(Field.B, slot, 1f); set(Field.A, slot, 1f)
        set(Field.U1, slot, 1f); set(Field.V1, slot, 1f)
        return slot
    }

    /**
     * Only the alive flag is cleared; the slot's values stay until spawn reuses it.
     */
    fun kill(i: Int) {
        alive[i] = false
    }

    fun get(field: Field, i: Int): Float = floats.getValue(field)[i]
    fun set(field: Field, i: Int, value: Float) {
        floats.getValue(field)[i] = value
    }

    fun setFlag(i: Int, flag: Int, on: Boolean) {
        // flag is a bit mask from the companion constants: on sets those bits, off clears them,
        // and all other bits stay.
        flags[i] = if (on) flags[i] or flag else flags[i] and flag.inv()
    }

    fun setTimelineIndex(i: Int, value: Int) {
        timeline[i] = value
    }

    /**
     * Copies every slot of [other] into this array.
     */
    fun copyFrom(other: ParticleArray) {
        // The arrays grow first so that they hold other.count slots; capacity never shrinks, and
        // slots past the new count keep old values but lie outside count.
        while (capacity < other.count) grow()
        count = other.count
        other.alive.copyInto(alive, 0, 0, count)
        other.flags.copyInto(flags, 0, 0, count)
        other.timeline.copyInto(timeline, 0, 0, count)
        // Each field of this array exists in other too, since both maps are built from
        // Field.entries.
        floats.forEach { (field, values) -> other.floats.getValue(field).copyInto(values, 0, 0, count) }
    }

    private fun grow() {
        // Doubling copies the old values; the new tail starts as zero or false.
        capacity *= 2
        alive = alive.copyOf(capacity)
        flags = flags.copyOf(capacity)
        timeline = timeline.copyOf(capacity)
        floats.replaceAll { _, values -> values.copyOf(capacity) }
    }

    /**
     * t of 0 gives from and t of 1 gives to; previous 2, current 4 and t 0.25 give 2.5.
     */
    private fun lerp(from: Float, to: Float, t: Float) = from + (to - from) * t

    fun getAge(i: Int) = get(Field.AGE, i)
    fun getMaxLifetime(i: Int) = get(Field.LIFETIME, i)
    fun getTimelineIndex(i: Int) = timeline[i]
    fun getPosX(i: Int) = get(Field.POS_X, i)
    fun getPosY(i: Int) = get(Field.POS_Y, i)
    fun getPosZ(i: Int) = get(Field.POS_Z, i)
    fun getPrevPosX(i: Int) = get(Field.PREV_X, i)
    fun getPrevPosY(i: Int) = get(Field.PREV_Y, i)
    fun getPrevPosZ(i: Int) = get(Field.PREV_Z, i)
    /**
     * Render positions blend the last tick's position into the current one by partialTick.
     */
    fun getRenderX(i: Int, partialTick: Float) = lerp(getPrevPosX(i), getPosX(i), partialTick)
    fun getRenderY(i: Int, partialTick: Float) = lerp(getPrevPosY(i), getPosY(i), partialTick)
    fun getRenderZ(i: Int, partialTick: Float) = lerp(getPrevPosZ(i), getPosZ(i), partialTick)
    fun getVelX(i: Int) = get(Field.VEL_X, i)
    fun getVelY(i: Int) = get(Field.VEL_Y, i)
    fun getVelZ(i: Int) = get(Field.VEL_Z, i)
    fun getAccelX(i: Int) = get(Field.ACC_X, i)
    fun getAccelY(i: Int) = get(Field.ACC_Y, i)
    fun getAccelZ(i: Int) = get(Field.ACC_Z, i)
    fun getFacingDirX(i: Int) = get(Field.FACE_X, i)
    fun getFacingDirY(i: Int) = get(Field.FACE_Y, i)
    fun getFacingDirZ(i: Int) = get(Field.FACE_Z, i)
    fun getRot(i: Int) = get(Field.ROT, i)
    fun getRotRate(i: Int) = get(Field.ROT_RATE, i)
    fun getRotAccel(i: Int) = get(Field.ROT_ACCEL, i)
    fun getRotDrag(i: Int) = get(Field.ROT_DRAG, i)
    fun getWidth(i: Int) = get(Field.WIDTH, i)
    fun getHeight(i: Int) = get(Field.HEIGHT, i)
    fun getRenderWidth(i: Int, partialTick: Float) = lerp(get(Field.PREV_WIDTH, i), getWidth(i), partialTick)
    fun getRenderHeight(i: Int, partialTick: Float) = lerp(get(Field.PREV_HEIGHT, i), getHeight(i), partialTick)
    fun getU0(i: Int) = get(Field.U0, i)
    fun getV0(i: Int) = get(Field.V0, i)
    fun getU1(i: Int) = get(Field.U1, i)
    fun getV1(i: Int) = get(Field.V1, i)
    fun getR(i: Int) = get(Field.R, i)
    fun getG(i: Int) = get(Field.G, i)
    fun getB(i: Int) = get(Field.B, i)
    fun getA(i: Int) = get(Field.A, i)
    /**
     * Each flag test masks one bit of the slot's flags.
     */
    fun isManualPosition(i: Int) = flags[i] and MANUAL_POSITION != 0
    fun isManualRotation(i: Int) = flags[i] and MANUAL_ROTATION != 0
    fun isRelativePosition(i: Int) = flags[i] and RELATIVE_POSITION != 0
    fun isRelativeRotation(i: Int) = flags[i] and RELATIVE_ROTATION != 0
    fun isRelativeVelocity(i: Int) = flags[i] and RELATIVE_VELOCITY != 0
    fun isTextureScale(i: Int) = flags[i] and TEXTURE_SCALE != 0

    companion object {
        /**
         * Powers of two, so the flags combine in a single Int.
         */
        const val MANUAL_POSITION = 1
        const val MANUAL_ROTATION = 2
        const val RELATIVE_POSITION = 4
        const val RELATIVE_ROTATION = 8
        const val RELATIVE_VELOCITY = 16
        const val TEXTURE_SCALE = 32
    }
}
