package cn.tallenia.spark_core.animation.rotation

import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import org.slf4j.LoggerFactory

/**
 * The one place body yaw is written, so every writer is named ([source]) in the trace log.
 */
object EntityBodyYawWriter {
    private val logger = LoggerFactory.getLogger(EntityBodyYawWriter::class.java)

    /** Told after each write, for a mod that owns some entities' yaw (the NPC rotation runtime). */
    @JvmStatic
    var writeDelegate: ((LivingEntity, String) -> Unit)? = null

    private fun trace(entity: LivingEntity, source: String, from: Float, to: Float) {
        if (logger.isTraceEnabled) logger.trace("[BodyYawWrite] entity={} source={} {} -> {}", entity.id, source, from, to)
    }

    /** Sets the body yaw. */
    @JvmStatic
    fun write(entity: LivingEntity, source: String, yaw: Float) {
        // Traced before the write, so "from" is the old yaw.
        trace(entity, source, entity.yBodyRot, yaw)
        entity.yBodyRot = yaw
        // The delegate runs after the field is set, so it sees the new yaw.
        writeDelegate?.invoke(entity, source)
    }

    /** Sets body and view yaw together. */
    @JvmStatic
    fun writeBodyAndViewYaw(entity: LivingEntity, source: String, yaw: Float) {
        // Nested writers invoke the delegate more than once per call: twice here, three times for
        // head yaw. Only the last call sees every field set.
        write(entity, source, yaw)
        entity.yRot = yaw
        writeDelegate?.invoke(entity, source)
    }

    /** Sets body, view and head yaw together. */
    @JvmStatic
    fun writeBodyViewAndHeadYaw(entity: LivingEntity, source: String, yaw: Float) {
        writeBodyAndViewYaw(entity, source, yaw)
        entity.yHeadRot = yaw
        writeDelegate?.invoke(entity, source)
    }

    /**
     * Sets the body yaw and its previous-tick value alike, so drawing holds the yaw root motion
     * gave and does not blend back from the old one.
     */
    @JvmStatic
    fun writeRootMotionVisualYawHold(entity: LivingEntity, source: String, yaw: Float) {
        write(entity, source, yaw)
        // The previous-tick yaw is set after write, which leaves yBodyRotO alone.
        entity.yBodyRotO = yaw
        writeDelegate?.invoke(entity, source)
    }

    /**
     * Moves the body yaw by whole turns onto the view yaw's branch (within 180 degrees of it); the
     * facing stays the same, only the number that stands for it changes.
     */
    @JvmStatic
    fun rebaseBodyYawToViewBranch(entity: LivingEntity, source: String) {
        // With yRot 370 and yBodyRot 5, wrapDegrees(-365) is -5, so the rebased yaw is 365 and the
        // shift is 360.
        val rebased = entity.yRot + Mth.wrapDegrees(entity.yBodyRot - entity.yRot)
        val shift = rebased - entity.yBodyRot
        // A yaw already on the view's branch causes no write, trace or delegate call.
        if (shift == 0f) return
        write(entity, source, rebased)
        // The previous yaw moves by the same whole turns, so interpolation does not spin the body
        // a full circle.
        entity.yBodyRotO += shift
        writeDelegate?.invoke(entity, source)
    }
}
