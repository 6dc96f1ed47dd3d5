/*
 * Registers a blueprint node that makes a living entity shoot a fan of arrows, and offers two
 * static methods that do the same from plain code. All three entry points turn their inputs into a
 * VolleyRequest: counts are clamped, non-finite floats fall back to defaults, and negative speed,
 * inaccuracy and damage are raised to zero. dispatchVolley then spawns the arrows at once when
 * already on the server thread, or queues the work on the server. The helpers below compute the
 * per-arrow angle offsets and turn a direction vector into pitch and yaw.
 */
package cn.velvatec.blueprint.mgmc.nodes.world;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Arrow-volley helpers safe for any blueprint thread. */
public final class WorldArrowNodes {
    /**
     * Only the first caller wins the compareAndSet, so repeated or concurrent register calls add
     * the node definition at most once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    
    private static final String CATEGORY = "node_category.world.entity";
    
    /**
     * Port ids shared by the node definition and readRequest; the float port defaults (0° steps,
     * speed 3, inaccuracy 0, damage 2, forward 0.5, vertical -0.15) match the fallbacks used when
     * a value read later is not finite.
     */
    private static final String ARROW_COUNT = "arrow_count";
    private static final String HORIZONTAL_ANGLE_STEP = "horizontal_angle_step";
    private static final String VERTICAL_ANGLE_STEP = "vertical_angle_step";
    private static final String SPEED = "speed";
    private static final String INACCURACY = "inaccuracy";
    private static final String DAMAGE = "damage";
    private static final String FORWARD_OFFSET = "forward_offset";
    private static final String VERTICAL_OFFSET = "vertical_offset";
    
    private WorldArrowNodes() {
    }
    
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        
        NodeHelper.setup("dbe_npc", "spawn_arrows", "node.world.spawn_arrows.name")
                .category(CATEGORY)
                .color(DbeNodeColors.WORLD_ENTITY)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(ARROW_COUNT, "node.world.port.arrow_count", NodeDefinition.PortType.INT, -13391309, 1)
                .input(HORIZONTAL_ANGLE_STEP, "node.world.port.horizontal_angle_step", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(VERTICAL_ANGLE_STEP, "node.world.port.vertical_angle_step", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(SPEED, "node.world.port.arrow_speed", NodeDefinition.PortType.FLOAT, -11141291, 3.0f)
                .input(INACCURACY, "node.world.port.arrow_inaccuracy", NodeDefinition.PortType.FLOAT, -11141291, 0.0f)
                .input(DAMAGE, "node.world.port.arrow_damage", NodeDefinition.PortType.FLOAT, -11141291, 2.0f)
                .input(FORWARD_OFFSET, "node.world.port.forward_offset", NodeDefinition.PortType.FLOAT, -11141291, 0.5f)
                .input(VERTICAL_OFFSET, "node.world.port.vertical_offset", NodeDefinition.PortType.FLOAT, -11141291, -0.15f)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
            @Override
            public void execute(JsonObject node, NodeContext ctx) {
                // The entity is taken from the "entity" port or the trigger, through
                // MgmcNodeSupport.entityOrTrigger.
                Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                // Anything other than a living entity in a server level shoots nothing, with no
                // error; the exec output below still fires so the chain goes on.
                if (entity instanceof LivingEntity shooter && shooter.level() instanceof ServerLevel level) {
                    VolleyRequest request = readRequest(node, ctx, shooter);
                    dispatchVolley(level, shooter, request);
                }
                NodeLogicRegistry.triggerExec(node, "exec", ctx);
            }
        });
    }
    
    /**
     * Returns false only when the entity is not a LivingEntity in a ServerLevel. True means the
     * volley was spawned or queued, and a queued volley is still dropped if the shooter is removed
     * or changes level before it runs.
     */
    public static boolean spawnArrows(Entity entity, int arrowCount, float horizontalAngleStep,
        float verticalAngleStep, float speed, float inaccuracy,
        double damage, double forwardOffset, double verticalOffset) {
        if (!(entity instanceof LivingEntity shooter) || !(shooter.level() instanceof ServerLevel level)) return false;
        double safeForwardOffset = Double.isFinite(forwardOffset) ? forwardOffset : 0.5D;
        double safeVerticalOffset = Double.isFinite(verticalOffset) ? verticalOffset : -0.15D;
        // Eye position pushed along the look vector, then moved straight up or down; e.g. eye at
        // y=65.6 looking level, forward 0.5 and vertical -0.15 give a point 0.5 blocks ahead at
        // y=65.45.
        Vec3 origin = shooter.getEyePosition()
            .add(shooter.getViewVector(1.0f).scale(safeForwardOffset))
            .add(0.0D, safeVerticalOffset, 0.0D);
        // Angle steps may stay negative, which reverses the fan, while speed, inaccuracy and
        // damage below zero become zero.
        VolleyRequest request = new VolleyRequest(clampArrowCount(arrowCount),
            finiteOrDefault(horizontalAngleStep, 0.0f), finiteOrDefault(verticalAngleStep, 0.0f),
            Math.max(0.0f, finiteOrDefault(speed, 3.0f)), Math.max(0.0f, finiteOrDefault(inaccuracy, 0.0f)),
            Math.max(0.0D, Double.isFinite(damage) ? damage : 2.0D),
            origin, shooter.getXRot(), shooter.getYRot());
        dispatchVolley(level, shooter, request);
        return true;
    }
    
    public static boolean spawnArrowsAimed(Entity entity, int arrowCount, float horizontalAngleStep,
        float verticalAngleStep, float speed, float inaccuracy,
        double damage, Vec3 origin, Vec3 direction) {
        if (!(entity instanceof LivingEntity shooter) || !(shooter.level() instanceof ServerLevel level)) return false;
        // A null or near-zero direction (length squared at most 1e-8) has no usable heading, so
        // the shooter's look vector is used instead.
        Vec3 safeDirection = direction != null && direction.lengthSqr() > 1.0E-8D
            ? direction.normalize()
            : shooter.getViewVector(1.0f).normalize();
        // A null origin falls back to the bare eye position with no offsets, and the base rotation
        // comes from the direction, not from where the shooter is facing.
        VolleyRequest request = new VolleyRequest(clampArrowCount(arrowCount),
            finiteOrDefault(horizontalAngleStep, 0.0f), finiteOrDefault(verticalAngleStep, 0.0f),
            Math.max(0.0f, finiteOrDefault(speed, 3.0f)), Math.max(0.0f, finiteOrDefault(inaccuracy, 0.0f)),
            Math.max(0.0D, Double.isFinite(damage) ? damage : 2.0D),
            origin == null ? shooter.getEyePosition() : origin,
            pitchFromDirection(safeDirection), yawFromDirection(safeDirection));
        dispatchVolley(level, shooter, request);
        return true;
    }
    
    /**
     * Applies the same clamps and fallbacks as spawnArrows; damage is read as a float and widened
     * to double.
     */
    private static VolleyRequest readRequest(JsonObject node, NodeContext ctx, LivingEntity shooter) {
        int count = clampArrowCount(MgmcNodeSupport.intInput(node, ctx, "arrow_count"));
        float horizontal = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, HORIZONTAL_ANGLE_STEP), 0.0f);
        float vertical = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, VERTICAL_ANGLE_STEP), 0.0f);
        float speed = Math.max(0.0f, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, SPEED), 3.0f));
        float inaccuracy = Math.max(0.0f, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, INACCURACY), 0.0f));
        double damage = Math.max(0.0D, finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, DAMAGE), 2.0f));
        double forwardOffset = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, FORWARD_OFFSET), 0.5f);
        double verticalOffset = finiteOrDefault(MgmcNodeSupport.floatInput(node, ctx, VERTICAL_OFFSET), -0.15f);
        // Origin and rotation are captured here, when the node runs, and not when the arrows
        // spawn.
        Vec3 origin = shooter.getEyePosition()
            .add(shooter.getViewVector(1.0f).scale(forwardOffset))
            .add(0.0D, verticalOffset, 0.0D);
        return new VolleyRequest(count, horizontal, vertical, speed, inaccuracy, damage,
            origin, shooter.getXRot(), shooter.getYRot());
    }
    
    private static void spawnVolley(ServerLevel level, LivingEntity shooter, VolleyRequest request) {
        // Each arrow gets its own offset from the captured base pitch and yaw, with zero roll, so
        // count arrows form a grid-like fan.
        for (int i = 0; i < request.count(); i++) {
            float horizontalOffset = centeredAngleOffset(i, request.count(), request.horizontalStep());
            float verticalOffset = centeredAngleOffset(i, request.count(), request.verticalStep());
            Arrow arrow = new Arrow(level, shooter, new ItemStack(Items.ARROW), null);
            // The arrow is placed at the request origin before shootFromRotation sets its
            // velocity.
            arrow.setPos(request.origin().x, request.origin().y, request.origin().z);
            arrow.setBaseDamage(request.damage());
            arrow.shootFromRotation(shooter, request.pitch() + verticalOffset, request.yaw() + horizontalOffset,
                0.0f, request.speed(), request.inaccuracy());
            level.addFreshEntity(arrow);
        }
    }

    private static void dispatchVolley(ServerLevel level, LivingEntity shooter, VolleyRequest request) {
        // Spawning goes straight ahead on the server thread; from any other thread the work is
        // handed to the server's task queue.
        if (level.getServer().isSameThread()) {
            spawnVolley(level, shooter, request);
            return;
        }
        level.getServer().execute(() -> {
            // By the time the queued task runs the shooter may be gone or in another level, so the
            // volley is dropped in that case.
            if (!shooter.isRemoved() && shooter.level() == level) {
                spawnVolley(level, shooter, request);
            }
        });
    }
    
    /**
     * Keeps the count within 1 to 64; e.g. 0 becomes 1 and 100 becomes 64.
     */
    static int clampArrowCount(int requestedCount) {
        return Math.max(1, Math.min(64, requestedCount));
    }
    
    /**
     * Spreads offsets evenly around zero; count 3 with step 10 gives -10, 0, 10, and count 4 gives
     * -15, -5, 5, 15. A single arrow gets no offset.
     */
    static float centeredAngleOffset(int index, int count, float stepDegrees) {
        if (count <= 1) return 0.0f;
        return (index - ((count - 1) * 0.5f)) * stepDegrees;
    }
    
    static float pitchFromDirection(Vec3 direction) {
        // Straight up (0,1,0) gives asin(1)=90°, negated to -90; a level direction gives 0.
        return (float) -Math.toDegrees(Math.asin(direction.normalize().y));
    }
    
    static float yawFromDirection(Vec3 direction) {
        Vec3 normalized = direction.normalize();
        // Direction (0,0,1) gives 0°, and (-1,0,0) gives atan2(1,0)=90°.
        return (float) Math.toDegrees(Math.atan2(-normalized.x, normalized.z));
    }
    
    static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
    
    /**
     * Immutable snapshot carried from the reading thread to the server thread when the volley is
     * queued.
     */
    private record VolleyRequest(int count, float horizontalStep, float verticalStep, float speed,
        float inaccuracy, double damage, Vec3 origin, float pitch, float yaw) {
    }
}
