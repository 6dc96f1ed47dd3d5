/*
 * Hooks the entity position writers setPos, absMoveTo, lerpTo and move to log vertical and
 * horizontal position changes and to reset animation after teleport-sized jumps. For the three
 * direct writers, the HEAD hook logs and saves the old position in a shared field, and the TAIL
 * hook compares it with the resulting position and then clears it. The move HEAD hook saves the
 * old Y, the old position and the requested vector, and the move TAIL hook logs the change that
 * actually happened. Each kind of log, and the animation reset, fires at most once per game tick
 * per entity. YWriteTrace and RootMotionDiagnostics decide whether tracing runs at all.
 */
package cn.tallenia.spark_core.mixin.movement;

import cn.tallenia.spark_core.SparkCore;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.debug.RootMotionDiagnostics;
import cn.tallenia.spark_core.debug.YWriteTrace;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityYWriteTraceMixin {

    /**
     * Squared horizontal distance, so the limit is 2 blocks: a write moving (1.5, 0, 1.5) gives
     * 4.5 and counts as a teleport.
     */
    @Unique
    private static final double SPARK_CORE_TELEPORT_HORIZONTAL_THRESHOLD_SQ = 4.0D;

    /**
     * A one-block step up (1.0) stays below this; a 1.3 rise exceeds it and triggers the animation
     * reset.
     */
    @Unique
    private static final double SPARK_CORE_TELEPORT_VERTICAL_THRESHOLD = 1.25D;

    /**
     * Long.MIN_VALUE never equals a real game time, so the first qualifying change is always
     * logged; setPos, absMoveTo, lerpTo and move all share this limit.
     */
    @Unique
    private long spark_core$lastYTraceTick = Long.MIN_VALUE;

    @Unique
    private long spark_core$lastPlanarTraceTick = Long.MIN_VALUE;

    @Unique
    private long spark_core$lastAnimTeleportResetTick = Long.MIN_VALUE;

    /**
     * Handed from a HEAD hook to its TAIL hook. If one hooked writer calls another on the same
     * entity, the inner TAIL clears it, so the outer TAIL sees null and skips a second reset.
     */
    @Unique
    private Vec3 spark_core$positionWriteOldPos = null;

    /**
     * NaN until the first move HEAD runs; the move TAIL hook skips Y tracing while it isn't
     * finite.
     */
    @Unique
    private double spark_core$moveOldY = Double.NaN;

    @Unique
    private Vec3 spark_core$moveVec = null;

    @Unique
    private Vec3 spark_core$moveOldPos = null;

    @Inject(method = "setPos(DDD)V", at = @At("HEAD"))
    private void spark_core$traceSetPos(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        spark_core$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        if (spark_core$shouldTrace(self, deltaY)) {
            YWriteTrace.log(self, "setPos", oldY, y, null);
        }
        // Horizontal tracing is checked separately from the Y change, with its own once-per-tick
        // limit.
        spark_core$maybeTracePlanar(self, "setPos", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "setPos(DDD)V", at = @At("TAIL"))
    private void spark_core$resetAnimationOnSetPosTeleport(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        spark_core$resetAnimationAfterLargePositionWrite(self, spark_core$positionWriteOldPos, self.position());
        spark_core$positionWriteOldPos = null;
    }

    @Inject(method = "absMoveTo(DDDFF)V", at = @At("HEAD"))
    private void spark_core$traceAbsMoveTo(double x, double y, double z, float yRot, float xRot, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        // -1 marks that absMoveTo has no interpolation step count, unlike lerpTo.
        spark_core$traceRootMotionPositionWrite(self, "absMoveTo", oldPos, new Vec3(x, y, z), -1);
        spark_core$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        if (spark_core$shouldTrace(self, deltaY)) {
            YWriteTrace.log(self, "absMoveTo", oldY, y, null);
        }
        spark_core$maybeTracePlanar(self, "absMoveTo", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "absMoveTo(DDDFF)V", at = @At("TAIL"))
    private void spark_core$resetAnimationOnAbsMoveToTeleport(double x, double y, double z, float yRot, float xRot, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        spark_core$resetAnimationAfterLargePositionWrite(self, spark_core$positionWriteOldPos, self.position());
        spark_core$positionWriteOldPos = null;
    }

    @Inject(method = "lerpTo(DDDFFI)V", at = @At("HEAD"))
    private void spark_core$traceLerpTo(double x, double y, double z, float yRot, float xRot, int lerpSteps, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        spark_core$traceRootMotionPositionWrite(self, "lerpTo", oldPos, new Vec3(x, y, z), lerpSteps);
        spark_core$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        if (spark_core$shouldTrace(self, deltaY)) {
            YWriteTrace.log(self, "lerpTo", oldY, y, null);
        }
        spark_core$maybeTracePlanar(self, "lerpTo", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "lerpTo(DDDFFI)V", at = @At("TAIL"))
    private void spark_core$resetAnimationOnLerpToTeleport(double x, double y, double z, float yRot, float xRot, int lerpSteps, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        spark_core$resetAnimationAfterLargePositionWrite(self, spark_core$positionWriteOldPos, self.position());
        spark_core$positionWriteOldPos = null;
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void spark_core$traceMoveHead(MoverType moverType, Vec3 vec, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        spark_core$moveOldY = self.getY();
        spark_core$moveVec = vec;
        spark_core$moveOldPos = self.position();
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("TAIL"))
    private void spark_core$traceMoveTail(MoverType moverType, Vec3 vec, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        double oldY = spark_core$moveOldY;
        if (!Double.isFinite(oldY)) return;
        double newY = self.getY();
        double deltaY = newY - oldY;
        if (spark_core$shouldTrace(self, deltaY)) {
            // Falls back to the TAIL argument when no HEAD vector was recorded.
            Vec3 loggedVec = spark_core$moveVec != null ? spark_core$moveVec : vec;
            YWriteTrace.log(self, "move", oldY, newY, loggedVec);
        }

        Vec3 oldPos = spark_core$moveOldPos;
        if (oldPos != null) {
            Vec3 newPos = self.position();
            Vec3 loggedVec = spark_core$moveVec != null ? spark_core$moveVec : vec;
            spark_core$maybeTracePlanar(self, "move", oldPos, newPos, loggedVec);
        }
    }

    /**
     * Adds a per-entity once-per-tick limit to YWriteTrace's filter. The tick is recorded only
     * when the filter passes, so a rejected change does not use up the tick: two qualifying
     * changes in tick 100 produce one log, the first.
     */
    @Unique
    private boolean spark_core$shouldTrace(Entity self, double deltaY) {
        if (!YWriteTrace.shouldTrace(self, deltaY)) {
            return false;
        }
        long tick = self.level().getGameTime();
        if (tick == spark_core$lastYTraceTick) {
            return false;
        }
        spark_core$lastYTraceTick = tick;
        return true;
    }

    /**
     * Same pattern as shouldTrace, but for the X and Z change only, keeping its own last-tick
     * field.
     */
    @Unique
    private void spark_core$maybeTracePlanar(Entity self, String method, Vec3 oldPos, Vec3 newPos, @Nullable Vec3 vec) {
        double deltaX = newPos.x - oldPos.x;
        double deltaZ = newPos.z - oldPos.z;
        if (!YWriteTrace.shouldTracePlanarDuringHold(self, deltaX, deltaZ)) {
            return;
        }
        long tick = self.level().getGameTime();
        if (tick == spark_core$lastPlanarTraceTick) {
            return;
        }
        spark_core$lastPlanarTraceTick = tick;
        YWriteTrace.logPlanar(self, method, oldPos, newPos, vec);
    }

    @Unique
    private void spark_core$traceRootMotionPositionWrite(Entity self, String method,
                                                        Vec3 oldPos,
                                                        Vec3 targetPos,
                                                        int lerpSteps) {
        // The diagnostic switches are checked first, so the player and config checks run only when
        // tracing is on.
        if (!(RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled())) {
            return;
        }
        if (!(self instanceof Player)) {
            return;
        }

        if (!(self instanceof IEntityAnimatable<?> animatable)) {
            return;
        }
        var config = animatable.getAnimController().getRootMotionConfig();
        if (!config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) {
            return;
        }

        // A squared length of at most 1e-12 (a distance of about 1e-6 or less) counts as no write
        // and is not logged. Unlike the Y and planar traces, this log has no per-tick limit.
        Vec3 correction = targetPos.subtract(oldPos);
        if (correction.lengthSqr() <= 1.0e-12D) {
            return;
        }

        SparkCore.LOGGER.info(
                "[RootMotion-PositionWrite] side={} id={} tick={} method={} from={} target={} correction={} lerpSteps={} axisMask={} retention={} callChain={}",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                self.level().getGameTime(),
                method,
                oldPos,
                targetPos,
                correction,
                lerpSteps,
                config.getAxisMask(),
                config.getVanillaMovementRetention(),
                spark_core$rootMotionPositionWriteCallChain()
        );
    }

    /**
     * Builds a short caller description from the current stack. Frames from Thread, from Entity,
     * from this mixin's class and from any spark_core$ handler are skipped, because injected
     * handlers run inside Entity. The next four frames are joined nearest-first as
     * class#method:line with " <- ", and "unknown" is returned if none remain.
     */
    @Unique
    private String spark_core$rootMotionPositionWriteCallChain() {
        StringBuilder builder = new StringBuilder();
        int emitted = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            if (className.equals(Thread.class.getName())
                    || className.equals(Entity.class.getName())
                    || className.contains("EntityYWriteTraceMixin")
                    || methodName.contains("spark_core$")) {
                continue;
            }
            if (emitted > 0) {
                builder.append(" <- ");
            }
            builder.append(className).append('#').append(methodName).append(':').append(element.getLineNumber());
            emitted++;
            if (emitted >= 4) {
                break;
            }
        }
        return builder.isEmpty() ? "unknown" : builder.toString();
    }

    /**
     * Resets animation only after a write that moves more than 2 blocks horizontally or more than
     * 1.25 vertically. From (0,64,0) to (1,65,1) gives a squared horizontal distance of 2 and a
     * rise of 1, so nothing happens; to (0,66,0) the rise is 2, so onTeleport runs. The reset
     * happens at most once per tick.
     */
    @Unique
    private void spark_core$resetAnimationAfterLargePositionWrite(Entity self, @Nullable Vec3 oldPos, @Nullable Vec3 newPos) {
        // A TAIL hook with no matching HEAD data has nothing to compare against.
        if (oldPos == null || newPos == null) {
            return;
        }

        double deltaX = newPos.x - oldPos.x;
        double deltaY = Math.abs(newPos.y - oldPos.y);
        double deltaZ = newPos.z - oldPos.z;
        double horizontalDistanceSq = deltaX * deltaX + deltaZ * deltaZ;

        if (horizontalDistanceSq <= SPARK_CORE_TELEPORT_HORIZONTAL_THRESHOLD_SQ
                && deltaY <= SPARK_CORE_TELEPORT_VERTICAL_THRESHOLD) {
            return;
        }

        long tick = self.level().getGameTime();
        if (tick == spark_core$lastAnimTeleportResetTick) {
            return;
        }
        // The tick is recorded before the animatable check, so a later large write in the same
        // tick is ignored regardless of entity type.
        spark_core$lastAnimTeleportResetTick = tick;

        if (self instanceof IEntityAnimatable<?> animatable) {
            animatable.getAnimController().onTeleport();
        }
    }
}
