/*
 * Registers five blueprint nodes under the "dbe_npc" namespace that read a player's movement input
 * and drive skill movement: control locks, dashes, velocity changes and invulnerability ticks. The
 * four exec nodes read their ports through MgmcNodeSupport and hand the work to
 * PlayerSkillMovementService. They then store the outcome and fire their exec output through the
 * shared ResultNodeHandler. The movement-input node has no exec ports and works its outputs out
 * each time a port value is pulled. An atomic flag keeps the whole registration from running more
 * than once.
 */
package cn.velvatec.blueprint.mgmc.nodes.player;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.wukong.PlayerSkillMovementService;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class PlayerSkillControlNodes {

    /**
     * Starts false and is flipped to true by the first register call, so later or concurrent calls
     * return before adding any node definition twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CATEGORY = "node_category.player.action";

    /**
     * Port ids shared between the node definitions, the movementInputValue switch and
     * ResultNodeHandler.getValue; a port id changed in one place but not the others would make
     * that port read null or the plain result instead of its own value.
     */
    private static final String FORWARD = "forward";
    private static final String STRAFE = "strafe";
    private static final String HAS_INPUT = "has_input";
    private static final String YAW = "yaw";
    private static final String WORLD_X = "world_x";
    private static final String WORLD_Z = "world_z";
    private static final String LOCAL_X = "local_x";
    private static final String LOCAL_Z = "local_z";
    private static final String DISTANCE = "distance";
    private static final String DURATION_MS = "duration_ms";
    private static final String EASING = "easing";
    private static final String APPLY_GRAVITY = "apply_gravity";
    private static final String CHECK_COLLISION = "check_collision";
    private static final String FAILURE_REASON = "failure_reason";
    private static final String OWNER = "owner";
    private static final String LOCK_MOVE = "lock_move";
    private static final String LOCK_JUMP = "lock_jump";
    private static final String LOCK_ATTACK = "lock_attack";
    private static final String LOCK_USE = "lock_use";
    private static final String LOCK_CAMERA = "lock_camera";
    private static final String ENABLED = "enabled";

    /**
     * Port ids used only by the velocity node (X, Y, Z, MODE, HAS_IMPULSE) and the invulnerability
     * node (TICKS).
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String MODE = "mode";
    private static final String HAS_IMPULSE = "has_impulse";
    private static final String TICKS = "ticks";

    /**
     * Holds only static registration code, so no instances are made.
     */
    private PlayerSkillControlNodes() {
    }

    /**
     * compareAndSet lets exactly one caller through even when two threads race; the loser sees
     * true and returns. The five helpers below are then called in a fixed order.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerGetPlayerMovementInput();
        registerSetPlayerControlLock();
        registerDashEntity();
        registerSetEntityVelocity();
        registerSetEntityInvulnerableTicks();
    }

    /**
     * A pure value node with no exec ports: every pull of an output runs movementInputValue, so
     * the values reflect the player's state at the moment of the pull.
     */
    private static void registerGetPlayerMovementInput() {
        NodeHelper.setup("dbe_npc", "get_player_movement_input", "node.player.get_player_movement_input.name")
                .category(CATEGORY).color(DbeNodeColors.PLAYER_ACTION)
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(FORWARD, "node.player.port.forward", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(STRAFE, "node.player.port.strafe", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(HAS_INPUT, "node.player.port.has_input", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(YAW, "node.player.port.yaw", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(WORLD_X, "node.player.port.world_x", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .output(WORLD_Z, "node.player.port.world_z", NodeDefinition.PortType.FLOAT, 0xFF55FF55)
                .registerValue((node, portId, ctx) -> movementInputValue(node, ctx, portId));
    }

    /**
     * Lock inputs default to true for move, jump, attack and use, and false for camera; ENABLED
     * defaults to true, so an unconnected node applies the four locks and leaves the camera free.
     */
    private static void registerSetPlayerControlLock() {
        NodeHelper.setup("dbe_npc", "set_player_control_lock", "node.player.set_player_control_lock.name")
                .category(CATEGORY).color(DbeNodeColors.PLAYER_ACTION).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(LOCK_MOVE, "node.player.port.lock_move", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(LOCK_JUMP, "node.player.port.lock_jump", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(LOCK_ATTACK, "node.player.port.lock_attack", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(LOCK_USE, "node.player.port.lock_use", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(LOCK_CAMERA, "node.player.port.lock_camera", NodeDefinition.PortType.BOOLEAN, 0xFF920101, false)
                .input(ENABLED, "node.player.port.enabled", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // playerInput yields null when the entity port resolves to something that
                        // is not a Player; that null is passed to setControlLock as is.
                        Player player = playerInput(node, ctx);
                        // ctx.triggerEntity is given as the fallback value for the owner port.
                        Entity owner = MgmcNodeSupport.entityInput(node, ctx, OWNER, ctx.triggerEntity);
                        boolean result = PlayerSkillMovementService.setControlLock(player, owner,
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_MOVE),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_JUMP),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_ATTACK),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_USE),
                                MgmcNodeSupport.booleanInput(node, ctx, LOCK_CAMERA),
                                MgmcNodeSupport.booleanInput(node, ctx, ENABLED));
                        // The result is stored before the exec output fires, so downstream nodes
                        // that read "result" see this run's value.
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * With every input left at its default, the dash gets world (0, 0), local (0, 1), distance
     * 3.0, 120 ms, "ease_out", with gravity and collision checks on; how world and local
     * directions combine is left to PlayerSkillMovementService.dash.
     */
    private static void registerDashEntity() {
        NodeHelper.setup("dbe_npc", "dash_entity", "node.player.dash_entity.name")
                .category(CATEGORY).color(DbeNodeColors.PLAYER_ACTION).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(WORLD_X, "node.player.port.world_x", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(WORLD_Z, "node.player.port.world_z", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(LOCAL_X, "node.player.port.local_x", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(LOCAL_Z, "node.player.port.local_z", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 1.0d)
                .input(DISTANCE, "node.player.port.distance", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 3.0d)
                .input(DURATION_MS, "node.player.port.duration_ms", NodeDefinition.PortType.INT, 0xFF33AA33, 120)
                .input(EASING, "node.player.port.easing", NodeDefinition.PortType.STRING, 0xFFFFCC00, "ease_out")
                .input(APPLY_GRAVITY, "node.player.port.apply_gravity", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .input(CHECK_COLLISION, "node.player.port.check_collision", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(FAILURE_REASON, "node.player.port.failure_reason", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Unlike the lock node, any Entity is passed on here, not only a Player.
                        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                        // The duration is read through longInput, so the INT port value reaches
                        // dash as a long.
                        PlayerSkillMovementService.SkillActionResult result = PlayerSkillMovementService.dash(entity,
                                MgmcNodeSupport.doubleInput(node, ctx, WORLD_X),
                                MgmcNodeSupport.doubleInput(node, ctx, WORLD_Z),
                                MgmcNodeSupport.doubleInput(node, ctx, LOCAL_X),
                                MgmcNodeSupport.doubleInput(node, ctx, LOCAL_Z),
                                MgmcNodeSupport.doubleInput(node, ctx, DISTANCE),
                                MgmcNodeSupport.longInput(node, ctx, DURATION_MS),
                                MgmcNodeSupport.stringInput(node, ctx, EASING),
                                MgmcNodeSupport.booleanInput(node, ctx, APPLY_GRAVITY),
                                MgmcNodeSupport.booleanInput(node, ctx, CHECK_COLLISION));
                        // The failure reason is stored before finish fires the exec output, so a
                        // downstream node reading failure_reason in the same run gets this dash's
                        // reason.
                        MgmcNodeSupport.setRuntime(node, ctx, FAILURE_REASON, result.failureReason);
                        finish(node, ctx, result.success);
                    }
                });
    }

    /**
     * MODE defaults to "set" and HAS_IMPULSE to true; what other mode strings do is decided by
     * setVelocity.
     */
    private static void registerSetEntityVelocity() {
        NodeHelper.setup("dbe_npc", "set_entity_velocity", "node.player.set_entity_velocity.name")
                .category(CATEGORY).color(DbeNodeColors.PLAYER_ACTION).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(X, "node.player.port.x", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(Y, "node.player.port.y", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(Z, "node.player.port.z", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.0d)
                .input(MODE, "node.player.port.mode", NodeDefinition.PortType.STRING, 0xFFFFCC00, "set")
                .input(HAS_IMPULSE, "node.player.port.has_impulse", NodeDefinition.PortType.BOOLEAN, 0xFF920101, true)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Each input is read once per execution, and only the returned boolean is
                        // kept; this node has no failure_reason port.
                        boolean result = PlayerSkillMovementService.setVelocity(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.doubleInput(node, ctx, X),
                                MgmcNodeSupport.doubleInput(node, ctx, Y),
                                MgmcNodeSupport.doubleInput(node, ctx, Z),
                                MgmcNodeSupport.stringInput(node, ctx, MODE),
                                MgmcNodeSupport.booleanInput(node, ctx, HAS_IMPULSE));
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * TICKS defaults to 6, so an unconnected node asks for 6 ticks of invulnerability.
     */
    private static void registerSetEntityInvulnerableTicks() {
        NodeHelper.setup("dbe_npc", "set_entity_invulnerable_ticks", "node.player.set_entity_invulnerable_ticks.name")
                .category(CATEGORY).color(DbeNodeColors.PLAYER_ACTION).execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input(TICKS, "node.player.port.ticks", NodeDefinition.PortType.INT, 0xFF33AA33, 6)
                .input(OWNER, "node.player.port.owner", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .execOut()
                .register(new ResultNodeHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Only the entity and the tick count are passed to the service.
                        boolean result = PlayerSkillMovementService.setInvulnerableTicks(
                                MgmcNodeSupport.entityOrTrigger(node, ctx, "entity"),
                                MgmcNodeSupport.intInput(node, ctx, TICKS));
                        finish(node, ctx, result);
                    }
                });
    }

    /**
     * Calls PlayerSkillMovementService.movementInput afresh on every pull, so reading all six
     * outputs makes six calls; for portId "yaw" it returns input.yaw, and an unknown portId yields
     * null.
     */
    private static Object movementInputValue(JsonObject node, NodeContext ctx, String portId) {
        PlayerSkillMovementService.MovementInput input = PlayerSkillMovementService.movementInput(playerInput(node, ctx));
        return switch (portId) {
            case FORWARD -> input.forward;
            case STRAFE -> input.strafe;
            case HAS_INPUT -> input.hasInput;
            case YAW -> input.yaw;
            case WORLD_X -> input.worldX;
            case WORLD_Z -> input.worldZ;
            default -> null;
        };
    }

    /**
     * The pattern match returns the entity as a Player, or null for a non-player entity or when no
     * entity is resolved.
     */
    private static Player playerInput(JsonObject node, NodeContext ctx) {
        Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        return entity instanceof Player player ? player : null;
    }

    /**
     * Base handler for the four exec nodes: finish records the boolean outcome and continues
     * execution, and getValue serves the stored values back to downstream nodes.
     */
    private abstract static class ResultNodeHandler extends NodeHelper.NodeHandlerAdapter {
        /**
         * Order matters: setting the result after trigger would let downstream nodes, which run
         * from the trigger, read a stale result.
         */
        protected void finish(JsonObject node, NodeContext ctx, boolean result) {
            MgmcNodeSupport.setResult(node, ctx, result);
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // failure_reason is the only port read from separate runtime storage; every other
            // port, "result" included, returns the stored result.
            if (FAILURE_REASON.equals(portId)) {
                // The empty-string default covers nodes that have not run yet and nodes that never
                // write this key.
                return MgmcNodeSupport.getRuntime(node, ctx, FAILURE_REASON, "");
            }
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
