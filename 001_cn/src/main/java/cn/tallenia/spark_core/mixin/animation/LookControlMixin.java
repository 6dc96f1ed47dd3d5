/*
 * Traces rotation writes made by LookControl.tick for one NPC entity class. The HEAD injection
 * saves the mob's head yaw, pitch, body yaw and view yaw into per-controller fields. The RETURN
 * injection reads those saved fields, so the two must run in the same tick call. When the head yaw
 * or pitch moved by at least 0.01 degrees, the before and after values are logged with the side,
 * id, uuid and game time.
 */
package cn.tallenia.spark_core.mixin.animation;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LookControl.class)
public abstract class LookControlMixin {

    @Shadow
    @Final
    protected Mob mob;

    /**
     * A single static logger is shared by every LookControl instance and writes under its own
     * named channel.
     */
    @Unique
    private static final Logger sparkCore$logger = LoggerFactory.getLogger("SparkCore-LookControlTrace");

    @Unique
    private float sparkCore$headYawBeforeTick;

    @Unique
    private float sparkCore$pitchBeforeTick;

    @Unique
    private float sparkCore$bodyYawBeforeTick;

    @Unique
    private float sparkCore$viewYawBeforeTick;

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void sparkCore_onTick(CallbackInfo ci) {
        // These are captured before the vanilla look logic runs, so the RETURN hook can compute
        // what that tick changed.
        this.sparkCore$headYawBeforeTick = this.mob.yHeadRot;
        this.sparkCore$pitchBeforeTick = this.mob.getXRot();
        this.sparkCore$bodyYawBeforeTick = this.mob.yBodyRot;
        this.sparkCore$viewYawBeforeTick = this.mob.getYRot();
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void sparkCore_traceHeadWrite(CallbackInfo ci) {
        // Any mob other than the traced class returns before any deltas are computed.
        if (!sparkCore$isBlankNpc(this.mob)) {
            return;
        }
        // The wrapped difference is the shortest signed change: before 179 and after -179 give
        // -358, which wraps to 2.
        float headDelta = Mth.wrapDegrees(this.mob.yHeadRot - this.sparkCore$headYawBeforeTick);
        float pitchDelta = Mth.wrapDegrees(this.mob.getXRot() - this.sparkCore$pitchBeforeTick);
        // The entry is skipped only when both the head yaw and the pitch changed by less than 0.01
        // degrees.
        if (Math.abs(headDelta) < 0.01F && Math.abs(pitchDelta) < 0.01F) {
            return;
        }
        // The final field is the head yaw relative to body yaw after the tick, wrapped to [-180,
        // 180).
        sparkCore$logger.info(
                "[NpcHeadWriteTrace] source=vanilla.look_control side={} id={} uuid={} tick={} headYawBefore={} headYawAfter={} headDelta={} pitchBefore={} pitchAfter={} pitchDelta={} bodyYawBefore={} bodyYawAfter={} viewYawBefore={} viewYawAfter={} headBodyDeltaAfter={}",
                this.mob.level().isClientSide ? "CLIENT" : "SERVER",
                this.mob.getId(),
                this.mob.getUUID(),
                this.mob.level().getGameTime(),
                sparkCore$format(this.sparkCore$headYawBeforeTick),
                sparkCore$format(this.mob.yHeadRot),
                sparkCore$format(headDelta),
                sparkCore$format(this.sparkCore$pitchBeforeTick),
                sparkCore$format(this.mob.getXRot()),
                sparkCore$format(pitchDelta),
                sparkCore$format(this.sparkCore$bodyYawBeforeTick),
                sparkCore$format(this.mob.yBodyRot),
                sparkCore$format(this.sparkCore$viewYawBeforeTick),
                sparkCore$format(this.mob.getYRot()),
                sparkCore$format(Mth.wrapDegrees(this.mob.yHeadRot - this.mob.yBodyRot))
        );
    }

    @Unique
    private static boolean sparkCore$isBlankNpc(Mob mob) {
        // The check compares the exact runtime class name as a string, so subclasses of that class
        // do not match, and a null mob gives false.
        return mob != null && "cn.velvatec.npc.entity.BlankNpcEntity".equals(mob.getClass().getName());
    }

    @Unique
    private static String sparkCore$format(float value) {
        // Locale.ROOT keeps a dot as the decimal separator. The value is wrapped first, so 190
        // prints as "-170.00".
        return String.format(Locale.ROOT, "%.2f", Mth.wrapDegrees(value));
    }
}
