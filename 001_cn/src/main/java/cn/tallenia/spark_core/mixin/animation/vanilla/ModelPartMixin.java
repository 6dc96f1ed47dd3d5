package cn.tallenia.spark_core.mixin.animation.vanilla;

import cn.tallenia.spark_core.animation.vanilla.ITransformModelPart;

import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@link ModelPart} the root and pivot of {@link ITransformModelPart}, so the animation
 * transform can be carried on vanilla model parts.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin implements ITransformModelPart {

    /**
     * Null until setRoot is called.
     */
    @Unique
    private ModelPart sparkCore$root;

    /**
     * Starts as the zero vector and is never null. setPivot keeps the caller's vector itself
     * rather than a copy.
     */
    @Unique
    private Vector3f sparkCore$pivot = new Vector3f();

    @Override
    public @Nullable ModelPart getRoot() {
        return sparkCore$root;
    }

    @Override
    public void setRoot(@Nullable ModelPart root) {
        sparkCore$root = root;
    }

    @Override
    public @NotNull Vector3f getPivot() {
        return sparkCore$pivot;
    }

    @Override
    public void setPivot(@NotNull Vector3f pivot) {
        sparkCore$pivot = pivot;
    }
}
