/*
 * Decides whether an entity position write is large enough to log, then logs it with side, entity
 * id, game tick and a short chain of calling methods. The should… checks read the system
 * properties on every call, so System.setProperty switches tracing while the game runs. The log
 * methods do not check the properties themselves.
 */
package cn.tallenia.spark_core.debug;

import cn.tallenia.spark_core.SparkCore;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Logs who writes an entity's position: vertical writes when the spark_core.y_write_trace
 * property is true, horizontal writes when spark_core.y_write_trace_planar is true. Writes smaller
 * than 0.0001 blocks are not traced.
 */
public final class YWriteTrace {
    private static final String PROPERTY = "spark_core.y_write_trace";
    private static final String PLANAR_PROPERTY = "spark_core.y_write_trace_planar";
    /**
     * The planar check compares squared lengths. With deltaX = deltaZ = 0.00008, each component is
     * under the threshold, but the sum 1.28e-8 exceeds 1e-8, so the write is traced.
     */
    private static final double MIN_DELTA = 1.0E-4;
    private static final int CALLER_FRAMES = 6;
    private static final Logger LOGGER = SparkCore.logger("YWriteTrace");

    private YWriteTrace() {
    }

    public static boolean shouldTrace(Entity entity, double deltaY) {
        return Boolean.getBoolean(PROPERTY) && Math.abs(deltaY) > MIN_DELTA;
    }

    public static boolean shouldTracePlanarDuringHold(Entity entity, double deltaX, double deltaZ) {
        return Boolean.getBoolean(PLANAR_PROPERTY) && deltaX * deltaX + deltaZ * deltaZ > MIN_DELTA * MIN_DELTA;
    }

    public static void log(Entity entity, String method, double oldY, double newY, @Nullable Vec3 vec) {
        LOGGER.info("[YWriteTrace] side={} entity={} tick={} method={} oldY={} newY={} deltaY={} vec={} caller={}",
                entity.level().isClientSide() ? "CLIENT" : "SERVER", entity.getId(), entity.level().getGameTime(),
                method, oldY, newY, newY - oldY, vec, callers());
    }

    public static void logPlanar(Entity entity, String method, Vec3 oldPos, Vec3 newPos, @Nullable Vec3 vec) {
        LOGGER.info("[YWriteTrace] side={} entity={} tick={} method={} planar old={} new={} vec={} caller={}",
                entity.level().isClientSide() ? "CLIENT" : "SERVER", entity.getId(), entity.level().getGameTime(),
                method, oldPos, newPos, vec, callers());
    }

    /**
     * Frame 0 is this method and frame 1 is log or logPlanar, so skipping two starts at their
     * caller. Up to six frames are joined innermost first as SimpleClass#method with " <- ". The
     * result is empty if nothing is left.
     */
    private static String callers() {
        return StackWalker.getInstance().walk(frames -> frames
                .skip(2)
                .limit(CALLER_FRAMES)
                .map(frame -> frame.getClassName().substring(frame.getClassName().lastIndexOf('.') + 1) + "#" + frame.getMethodName())
                .reduce((a, b) -> a + " <- " + b)
                .orElse(""));
    }
}
