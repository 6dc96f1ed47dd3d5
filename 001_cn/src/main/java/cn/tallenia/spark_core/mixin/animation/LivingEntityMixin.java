/*
 * Injects into LivingEntity's head-turn step so that an entity implementing IEntityAnimatable,
 * whose animation controller has a graph controller with its turn system enabled, skips vanilla
 * body rotation. For those entities the method is cancelled and only the sign of animStep is
 * adjusted. Every other entity runs the vanilla code unchanged.
 */
package cn.tallenia.spark_core.mixin.animation;

import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimController;
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity {

    @Shadow
    public float yBodyRot;

    public LivingEntityMixin(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    @Shadow
    protected abstract float tickHeadTurn(float yRot, float animStep);
    @Shadow
    protected abstract float getMaxHeadRotationRelativeToBody();

    /**
     * The cast through Object is needed because the compiler sees this class only as an Entity,
     * while at runtime the mixin is merged into LivingEntity.
     */
    private final LivingEntity entity = (LivingEntity) (Object) this;

    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void sparkcore$skipVanillaBodyRotation(float yRot, float animStep, CallbackInfoReturnable<Float> cir) {
        if (entity instanceof IEntityAnimatable<?> animatable) {
            AnimController controller = animatable.getAnimController();
            GraphAnimController graphController = controller.getGraphAnimController();
            // The graph controller may be null. Vanilla is only bypassed when it exists and its
            // turn system reports enabled.
            if (graphController != null && graphController.getTurnSystem().getEnabled()) {
                // 跳过原版身体旋转，仅保留 animStep 的正负翻转
                float f = this.getYRot();
                // Wrapping gives the signed view-to-body difference in [-180, 180). For example,
                // yRot 170 and body -170 give 340, which wraps to -20, so nothing is flipped. yRot
                // 0 and body 120 give -120, which flips animStep.
                float f1 = Mth.wrapDegrees(f - this.yBodyRot);

                this.getMaxHeadRotationRelativeToBody();

                final boolean flag = f1 < -90.0F || f1 >= 90.0F;
                if (flag) {
                    animStep *= -1.0F;
                }

                // Setting a return value on this cancellable callback cancels the vanilla method,
                // so yBodyRot is left as it is on this path.
                cir.setReturnValue(animStep);
            }
            // An animatable entity without an enabled turn system returns here without touching
            // cir, so vanilla tickHeadTurn still runs.
            return;
        }
        // 转身系统未启用时，继续执行原版身体跟随
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void tick(CallbackInfo ci) {
        if (entity instanceof IEntityAnimatable<?> animatable) {
            AnimController controller = animatable.getAnimController();
            GraphAnimController graphController = controller.getGraphAnimController();
            if (graphController != null && graphController.getTurnSystem().getEnabled()) {
                return;
            }
        }
    }

}
