/*
 * Gives every DamageSource its own BlackBoard, created together with the source and returned by
 * getExtraData, so code holding a damage source can attach extra data to that instance.
 */
package cn.tallenia.spark_core.mixin.extension;

import cn.tallenia.spark_core.entity.attack.IDamageSourceExtraData;
import cn.tallenia.spark_core.util.BlackBoard;

import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(DamageSource.class)
public class DamageSourceMixin implements IDamageSourceExtraData
{
    private final BlackBoard data = new BlackBoard();

    @Override
    public @Nullable BlackBoard getExtraData() {
        return data;
    }
    
}
