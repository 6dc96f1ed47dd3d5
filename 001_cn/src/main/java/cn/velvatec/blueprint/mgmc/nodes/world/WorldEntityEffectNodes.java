/*
 * Registers seven blueprint node types. One finds entities around a center entity; the others
 * freeze entities, add or remove outline effects, spawn particles or play a sound. register is
 * guarded by an atomic flag, so the nodes are added only once however often it is called. The area
 * query is a value node whose outputs are recomputed by query on every read. The four freeze and
 * outline nodes merge targets through targetsInput and hand them to a service, while the particle
 * and sound nodes act on one entity or position. Each exec node then stores a count or boolean and
 * fires its exec output, and the shared handler base classes serve that value back through
 * getValue.
 */
package cn.velvatec.blueprint.mgmc.nodes.world;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.wukong.EntityFreezeService;
import cn.velvatec.blueprint.mgmc.wukong.EntityOutlineEffectService;
import cn.tallenia.spark_core.sound.payload.ImmediateSoundPayload;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorldEntityEffectNodes {
    /**
     * Set by the first register call; compareAndSet makes any later or concurrent call return at
     * once, so no node id is registered twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CATEGORY_QUERY = "node_category.world.entity";
    private static final String CATEGORY_EFFECT = "node_category.world.effect";

    /**
     * Port ids, each used both to declare a port and to read it back through MgmcNodeSupport or
     * NodeLogicRegistry, so any change has to hold on both sides.
     */
    private static final String CENTER_ENTITY = "center_entity";
    private static final String RADIUS = "radius";
    private static final String FOV_DEGREES = "fov_degrees";
    private static final String MAX_TARGETS = "max_targets";
    private static final String INCLUDE_OWNER = "include_owner";
    private static final String LIVING_ONLY = "living_only";
    private static final String RELATION_FILTER = "relation_filter";

    private static final String TARGETS = "targets";
    private static final String ENTITY_IDS = "entity_ids";
    private static final String COUNT = "count";

    private static final String OWNER = "owner";
    private static final String DURATION_TICKS = "duration_ticks";
    private static final String LOCK_POSITION = "lock_position";
    private static final String DISABLE_AI = "disable_ai";
    private static final String DISABLE_GRAVITY = "disable_gravity";

    private static final String COLOR = "color";
    private static final String EFFECT_TYPE = "effect_type";
    private static final String FORCE_CLEAR = "force_clear";

    private static final String PARTICLE_ID = "particle_id";
    private static final String SPREAD = "spread";
    private static final String SPEED = "speed";

    private static final String SOUND_ID = "sound_id";
    private static final String SOURCE = "source";
    private static final String VOLUME = "volume";
    private static final String PITCH = "pitch";
    private static final String XYZ = "xyz";

    private WorldEntityEffectNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerQueryLivingEntitiesInArea();
        registerApplyEntityFreeze();
        registerClearEntityFreeze();
        registerAddEntityOutlineEffect();
        registerRemoveEntityOutlineEffect();
        registerSpawnEntityParticles();
        registerPlaySoundAtEntity();
    }

    private static void registerQueryLivingEntitiesInArea() {
        // Value-only node with no exec pins. Its defaults are radius 4, a full 360 degree view, at
        // most 16 targets, the center excluded, living entities only and relation filter any.
        NodeHelper.setup("dbe_npc", "query_living_entities_in_area", "node.world.query_living_entities_in_area.name")
                .category(CATEGORY_QUERY)
                .color(DbeNodeColors.WORLD_ENTITY)
                .input(CENTER_ENTITY, "node.world.port.center_entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(RADIUS, "node.world.port.radius", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 4.0D)
                .input(FOV_DEGREES, "node.world.port.fov_degrees", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 360.0D)
                .input(MAX_TARGETS, "node.world.port.max_targets", NodeDefinition.PortType.INT, 0xFF33AA33, 16)
                .input(INCLUDE_OWNER, "node.world.port.include_owner", NodeDefinition.PortType.BOOLEAN, 0xFF920101, false)
                .input(LIVING_ONLY, "node.world.port.living_only", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(RELATION_FILTER, "node.world.port.relation_filter", NodeDefinition.PortType.STRING, 0xFFFFCC00, "any")
                .output(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .output(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .registerValue((node, portId, ctx) -> {
                    // Each port read runs a fresh query, so targets, entity_ids and count are each
                    // produced by their own world scan.
                    QueryResult result = query(node, ctx);
                    return switch (portId) {
                        case TARGETS -> result.targets();
                        case ENTITY_IDS -> result.entityIds();
                        case COUNT -> result.targets().size();
                        // An unknown port id yields null rather than an error.
                        default -> null;
                    };
                });
    }

    private static void registerApplyEntityFreeze() {
        // Exec node whose targets are merged from the entity, targets and entity_ids inputs. By
        // default the freeze lasts 40 ticks and locks position, AI and gravity.
        NodeHelper.setup("dbe_npc", "apply_entity_freeze", "node.world.apply_entity_freeze.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(DURATION_TICKS, "node.world.port.duration_ticks", NodeDefinition.PortType.INT, 0xFF33AA33, 40)
                .input(LOCK_POSITION, "node.world.port.lock_position", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(DISABLE_AI, "node.world.port.disable_ai", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(DISABLE_GRAVITY, "node.world.port.disable_gravity", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The owner falls back to the trigger entity when the owner port supplies
                        // none, and it is passed to the service together with the merged targets.
                        Entity owner = MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity);
                        int count = EntityFreezeService.apply(
                                targetsInput(node, ctx),
                                owner,
                                MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_POSITION),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLE_AI),
                                MgmcNodeSupport.booleanInput(node, ctx, DISABLE_GRAVITY));
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerClearEntityFreeze() {
        // Takes the same three target inputs and owner as the apply node, but no duration or lock
        // flags.
        NodeHelper.setup("dbe_npc", "clear_entity_freeze", "node.world.clear_entity_freeze.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        List<Entity> targets = targetsInput(node, ctx);
                        // Without explicit targets, clear everything frozen by the owner
                        int count = targets.isEmpty()
                                ? EntityFreezeService.clearByOwner(MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity))
                                : EntityFreezeService.clear(targets);
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerAddEntityOutlineEffect() {
        // Defaults to colour #FFD65A, 40 ticks and effect type glowing. The colour text is turned
        // into an int by parseColor before it reaches the service.
        NodeHelper.setup("dbe_npc", "add_entity_outline_effect", "node.world.add_entity_outline_effect.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(COLOR, "node.world.port.color", NodeDefinition.PortType.STRING, 0xFFFFCC00, "#FFD65A")
                .input(DURATION_TICKS, "node.world.port.duration_ticks", NodeDefinition.PortType.INT, 0xFF33AA33, 40)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(EFFECT_TYPE, "node.world.port.effect_type", NodeDefinition.PortType.STRING, 0xFFFFCC00, "glowing")
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The effect type string is forwarded unchanged, so what it selects is
                        // decided inside EntityOutlineEffectService.
                        int count = EntityOutlineEffectService.add(
                                targetsInput(node, ctx),
                                MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity),
                                parseColor(MgmcNodeSupport.stringInput(node, ctx, COLOR)),
                                MgmcNodeSupport.intInput(node, ctx, DURATION_TICKS),
                                MgmcNodeSupport.stringInput(node, ctx, EFFECT_TYPE));
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerRemoveEntityOutlineEffect() {
        // force_clear defaults to false and is forwarded on both removal paths below.
        NodeHelper.setup("dbe_npc", "remove_entity_outline_effect", "node.world.remove_entity_outline_effect.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TARGETS, "node.npc.port.targets", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(ENTITY_IDS, "node.npc.port.entity_ids", NodeDefinition.PortType.LIST, 0xFF00FFFF)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(FORCE_CLEAR, "node.world.port.force_clear", NodeDefinition.PortType.BOOLEAN, 0xFF920101, false)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .execOut()
                .register(new CountNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        List<Entity> targets = targetsInput(node, ctx);
                        boolean forceClear = MgmcNodeSupport.booleanInput(node, ctx, FORCE_CLEAR);
                        // As when clearing a freeze, an empty merged target list switches to
                        // removing everything tied to the owner, which falls back to the trigger
                        // entity.
                        int count = targets.isEmpty()
                                ? EntityOutlineEffectService.clearByOwner(MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity), forceClear)
                                : EntityOutlineEffectService.remove(targets, forceClear);
                        finish(node, ctx, count);
                    }
                });
    }

    private static void registerSpawnEntityParticles() {
        // Built on ResultNodeHandler, so it has a result output but no count output; here count is
        // an input. Defaults are minecraft:cloud, 12 particles, spread 0.25 and speed 0.05.
        NodeHelper.setup("dbe_npc", "spawn_entity_particles", "node.world.spawn_entity_particles.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(XYZ, "node.world.port.xyz", NodeDefinition.PortType.XYZ, 0xFF55FFCC)
                .input(PARTICLE_ID, "node.world.port.particle_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "minecraft:cloud")
                .input(COUNT, "node.world.port.count", NodeDefinition.PortType.INT, 0xFF33AA33, 12)
                .input(SPREAD, "node.world.port.spread", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.25D)
                .input(SPEED, "node.world.port.speed", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.05D)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // spawnParticles returns false whenever a level, position or particle
                        // lookup fails, and that value becomes the result port.
                        boolean result = spawnParticles(node, ctx);
                        finish(node, ctx, result);
                    }
                });
    }

    private static void registerPlaySoundAtEntity() {
        // Defaults to minecraft:block.anvil.place on the players source at volume 1 and pitch 1.
        NodeHelper.setup("dbe_npc", "play_sound_at_entity", "node.world.play_sound_at_entity.name")
                .category(CATEGORY_EFFECT)
                .color(DbeNodeColors.WORLD_EFFECT)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(SOUND_ID, "node.world.port.sound_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "minecraft:block.anvil.place")
                .input(SOURCE, "node.world.port.source", NodeDefinition.PortType.STRING, 0xFFFFCC00, "players")
                .input(VOLUME, "node.world.port.volume", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 1.0D)
                .input(PITCH, "node.world.port.pitch", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 1.0D)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        boolean result = playSound(node, ctx);
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * Filters candidates in a fixed order (self, living, true distance, field of view, relation)
     * and stops once maxTargets are kept. A missing center, even after the trigger fallback, gives
     * EMPTY. Negative radius or max inputs are clamped to 0 and also give EMPTY.
     */
    private static QueryResult query(JsonObject node, NodeContext ctx) {
        Entity center = MgmcNodeSupport.entityInput(node, ctx, CENTER_ENTITY, ctx.triggerEntity);
        if (center == null) return QueryResult.EMPTY;
        double radius = Math.max(0.0D, MgmcNodeSupport.doubleInput(node, ctx, RADIUS));
        int maxTargets = Math.max(0, MgmcNodeSupport.intInput(node, ctx, MAX_TARGETS));
        if (radius <= 0.0D || maxTargets <= 0) return QueryResult.EMPTY;

        boolean includeOwner = MgmcNodeSupport.booleanInput(node, ctx, INCLUDE_OWNER);
        boolean livingOnly = MgmcNodeSupport.booleanInput(node, ctx, LIVING_ONLY);
        double fovDegrees = MgmcNodeSupport.doubleInput(node, ctx, FOV_DEGREES);
        String relationFilter = MgmcNodeSupport.stringInput(node, ctx, RELATION_FILTER);

        // Inflating the center's box by radius on every side over-covers the area, and the
        // distanceTo check below trims its corners to a sphere. Example: with radius 4, an entity
        // 4.3 along both x and z still lies inside the box but is about 6.1 away, so it is
        // dropped.
        AABB box = center.getBoundingBox().inflate(radius);
        List<Entity> found = new ArrayList<>();
        // The predicate drops null and removed entities, so the filters below only see live
        // candidates.
        for (Entity candidate : center.level().getEntitiesOfClass(Entity.class, box, entity ->
                entity != null
                        && !entity.isRemoved())) {
            // Identity is compared by entity id, and include_owner only controls whether the
            // center itself may appear in the results.
            if (!includeOwner && candidate.getId() == center.getId()) continue;
            if (livingOnly && !(candidate instanceof LivingEntity)) continue;
            if (candidate.distanceTo(center) > radius) continue;
            if (!inFov(center, candidate, fovDegrees)) continue;
            if (!relationAllowed(center, candidate, relationFilter)) continue;
            found.add(candidate);
            // Results keep the order getEntitiesOfClass returns and are not sorted by distance
            // here, so the cap keeps whichever candidates pass first in that order.
            if (found.size() >= maxTargets) break;
        }
        return QueryResult.from(found);
    }

    private static List<Entity> targetsInput(JsonObject node, NodeContext ctx) {
        // Ids can only be resolved in the trigger entity's level. With no trigger entity, numbers
        // and strings are skipped, while entity objects are still added.
        Entity base = ctx.triggerEntity;
        Level level = base == null ? null : base.level();
        // The LinkedHashSet removes duplicates across all three inputs and keeps first-seen order:
        // targets first, then entity_ids, then the single entity.
        Set<Entity> result = new LinkedHashSet<>();
        appendEntities(result, level, NodeLogicRegistry.evaluateInput(node, TARGETS, ctx));
        appendEntities(result, level, NodeLogicRegistry.evaluateInput(node, ENTITY_IDS, ctx));
        Entity single = MgmcNodeSupport.entityInput(node, ctx, "entity", null);
        if (single != null) result.add(single);
        return new ArrayList<>(result);
    }

    /**
     * Flattens any nesting. An Entity is added directly, any Iterable is walked recursively, and
     * every other value is tried as an entity id. Example: a list holding a zombie, the text "42"
     * and a nested list [7] adds the zombie and the entities with ids 42 and 7, if the level holds
     * them.
     */
    private static void appendEntities(Set<Entity> target, Level level, Object raw) {
        if (raw == null) return;
        if (raw instanceof Entity entity) {
            target.add(entity);
            return;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) appendEntities(target, level, value);
            return;
        }
        Entity byId = entityById(level, raw);
        if (byId != null) target.add(byId);
    }

    /**
     * Numbers are truncated with intValue, so 7.9 looks up id 7. Other values go through toString
     * and trim, so " 42 " resolves like 42, while non-numeric text gives null instead of throwing.
     */
    private static Entity entityById(Level level, Object raw) {
        if (level == null || raw == null) return null;
        if (raw instanceof Number number) return level.getEntity(number.intValue());
        String text = raw.toString().trim();
        if (text.isEmpty()) return null;
        try {
            return level.getEntity(Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Checks only a horizontal view cone: the look vector and the offset to the candidate are both
     * flattened to the XZ plane, so height never excludes anything. A value of 0 or below, or of
     * 360 or above, turns the check off.
     */
    private static boolean inFov(Entity center, Entity candidate, double fovDegrees) {
        if (fovDegrees <= 0.0D || fovDegrees >= 360.0D) return true;
        Vec3 forward = center.getLookAngle();
        Vec3 facing = new Vec3(forward.x, 0.0D, forward.z);
        // A look vector pointing straight up or down has no horizontal direction, so the cone
        // cannot be applied and everything passes. The same applies below to a candidate directly
        // above or below the center.
        if (facing.horizontalDistanceSqr() <= 0.000001D) return true;
        Vec3 toTarget = candidate.position().subtract(center.position());
        Vec3 planar = new Vec3(toTarget.x, 0.0D, toTarget.z);
        if (planar.horizontalDistanceSqr() <= 0.000001D) return true;
        double dot = facing.normalize().dot(planar.normalize());
        // Half the FOV is compared with the angle to the target through cosines. Example: 90
        // degrees gives a threshold of cos 45 = 0.707, so a target 30 degrees off-axis (dot 0.866)
        // passes and one 60 degrees off (dot 0.5) fails.
        double threshold = Math.cos(Math.toRadians(fovDegrees * 0.5D));
        return dot >= threshold;
    }

    /**
     * Filter text is trimmed and lowercased, so " Players " works like players. Blank text, any,
     * and any unrecognised value all let every candidate through.
     */
    private static boolean relationAllowed(Entity center, Entity candidate, String rawFilter) {
        String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isBlank() || filter.equals("any")) return true;
        return switch (filter) {
            // Because query skips the center earlier unless include_owner is true, self only
            // returns the center when include_owner is set.
            case "self" -> candidate.getId() == center.getId();
            case "other", "non_self" -> candidate.getId() != center.getId();
            case "player", "players" -> candidate instanceof Player;
            case "non_player" -> !(candidate instanceof Player);
            default -> true;
        };
    }

    private static boolean spawnParticles(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        // Without an entity the context level is used, so the node can still fire at a fixed xyz.
        // Any level that is not a ServerLevel makes it return false.
        Level level = entity == null ? ctx.level : entity.level();
        if (!(level instanceof ServerLevel serverLevel)) return false;
        Vec3 pos = positionInput(node, ctx, entity);
        if (pos == null) return false;
        ResourceLocation id = ResourceLocation.tryParse(MgmcNodeSupport.stringInput(node, ctx, PARTICLE_ID));
        if (id == null) return false;
        Object particleType = BuiltInRegistries.PARTICLE_TYPE.get(id);
        // Only particle types that are themselves ParticleOptions pass. Types that need extra
        // data, such as a block or a colour, fail here and the node reports false.
        if (!(particleType instanceof ParticleOptions options)) return false;
        double spread = Math.max(0.0D, MgmcNodeSupport.doubleInput(node, ctx, SPREAD));
        // The count is raised to at least 1, the same spread is used on all three axes, and a
        // negative speed is clamped to 0.
        serverLevel.sendParticles(
                options,
                pos.x,
                pos.y,
                pos.z,
                Math.max(1, MgmcNodeSupport.intInput(node, ctx, COUNT)),
                spread,
                spread,
                spread,
                Math.max(0.0D, MgmcNodeSupport.doubleInput(node, ctx, SPEED)));
        return true;
    }

    private static boolean playSound(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        if (entity == null) return false;
        ResourceLocation id = ResourceLocation.tryParse(MgmcNodeSupport.stringInput(node, ctx, SOUND_ID));
        if (id == null) return false;
        SoundSource source = soundSource(MgmcNodeSupport.stringInput(node, ctx, SOURCE));
        // Volume may be 0 but not negative. Pitch is held at 0.01 or more, so a zero or negative
        // input still gives a usable pitch.
        float volume = Math.max(0.0F, MgmcNodeSupport.floatInput(node, ctx, VOLUME));
        float pitch = Math.max(0.01F, MgmcNodeSupport.floatInput(node, ctx, PITCH));
        // On the server the sound is sent to tracking clients; on the client it is played locally
        if (entity.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity,
                    new ImmediateSoundPayload(id, source, entity.position(), pitch, volume));
        } else {
            // createVariableRangeEvent builds the event straight from the id without a registry
            // lookup, so on this path any parsable id is played.
            SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
            entity.level().playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
        }
        return true;
    }

    /**
     * When set, the xyz input overrides the entity position. Null is returned only when both are
     * absent.
     */
    private static Vec3 positionInput(JsonObject node, NodeContext ctx, Entity entity) {
        XYZ xyz = MgmcNodeSupport.xyzInput(node, ctx, XYZ);
        if (xyz != null) return new Vec3(xyz.x(), xyz.y(), xyz.z());
        return entity == null ? null : entity.position();
    }

    /**
     * Names map to SoundSource constants by uppercasing, so "hostile" becomes HOSTILE. Null, blank
     * or unknown names, where valueOf throws, fall back to PLAYERS.
     */
    private static SoundSource soundSource(String raw) {
        if (raw == null || raw.isBlank()) return SoundSource.PLAYERS;
        try {
            return SoundSource.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return SoundSource.PLAYERS;
        }
    }

    /**
     * Accepts hex with an optional # and then an optional 0x prefix, so "#FFD65A" gives 0xFFD65A
     * and "0x80FF0000" gives 0x80FF0000. parseUnsignedInt lets values up to FFFFFFFF fit, so an
     * alpha byte survives. Blank text, invalid text or more than eight hex digits gives the
     * default 0xFFD65A.
     */
    private static int parseColor(String raw) {
        if (raw == null || raw.isBlank()) return 0xFFD65A;
        String text = raw.trim();
        if (text.startsWith("#")) text = text.substring(1);
        if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        try {
            return Integer.parseUnsignedInt(text, 16);
        } catch (NumberFormatException ignored) {
            return 0xFFD65A;
        }
    }

    /**
     * Base for nodes with only a result output. finish stores the boolean and then fires the exec
     * output, and getValue answers every port with the stored result.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        protected void finish(JsonObject node, NodeContext ctx, boolean result) {
            MgmcNodeSupport.setResult(node, ctx, result);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }

    /**
     * Adds a count output. finish stores the count and sets result to count > 0, so 3 affected
     * entities gives true and 0 gives false, then fires the exec output. getValue returns the
     * count, or 0 before any run, for the count port and the result for any other port.
     */
    private abstract static class CountNodeHandler extends ResultNodeHandler {
        protected void finish(JsonObject node, NodeContext ctx, int count) {
            MgmcNodeSupport.setRuntime(node, ctx, COUNT, count);
            MgmcNodeSupport.setResult(node, ctx, count > 0);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return COUNT.equals(portId) ? MgmcNodeSupport.getRuntime(node, ctx, COUNT, 0) : MgmcNodeSupport.getResult(node, ctx);
        }
    }

    /**
     * Pairs the found entities with their ids in the same order. EMPTY uses immutable lists, and
     * the id list built by Stream.toList in from is unmodifiable as well.
     */
    private record QueryResult(List<Entity> targets, List<Integer> entityIds) {
        static final QueryResult EMPTY = new QueryResult(List.of(), List.of());

        static QueryResult from(List<Entity> targets) {
            List<Integer> ids = targets.stream().map(Entity::getId).toList();
            return new QueryResult(targets, ids);
        }
    }
}
