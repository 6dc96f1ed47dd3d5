/*
 * Makes every Player an IEntityAnimatable by giving it its own animation controller, model
 * controller, IK chain map and IK manager. Each is created with the entity and handed out by the
 * interface getters. Both controllers receive this same object as their animatable. The IK
 * environment snapshot is taken from the animation controller rather than kept here.
 */
package cn.tallenia.spark_core.mixin.animation.animatable;

import au.edu.federation.caliko.FabrikChain3D;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;

/**
 * {@link Player} 的混入: every player (server, local and remote) is animatable like the NPC
 * ({@link BlankNpcMixin}), with the default humanoid model.
 */
@Mixin(Player.class)
public abstract class PlayerMixin extends LivingEntity implements IEntityAnimatable<Player> {

    /**
     * The cast through Object lets the mixin class, which is not a Player at compile time, refer
     * to the target entity.
     */
    private final Player sparkPlayer$entity = (Player) (Object) this;

    private final IEntityAnimatable<Player> sparkPlayer$animatable = this;

    /**
     * Built in the field initialiser, so each player owns its own controller from construction on,
     * and no state is shared between players.
     */
    private final AnimController sparkPlayer$animController = new AnimController(sparkPlayer$animatable);

    private final ModelController sparkPlayer$modelController = new ModelController(sparkPlayer$animatable);

    /**
     * Starts empty. The getter hands out this same map, so chains that callers add are seen by
     * later reads.
     */
    private final Map<String, FabrikChain3D> sparkPlayer$ikChains = new HashMap<>();

    private final IKManager sparkPlayer$ikManager = new IKManager();

    /**
     * Mixin requires a constructor that matches the superclass. Only the target class's own
     * constructor is run.
     */
    protected PlayerMixin(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public Player getAnimatable() {
        return sparkPlayer$entity;
    }

    @Override
    public @NotNull AnimController getAnimController() {
        return sparkPlayer$animController;
    }

    @Override
    public @NotNull ModelController getModelController() {
        return sparkPlayer$modelController;
    }

    @Override
    public @NotNull ModelIndex getDefaultModelIndex() {
        // A player's default model is always the humanoid one, which ModelSwitchPayload also
        // accepts without a lookup.
        return DefaultHumanoidModel.getIndex();
    }

    @Override
    public Map<String, FabrikChain3D> getIkChains() {
        return sparkPlayer$ikChains;
    }

    @Override
    public IKManager getIkManager() {
        return sparkPlayer$ikManager;
    }

    @Override
    public IkEnvironmentSnapshot getIkEnvironmentSnapshot() {
        // Nothing is stored for each player here: each call reads the controller's current
        // snapshot.
        return sparkPlayer$animController.getIkEnvironmentSnapshot();
    }
}
