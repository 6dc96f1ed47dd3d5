package cn.tallenia.spark_core.mixin.animation.vanilla;

import cn.tallenia.spark_core.animation.IAnimatable;
import cn.tallenia.spark_core.animation.vanilla.ITransformModel;
import cn.tallenia.spark_core.animation.vanilla.VanillaModelHelper;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes {@link HumanoidModel} an {@link ITransformModel}: after vanilla has posed the parts in
 * setupAnim, an animatable that plays a spark animation has its parts follow the matching bones.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin<T extends LivingEntity> implements ITransformModel {

    /**
     * On by default; setShouldTransform(false) leaves the vanilla pose untouched.
     */
    @Unique
    private boolean sparkCore$shouldTransform = true;

    @Override
    public boolean shouldTransform() {
        return sparkCore$shouldTransform;
    }

    @Override
    public void setShouldTransform(boolean transform) {
        sparkCore$shouldTransform = transform;
    }

    /**
     * The partial tick is what the age adds to the whole ticks; the hat follows the head bone.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void sparkCore$applyAnimation(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The vanilla pose stays in three cases: transforming is off, the entity is not
        // animatable, or the helper declines to switch to the animation.
        if (!sparkCore$shouldTransform || !(entity instanceof IAnimatable<?> animatable) || !VanillaModelHelper.shouldSwitchToAnim(animatable)) {
            return;
        }
        // The cast goes through Object because the mixin is not a HumanoidModel at compile time.
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // ageInTicks is the whole ticks plus the partial tick. For example, 120.35 at tickCount
        // 120 gives 0.35.
        float partialTicks = ageInTicks - entity.tickCount;
        VanillaModelHelper.applyTransform(animatable, "head", model.head, partialTicks);
        // The hat takes the head bone, so it stays on the animated head.
        VanillaModelHelper.applyTransform(animatable, "head", model.hat, partialTicks);
        VanillaModelHelper.applyTransform(animatable, "body", model.body, partialTicks);
        VanillaModelHelper.applyTransform(animatable, "rightArm", model.rightArm, partialTicks);
        VanillaModelHelper.applyTransform(animatable, "leftArm", model.leftArm, partialTicks);
        VanillaModelHelper.applyTransform(animatable, "rightLeg", model.rightLeg, partialTicks);
        VanillaModelHelper.applyTransform(animatable, "leftLeg", model.leftLeg, partialTicks);
    }
}
