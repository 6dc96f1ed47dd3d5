// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in a level with an id, a UUID, a position,
// motion, rotation, a bounding box and synced data. It moves plainly (no terrain to collide with) and is kept by its
// level until removed.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Keeps identity, position, motion, rotation, flags, riding links and saved data in plain fields,
 * with synched data built once in the constructor from defineSynchedData. setPos and moveTo
 * rebuild the bounding box; move clips the box against block shapes axis by axis through
 * collideBoundingBox and clip; save and load use the same tag keys.
 */
public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    public float fallDistance;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public int invulnerableTime;
    public boolean hurtMarked;
    public boolean hasImpulse;
    private boolean glowingTag;
    private boolean onGround;
    private AABB bb;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private Component customName;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private Pose pose = Pose.STANDING;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public SynchedEntityData getEntityData() { return entityData; }

    public RandomSource getRandom() { return random; }

    // --- position and movement

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public double getZ(double scale) { return position.z + getBbWidth() * scale; }

    public BlockPos blockPosition() { return blockPosition; }

    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** The position the entity had at the start of this tick (xo, yo, zo). */
    public Vec3 getLastPosO() { return new Vec3(xo, yo, zo); }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }

    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }

    /** Moves by the given offset, as far as the level's placed blocks let the box go (landing on one puts it on the ground). */
    public void move(MoverType type, Vec3 movement) {
        // The MoverType is not read, and no stuck-speed or block-speed scaling applies, unlike
        // Minecraft.
        if (noPhysics) {
            setPos(position.add(movement));
            return;
        }
        List<VoxelShape> blocks = new ArrayList<>();
        if (level != null) level.getBlockCollisions(this, bb.expandTowards(movement)).forEach(blocks::add);
        Vec3 allowed = collideBoundingBox(this, movement, bb, level, blocks);
        horizontalCollision = allowed.x != movement.x || allowed.z != movement.z;
        verticalCollision = allowed.y != movement.y;
        // move never clears onGround, even when moving up or over nothing; Minecraft sets it from
        // each move's downward collision.
        if (verticalCollision && movement.y < 0) onGround = true;
        setPos(position.add(allowed));
        if (allowed.y < 0) fallDistance -= (float) allowed.y;
        if (onGround) fallDistance = 0.0F;
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, position.x);
        double y = Mth.lerp(partialTick, yo, position.y) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, position.z);
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y), Mth.lerp(partialTick, zo, position.z));
    }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    /**
     * The pose is ignored; Minecraft takes the eye height from that pose's dimensions.
     */
    public float getEyeHeight(Pose pose) { return getEyeHeight(); }

    // --- rotation

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    /** Look input (mouse deltas) turns the entity: 0.15 degrees a unit, pitch kept within ±90. */
    public void turn(double yRot, double xRot) {
        // Unlike Minecraft, yRotO and xRotO are not shifted by the same turn, and no vehicle is
        // told of it.
        setYRot(getYRot() + (float) yRot * 0.15F);
        setXRot(getXRot() + (float) xRot * 0.15F);
    }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    public float getVisualRotationYInDegrees() { return getYRot(); }

    public float getPreciseBodyRotation(float partialTick) { return Mth.lerp(partialTick, yRotO, yRot); }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? getYRot() : Mth.rotLerp(partialTick, yRotO, getYRot()); }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot()); }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    /** The part of the movement the box can make past the given shapes (the stand-in level adds no blocks). */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> collisions) {
        // entity and level are not read, so only the given shapes block the box, while Minecraft
        // also adds the level's block shapes and world border here; the order is always y, x, z,
        // where Minecraft moves z before x when |z| exceeds |x|.
        double x = movement.x, y = movement.y, z = movement.z;
        AABB b = box;
        for (VoxelShape shape : collisions) for (AABB s : shape.toAabbs()) y = clip(s, b, y, 1);
        b = b.move(0, y, 0);
        for (VoxelShape shape : collisions) for (AABB s : shape.toAabbs()) x = clip(s, b, x, 0);
        b = b.move(x, 0, 0);
        for (VoxelShape shape : collisions) for (AABB s : shape.toAabbs()) z = clip(s, b, z, 2);
        return new Vec3(x, y, z);
    }

    /** How far box may move along one axis (0 x, 1 y, 2 z) before it touches the solid box s. */
    private static double clip(AABB s, AABB box, double d, int axis) {
        boolean overlapX = s.maxX > box.minX && s.minX < box.maxX, overlapY = s.maxY > box.minY && s.minY < box.maxY, overlapZ = s.maxZ > box.minZ && s.minZ < box.maxZ;
        if (axis == 0 && overlapY && overlapZ) return d > 0 && s.minX >= box.maxX ? Math.min(d, s.minX - box.maxX) : d < 0 && s.maxX <= box.minX ? Math.max(d, s.maxX - box.minX) : d;
        if (axis == 1 && overlapX && overlapZ) return d > 0 && s.minY >= box.maxY ? Math.min(d, s.minY - box.maxY) : d < 0 && s.maxY <= box.minY ? Math.max(d, s.maxY - box.minY) : d;
        if (axis == 2 && overlapX && overlapY) return d > 0 && s.minZ >= box.maxZ ? Math.min(d, s.minZ - box.maxZ) : d < 0 && s.maxZ <= box.minZ ? Math.max(d, s.maxZ - box.minZ) : d;
        return d;
    }

    public Vec2 getRotationVector() { return new Vec2(getXRot(), getYRot()); }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public Vec3 getForward() { return Vec3.directionFromRotation(getRotationVector()); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float yc = Mth.cos(yaw), ys = Mth.sin(yaw), pc = Mth.cos(pitch), ps = Mth.sin(pitch);
        return new Vec3(ys * pc, -ps, yc * pc);
    }

    // --- bounding box and size

    public final AABB getBoundingBox() { return bb; }

    public final void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public final float getBbWidth() { return dimensions.width(); }

    public final float getBbHeight() { return dimensions.height(); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = NeoForge.EVENT_BUS.post(new EntityEvent.Size(this, pose, dimensions, getDimensions(pose))).getNewSize();
        setBoundingBox(makeBoundingBox());
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // --- life cycle

    /** One game tick: the stand-in's base tick only keeps the fall distance. */
    public void tick() { baseTick(); }

    public void baseTick() {
        if (onGround) fallDistance = 0.0F;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public boolean isAlive() { return !isRemoved(); }

    public final boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            // Vehicle and passenger links stay in place, where Minecraft ejects the passengers on
            // removal and, for destroying reasons, leaves the vehicle.
            if (level != null) level.removeEntity(this);
        }
    }

    public void onAddedToLevel() {}

    public void onRemovedFromLevel() {}

    public boolean hurt(DamageSource source, float amount) { return false; }

    /** Sounds are only heard; the stand-in plays none. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}

    /** What the entity looks at within distance: a block along its view (the stand-in level has none, so a miss). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public DamageSources damageSources() { return level.damageSources(); }

    /** Adds the input (strafe, up, forward), turned by the yaw and scaled by speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float s = Mth.sin(getYRot() * Mth.DEG_TO_RAD), c = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        setDeltaMovement(deltaMovement.add(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    /**
     * Fixed false; Minecraft reads a settable, saved invulnerable flag.
     */
    public boolean isInvulnerable() { return false; }

    public boolean isAttackable() { return true; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    // --- flags

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }

    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean v) { sprinting = v; }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean v) { swimming = v; }

    /**
     * Reads the swimming flag, where Minecraft checks for the SWIMMING pose.
     */
    public boolean isVisuallySwimming() { return swimming; }

    /**
     * This, the other fluid tests and isOnFire are fixed false here, where Minecraft tracks them
     * from the level.
     */
    public boolean isInWater() { return false; }

    public boolean isInLava() { return false; }

    public boolean isUnderWater() { return false; }

    public boolean isInWaterOrBubble() { return false; }

    public boolean isOnFire() { return false; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean v) { invisible = v; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean v) { noGravity = v; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean v) { silent = v; }

    public boolean isSpectator() { return false; }

    public boolean hasGlowingTag() { return glowingTag; }

    public void setGlowingTag(boolean v) { glowingTag = v; }

    public boolean isCurrentlyGlowing() { return glowingTag; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // --- riding

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public LivingEntity getControllingPassenger() { return null; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean startRiding(Entity vehicle) {
        // Refuses while already riding, where Minecraft dismounts first, and skips Minecraft's
        // check that the vehicle is not itself riding this entity.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // --- names, tags and data

    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public String getScoreboardName() { return getStringUUID(); }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) {}

    /** Writes the entity's state (position, motion, rotation, ids, tags, data attachments and its own data) to the tag. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        // Stored as plain text and read back as a literal, so styling is lost; Minecraft stores
        // the component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(RegistryAccess.EMPTY);
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        addAdditionalSaveData(tag);
        return tag;
    }

    /** False (nothing written) for a removed entity, a passenger, or one whose type is not registered. */
    public boolean save(CompoundTag tag) {
        // Any removal blocks saving here, while Minecraft still saves an entity removed with a
        // reason whose shouldSave is true, such as UNLOADED_TO_CHUNK.
        if (isRemoved() || isPassenger() || getEncodeId() == null) return false;
        tag.putString("id", getEncodeId());
        saveWithoutId(tag);
        return true;
    }

    /** The registry name of the entity's type, which its saved tag is made from again; null when not registered. */
    private String getEncodeId() {
        net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    /** Like save, also for an entity that rides another. */
    public boolean saveAsPassenger(CompoundTag tag) {
        if (isRemoved() || getEncodeId() == null) return false;
        tag.putString("id", getEncodeId());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag motion = tag.getList("Motion", 6);
        // Motion is kept as saved; Minecraft zeroes any component whose size exceeds 10.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", 8)) customName = Component.literal(tag.getString("CustomName"));
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains(ATTACHMENTS_NBT_KEY, 10)) deserializeAttachments(RegistryAccess.EMPTY, tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return String.format("%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
