// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, attributes (their base
// values saved with it), equipment, head and body rotation; it walks by its move inputs and dies (and is removed after
// 20 ticks) at zero health.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributeSupplier;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private float speed;
    private double floorY = Double.NaN;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeSupplier = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE).add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.JUMP_STRENGTH);
    }

    // --- attributes and health

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        if (!attributeSupplier.hasAttribute(attribute)) return null;
        return attributes.computeIfAbsent(attribute, attributeSupplier::createInstance);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return instance.getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return instance.getBaseValue();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    /** A living entity is under the crosshair (and hit by a click) while it is not removed. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    public int getArmorValue() {
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        return armor == null ? 0 : Mth.floor(armor.getValue());
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public boolean isBaby() { return false; }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** Leaves the ground with the jump strength attribute's upward speed (a sprint jump also pushes forward). */
    public void jumpFromGround() {
        AttributeInstance strength = getAttribute(Attributes.JUMP_STRENGTH);
        double up = strength == null ? 0.42 : strength.getValue();
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(up, m.y), m.z);
        if (isSprinting()) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        setOnGround(false);
        hasImpulse = true;
    }

    public void setXxa(float v) { xxa = v; }

    public void setYya(float v) { yya = v; }

    public void setZza(float v) { zza = v; }

    // --- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || level().isClientSide || isRemoved() || isDeadOrDying()) return false;
        // Every hit in the first half of the 20-tick cooldown is refused here, whereas Minecraft
        // still applies the part of a stronger hit that exceeds the last damage taken.
        if (invulnerableTime > 10) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        float original = amount;
        amount = incoming.getAmount();
        invulnerableTime = 20;
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        // Health drops by the event's amount with no armor, enchantment or absorption reduction,
        // unlike Minecraft, which reduces the damage before taking it from health.
        setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, original, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Death here only sets the flag and the dying pose, whereas Minecraft's die also awards
        // kill credit and drops the entity's loot.
        dead = true;
        setPose(Pose.DYING);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    /** The tick count at which the last attacker was set. */
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public LivingEntity getKillCredit() { return lastHurtByMob; }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent knock = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (knock.isCanceled()) return;
        strength = knock.getStrength();
        x = knock.getRatioX();
        z = knock.getRatioZ();
        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (resistance == null ? 0.0 : resistance.getValue());
        if (strength <= 0.0) return;
        Vec3 m = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(m.x / 2.0 - push.x, onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y, m.z / 2.0 - push.z);
    }

    /**
     * Line of sight here only checks that both entities share a level, whereas Minecraft casts a
     * ray and fails when blocks are in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    public boolean canAttack(LivingEntity target) { return target.isAlive() && target.isAttackable(); }

    // --- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = equipment.put(slot, stack);
        if (old == null) old = ItemStack.EMPTY;
        // The equipment change event is posted at once on each set with a different stack, whereas
        // Minecraft posts it from its per-tick equipment comparison.
        if (old != stack) NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, old, stack));
    }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    /**
     * Item use, elytra flight, climbing and blocking are always off in this stub, whereas
     * Minecraft derives them from the held item, equipment and the block the entity is in.
     */
    public boolean isUsingItem() { return false; }

    public ItemStack getUseItem() { return ItemStack.EMPTY; }

    public boolean isFallFlying() { return false; }

    public boolean onClimbable() { return false; }

    public boolean isBlocking() { return false; }

    // --- rotation

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    public float getPreciseBodyRotation(float partialTick) { return Mth.lerp(partialTick, yBodyRotO, yBodyRot); }

    /** How far (degrees) the head may turn from the body. */
    protected float getMaxHeadRotationRelativeToBody() { return 50.0F; }

    /** Turns the body toward the given yaw, keeping the head within 50 degrees of it. */
    protected float tickHeadTurn(float yRot, float animStep) {
        yBodyRot += Mth.wrapDegrees(yRot - yBodyRot) * 0.3F;
        float diff = Mth.wrapDegrees(getYRot() - yBodyRot);
        float max = getMaxHeadRotationRelativeToBody();
        if (Math.abs(diff) > max) yBodyRot += diff - Math.signum(diff) * max;
        return animStep;
    }

    // --- ticking

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && !isDeadOrDying()) aiStep();
        tickHeadTurn(getYRot(), 0.0F);
        swinging = false;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        // A jumping entity leaves the ground on its next step while it stands on it.
        if (jumping && onGround()) jumpFromGround();
        if (!isNoGravity() || jumping) {
            xxa *= 0.98F;
            zza *= 0.98F;
        }
        travel(new Vec3(xxa, yya, zza));
    }

    /**
     * Walks by the input at the entity's speed. The stand-in level has no blocks: the ground is a floor at the height
     * where the entity last stood, which it falls back to (by the gravity attribute) after a jump.
     */
    public void travel(Vec3 input) {
        if (onGround() && getDeltaMovement().y <= 0.0 || Double.isNaN(floorY)) floorY = getY();
        moveRelative(speed > 0.0F ? speed : (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.1F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        double y = m.y;
        if (getY() <= floorY) {
            if (getY() < floorY) setPos(getX(), floorY, getZ());
            setOnGround(true);
            y = Math.max(0.0, y);
        } else {
            setOnGround(false);
            if (!isNoGravity()) {
                AttributeInstance gravity = getAttribute(Attributes.GRAVITY);
                y -= gravity == null ? 0.08 : gravity.getValue();
            }
        }
        setDeltaMovement(m.x * 0.546, y * 0.98, m.z * 0.546);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", instance.getAttribute().value().getDescriptionId());
            entry.putDouble("base", instance.getBaseValue());
            list.add(entry);
        }
        tag.put("attributes", list);
        tag.putFloat("Health", health);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The base values come first, so a saved health above the default max health is not clamped.
        ListTag list = tag.getList("attributes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            for (Holder<Attribute> attribute : attributeSupplier.values().keySet())
                if (attribute.value().getDescriptionId().equals(entry.getString("id"))) getAttribute(attribute).setBaseValue(entry.getDouble("base"));
        }
        if (tag.contains("Health", 99)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
