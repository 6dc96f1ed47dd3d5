/*
 * Makes BlankNpcEntity an IEntityAnimatable by giving each instance its own animation controller,
 * model controller, IK chain map and IK manager. All four are built when the entity is constructed
 * and are exposed through the interface getters. The IK environment snapshot is not stored here
 * but taken from the animation controller. The default model index is the humanoid model's.
 */
package cn.tallenia.spark_core.mixin.animation.animatable;

import au.edu.federation.caliko.FabrikChain3D;

import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.anim.AnimController;
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot;
import cn.tallenia.spark_core.animation.ik.IKManager;
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel;
import cn.tallenia.spark_core.animation.model.ModelController;
import cn.tallenia.spark_core.animation.model.ModelIndex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/**
 * {@link BlankNpcEntity} 的混入
 */
@Mixin(BlankNpcEntity.class)
public abstract class BlankNpcMixin extends PathfinderMob implements IEntityAnimatable<BlankNpcEntity> {

    private final BlankNpcEntity sparkNpc$entity = (BlankNpcEntity) (Object) this;

    /**
     * Field initializers run in declaration order, so this reference is set before both
     * controllers are built from it. Moving it below them would pass null to their constructors.
     */
    private final IEntityAnimatable<BlankNpcEntity> sparkNpc$animatable = this;

    private final AnimController sparkNpc$animController = new AnimController(sparkNpc$animatable);

    private final ModelController sparkNpc$modelController = new ModelController(sparkNpc$animatable);

    /**
     * getIkChains returns this same mutable map, so entries added by callers are kept per entity.
     */
    private final Map<String, FabrikChain3D> sparkNpc$ikChains = new HashMap<>();

    private final IKManager sparkNpc$ikManager = new IKManager();

    protected BlankNpcMixin(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public BlankNpcEntity getAnimatable() {
        return sparkNpc$entity;
    }

    @Override
    public @NotNull AnimController getAnimController() {
        return sparkNpc$animController;
    }

    @Override
    public @NotNull ModelController getModelController() {
        return sparkNpc$modelController;
    }

    @Override
    public @NotNull ModelIndex getDefaultModelIndex() {
        return DefaultHumanoidModel.getIndex();
    }

    @Override
    public @Nullable Level getAnimLevel() {
        return this.level();
    }

    @Override
    public Map<String, FabrikChain3D> getIkChains() {
        return sparkNpc$ikChains;
    }

    @Override
    public IKManager getIkManager() {
        return sparkNpc$ikManager;
    }

    @Override
    public IkEnvironmentSnapshot getIkEnvironmentSnapshot() {
        // The snapshot is read from the animation controller on every call, so it reflects
        // whatever that controller currently holds.
        return sparkNpc$animController.getIkEnvironmentSnapshot();
    }
}
