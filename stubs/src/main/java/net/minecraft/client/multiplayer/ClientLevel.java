// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the level it shows.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /**
     * The server level whose entities this level shows besides its own: the stand-in host runs the server and the
     * client in one process and sends no entity copies, so lookups by id or UUID and area queries also answer with
     * the server's entities (an entity of this level wins over the server's one with the same id).
     */
    private Level mirror;

    public void setMirror(Level level) { mirror = level; }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null || mirror == null ? own : mirror.getEntity(id);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity own = super.getEntity(uuid);
        return own != null || mirror == null ? own : mirror.getEntity(uuid);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = super.getEntities(except, box, filter);
        if (mirror != null) for (Entity e : mirror.getEntities(except, box, filter)) if (!entities.containsKey(e.getId())) out.add(e);
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = super.getEntitiesOfClass(type, box, filter);
        if (mirror != null) for (T e : mirror.getEntitiesOfClass(type, box, filter)) if (!entities.containsKey(e.getId())) out.add(e);
        return out;
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    public int getEntityCount() { return entities.size(); }

    /** One client tick: the clock advances and each entity here ticks. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }
}
