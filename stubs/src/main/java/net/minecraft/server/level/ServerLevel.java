// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's level; each tick advances its clock
// and ticks every entity in it. Its entities other than players are saved to entities.dat (gzipped NBT) in the level's
// folder and added again from there.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    private final DimensionDataStorage dataStorage;
    private final Path entitiesFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        java.nio.file.Path root = server.getWorldPath(LevelResource.ROOT);
        // Minecraft keeps the nether and end in DIM-1 and DIM1; this stub puts every dimension but
        // the overworld under dimensions/<namespace>/<path>.
        if (dimension != Level.OVERWORLD) root = root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(root.resolve("data"), server.registryAccess());
        this.entitiesFile = root.resolve("entities.dat");
    }

    /** Writes each entity that saves (not the players) to entities.dat. */
    public void saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : entities.values()) {
            CompoundTag tag = new CompoundTag();
            if (!(e instanceof Player) && e.save(tag)) list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        try {
            Files.createDirectories(entitiesFile.getParent());
            NbtIo.writeCompressed(root, entitiesFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the entities saved in entities.dat, each made from its "id" through the entity type registry and loaded. */
    public void loadEntities() {
        if (!Files.exists(entitiesFile)) return;
        ListTag list;
        try {
            list = NbtIo.readCompressed(entitiesFile, NbtAccounter.unlimitedHeap()).getList("Entities", 10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
            Entity entity = type == null ? null : type.create(this);
            if (entity == null) continue;
            entity.load(tag);
            addFreshEntity(entity);
        }
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return this; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** One game tick: the clock advances, then each entity still here ticks (its old position kept first). */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || e.level() != this || e.isPassenger()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }

    public void setDayTime(long time) { dayTime = time; }

    /** Particles are only seen: returns the number of players near enough (32 blocks) to be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing in this stub; Minecraft sends the particles to the players within 32
        // blocks that it counts here.
        int seen = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) seen++;
        return seen;
    }
}
