/*
 * Pathfinding mob whose rotation is driven by NpcRotationCenter rather than vanilla controls. The
 * look control and body rotation control are replaced with no-op versions, NpcRotationCenter ticks
 * after each vanilla tick, and it can suppress the vanilla head turn. The server publishes
 * rotation through seven synched data fields via syncRotationDisplay, and clients read them back
 * through the getters. Death removal is held back or brought forward by DeathActionRemovalRuntime,
 * and goals can be switched on or off by string id.
 */
package cn.velvatec.npc.entity;

import cn.velvatec.action.input.DeathActionCleanupDecision;
import cn.velvatec.action.input.DeathActionRemovalRuntime;
import cn.velvatec.npc.ai.goal.combat.AttackPrepareEventGoal;
import cn.velvatec.npc.ai.goal.rotation.ContinuousLookGoal;
import cn.velvatec.npc.ai.goal.target.ClearTargetGoal;
import cn.velvatec.npc.ai.goal.target.HurtByTargetGoal;
import cn.velvatec.npc.ai.goal.target.NearestAttackableTargetGoal;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter;
import cn.velvatec.npc.entity.data.NpcData;
import cn.velvatec.npc.entity.data.NpcDataAccessKt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BlankNpcEntity extends PathfinderMob {
    /**
     * Counter supplied by the caller of syncRotationDisplay. It is written after the six angle
     * values, and it starts at 0 before any sync.
     */
    private static final EntityDataAccessor<Integer> ROTATION_SYNC_VERSION =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_BODY_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_HEAD_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_BODY_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_HEAD_YAW =
            SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * A missing key means the goal is enabled. ConcurrentHashMap rejects null keys and values, so
     * a null id, or a null entry passed to setGoalsEnabled, throws NullPointerException.
     */
    private final Map<String, Boolean> goalEnabledMap = new ConcurrentHashMap<>();

    public BlankNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Replaces the vanilla look control with the no-op BlankNpcLookControl, so look requests
        // from goals do not turn the head.
        this.lookControl = new BlankNpcLookControl(this);
        setNoAi(false);
        // Persistence keeps the mob from despawning.
        setPersistenceRequired();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide) {
            // Runs one tiny collision-checked downward move on the server, so ground contact is
            // resolved as soon as the entity enters the level.
            move(MoverType.SELF, new Vec3(0.0D, -0.01D, 0.0D));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after super.tick, so the rotation logic sees, and can override, this tick's vanilla
        // movement.
        NpcRotationCenter.tick(this);
    }

    @Override
    protected void tickDeath() {
        // Vanilla tickDeath increments deathTime and removes the entity once it reaches 20.
        // Calling it only while deathTime < 19 caps the count at 19. For example, 18 becomes 19,
        // and later ticks skip the call, so the death pose freezes and removal waits.
        if (level().isClientSide) {
            if (this.deathTime < 19) super.tickDeath();
            return;
        }
        DeathActionCleanupDecision decision = DeathActionRemovalRuntime.nextDecision(this);
        // HOLD uses the same cap as the client, keeping the dead entity in the level until the
        // runtime returns another decision.
        if (decision == DeathActionCleanupDecision.HOLD) {
            if (this.deathTime < 19) super.tickDeath();
            return;
        }
        // Setting 19 before the call makes vanilla's increment reach 20, so the entity is removed
        // on this tick. Any decision other than HOLD or REMOVE_NOW counts down normally.
        if (decision == DeathActionCleanupDecision.REMOVE_NOW) this.deathTime = 19;
        super.tickDeath();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROTATION_SYNC_VERSION, 0);
        builder.define(ROTATION_SYNC_YAW, 0.0F);
        builder.define(ROTATION_SYNC_BODY_YAW, 0.0F);
        builder.define(ROTATION_SYNC_HEAD_YAW, 0.0F);
        builder.define(ROTATION_SYNC_PREVIOUS_YAW, 0.0F);
        builder.define(ROTATION_SYNC_PREVIOUS_BODY_YAW, 0.0F);
        builder.define(ROTATION_SYNC_PREVIOUS_HEAD_YAW, 0.0F);
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        // Supplies the body control whose clientTick is empty, so vanilla logic never moves body
        // yaw.
        return new BlankNpcBodyRotationControl(this);
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // When NpcRotationCenter asks to skip, animStep is returned unchanged and vanilla
        // head-turn handling does not run.
        if (NpcRotationCenter.shouldSkipVanillaHeadTurn(this)) return animStep;
        return super.tickHeadTurn(yRot, animStep);
    }

    @Override
    public void onRemovedFromLevel() {
        NpcRotationCenter.clear(this);
        super.onRemovedFromLevel();
    }

    @Override
    protected void registerGoals() {
        // Lower numbers have higher priority regardless of insertion order, so ClearTargetGoal at
        // 0 outranks both targeting goals even though it is added last.
        this.goalSelector.addGoal(2, new AttackPrepareEventGoal(this));
        this.goalSelector.addGoal(3, new ContinuousLookGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal(this));
        this.targetSelector.addGoal(0, new ClearTargetGoal(this));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D);
    }

    /**
     * Only an explicit false disables a goal. For example, after setGoalEnabled("a", false), "a"
     * returns false, while an id never set returns true.
     */
    public boolean isGoalEnabled(String goalId) {
        Boolean configured = goalEnabledMap.get(goalId);
        return configured == null || configured;
    }

    public void setGoalEnabled(String goalId, boolean enabled) {
        goalEnabledMap.put(goalId, enabled);
    }

    public void setGoalsEnabled(Map<String, Boolean> goalStates) {
        // Overwrites entries for the given ids but keeps existing entries that the argument does
        // not mention.
        goalEnabledMap.putAll(goalStates);
    }

    public NpcData getNpcData() {
        return NpcDataAccessKt.getNpcData(this);
    }

    /**
     * Has an effect only on the server, and the client call returns without writing. The version
     * is set after all six angles.
     */
    public void syncRotationDisplay(int version, float previousYaw, float yaw, float previousBodyYaw, float bodyYaw, float previousHeadYaw, float headYaw) {
        if (level().isClientSide) return;
        entityData.set(ROTATION_SYNC_PREVIOUS_YAW, previousYaw);
        entityData.set(ROTATION_SYNC_YAW, yaw);
        entityData.set(ROTATION_SYNC_PREVIOUS_BODY_YAW, previousBodyYaw);
        entityData.set(ROTATION_SYNC_BODY_YAW, bodyYaw);
        entityData.set(ROTATION_SYNC_PREVIOUS_HEAD_YAW, previousHeadYaw);
        entityData.set(ROTATION_SYNC_HEAD_YAW, headYaw);
        entityData.set(ROTATION_SYNC_VERSION, version);
    }

    public int getRotationSyncVersion() {
        return entityData.get(ROTATION_SYNC_VERSION);
    }

    public float getRotationSyncYaw() {
        return entityData.get(ROTATION_SYNC_YAW);
    }

    public float getRotationSyncBodyYaw() {
        return entityData.get(ROTATION_SYNC_BODY_YAW);
    }

    public float getRotationSyncHeadYaw() {
        return entityData.get(ROTATION_SYNC_HEAD_YAW);
    }

    public float getRotationSyncPreviousYaw() {
        return entityData.get(ROTATION_SYNC_PREVIOUS_YAW);
    }

    public float getRotationSyncPreviousBodyYaw() {
        return entityData.get(ROTATION_SYNC_PREVIOUS_BODY_YAW);
    }

    public float getRotationSyncPreviousHeadYaw() {
        return entityData.get(ROTATION_SYNC_PREVIOUS_HEAD_YAW);
    }

    /**
     * Ignores every setLookAt overload, does nothing on tick and always reports that it is not
     * looking at a target, so vanilla look requests never rotate the head.
     */
    private static final class BlankNpcLookControl extends LookControl {
        private BlankNpcLookControl(Mob mob) {
            super(mob);
        }

        @Override
        public void setLookAt(Vec3 target) {
        }

        @Override
        public void setLookAt(Entity target) {
        }

        @Override
        public void setLookAt(Entity target, float yawSpeed, float pitchSpeed) {
        }

        @Override
        public void setLookAt(double x, double y, double z) {
        }

        @Override
        public void setLookAt(double x, double y, double z, float yawSpeed, float pitchSpeed) {
        }

        @Override
        public void tick() {
        }

        @Override
        public boolean isLookingAtTarget() {
            return false;
        }
    }

    /**
     * Its empty clientTick stops the vanilla logic from pulling body yaw toward head yaw.
     */
    private static final class BlankNpcBodyRotationControl extends BodyRotationControl {
        private BlankNpcBodyRotationControl(Mob mob) {
            super(mob);
        }

        @Override
        public void clientTick() {
        }
    }
}
