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

    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public DamageSources damageSources() { return damageSources; }

    public boolean isLoaded(BlockPos pos) { return true; }

    public abstract List<? extends Player> players();

    /** The stand-in level has no blocks: air everywhere. */
    @Override
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** The lowest block y a level holds (the overworld's -64). */
    public int getMinBuildHeight() { return -64; }

    /** One above the highest block y a level holds (the overworld's 320). */
    public int getMaxBuildHeight() { return 320; }

    public ChunkSource getChunkSource() { return chunkSource; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) { return List.of(); }

    /** The boxes of the entities the given one can't pass through (none in the stand-in: entities don't block). */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    /** The stand-in level has no blocks, so nothing is in the way. */
    public boolean noCollision(Entity entity) { return true; }

    public boolean noCollision(Entity entity, AABB box) { return true; }

    /** A ray against blocks: the stand-in level has none, so it misses at its end point. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 d = context.getFrom().subtract(context.getTo());
        return BlockHitResult.miss(context.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(context.getTo()));
    }

    /** Adds an entity to this level; false if it is already here or removed. */
    public boolean addFreshEntity(Entity entity) {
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
}
