// Stand-in for Minecraft's net.minecraft.world.level.Level: a world holding entities (by id, in the order they were
// added), a clock and a random source; it has no blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, BlockState> blocks = new LinkedHashMap<>();
    protected long dayTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    /**
     * Always null here, even on the server side; Minecraft's server levels return their server.
     */
    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public DamageSources damageSources() { return damageSources; }

    /**
     * Every position and chunk counts as loaded here, unlike Minecraft, which checks the loaded
     * chunks.
     */
    public boolean isLoaded(BlockPos pos) { return true; }

    public abstract List<? extends Player> players();

    /** The blocks placed in this level, by packed position; everywhere else is air. */
    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState()); }

    /**
     * Flags are ignored and no neighbours are told here; it also returns true where Minecraft
     * returns false, outside the build height or when the state is unchanged.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** The lowest block y a level holds (the overworld's -64). */
    public int getMinBuildHeight() { return -64; }

    /** One above the highest block y a level holds (the overworld's 320). */
    public int getMaxBuildHeight() { return 320; }

    public ChunkSource getChunkSource() { return chunkSource; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The collision shapes (in world coordinates) of the placed blocks that touch the box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos pos = BlockPos.of(e.getKey());
            if (!box.intersects(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1)) continue;
            VoxelShape shape = e.getValue().getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB b : shape.toAabbs()) {
                if (b.intersects(box)) {
                    out.add(shape);
                    break;
                }
            }
        }
        return out;
    }

    /** The boxes of the entities the given one can't pass through (none in the stand-in: entities don't block). */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    /** Whether no placed block is in the way of the entity's box (entities don't block each other). */
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * The world border is not checked here; Minecraft also fails the test where the box crosses
     * the border.
     */
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    /** A ray against the placed blocks: the nearest block face it enters, or a miss at its end point. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        BlockHitResult best = null;
        double bestSq = Double.MAX_VALUE;
        AABB span = new AABB(from, to);
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos pos = BlockPos.of(e.getKey());
            if (!span.intersects(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1)
                    && !span.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) continue;
            // The context's block and fluid modes are ignored: rays always meet collision shapes
            // and never fluids, whereas Minecraft picks shapes and fluids by those modes.
            for (AABB b : e.getValue().getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
                java.util.Optional<Vec3> hit = b.clip(from, to);
                if (hit.isPresent() && from.distanceToSqr(hit.get()) < bestSq) {
                    Vec3 p = hit.get();
                    bestSq = from.distanceToSqr(p);
                    best = new BlockHitResult(p, face(b, p), pos, b.contains(from));
                }
            }
        }
        if (best != null) return best;
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    /** The face of the box that the point lies on. */
    private static Direction face(AABB b, Vec3 p) {
        double[] dist = {Math.abs(p.x - b.minX), Math.abs(p.x - b.maxX), Math.abs(p.y - b.minY), Math.abs(p.y - b.maxY), Math.abs(p.z - b.minZ), Math.abs(p.z - b.maxZ)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return faces[best];
    }

    /** Adds an entity to this level; false if it is already here or removed. */
    public boolean addFreshEntity(Entity entity) {
        // Duplicates are caught by numeric id here; Minecraft's server checks the UUID.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes a (removed or leaving) entity out of this level. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId(), entity)) {
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            // Skipping the entity itself differs from Minecraft, whose lookup from the entity's
            // position can return that same player.
            if (p == entity || p.isSpectator()) continue;
            double d = p.distanceToSqr(entity);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }

    /** Plays a sound on this (client) side only; no sound is played here. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
