/*
 * While the local player is locked onto a target, redoes the crosshair pick along the lock-on
 * angles instead of the camera's own look direction. It casts one ray from the camera entity's
 * eyes, as long as the larger of the block and entity interaction ranges. It runs a block clip and
 * an entity search on that ray, keeps the nearer hit and trims it to that hit kind's own range.
 * The result overwrites the client's hit result and crosshair entity after vanilla picking has
 * run.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.client.camera.CameraController;

import kotlin.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 锁定状态下，视线命中随相机朝向更新。
 */
@Mixin(value = GameRenderer.class, priority = 0)
public abstract class LockOnGameRendererMixin {

    @Shadow
    @Final
    Minecraft minecraft;

    /**
     * Targets every pick method by prefix at RETURN, so the vanilla result exists and is then
     * replaced.
     */
    @Inject(method = "pick*", at = @At("RETURN"))
    private void dbe_npc$forceLockOnPick(float partialTicks, CallbackInfo ci) {
        // Every failure is swallowed; because the client fields are written only at the end, an
        // exception leaves the vanilla pick untouched.
        try {
            LocalPlayer player = minecraft.player;
            if (player == null || !CameraController.isTargetLocking(player)) return;

            Entity entity = minecraft.getCameraEntity();
            if (entity == null || minecraft.level == null) return;

            double blockRange  = ((Player) player).blockInteractionRange();
            double entityRange = ((Player) player).entityInteractionRange();
            // Example: block range 4.5 and entity range 3 give a 4.5 ray; an entity at 4 beats a
            // block at 4.4 but is then cut to a miss by the 3 limit.
            double maxRange    = Math.max(blockRange, entityRange);

            Vec3 eyePos = entity.getEyePosition(partialTicks);
            Pair<Float, Float> angles = CameraController.getLockOnAngles(player);
            // Without lock-on angles the vanilla pick is kept.
            if (angles == null) return;
            // The pair's second value is passed as the pitch and its first as the yaw.
            Vec3 direction = Vec3.directionFromRotation(angles.getSecond(), angles.getFirst());
            Vec3 endPos    = eyePos.add(
                    direction.x * maxRange,
                    direction.y * maxRange,
                    direction.z * maxRange
            );

            // Only collision shapes are hit and fluids are ignored; the clip result's location is
            // the hit point or the ray end, so blockSqr always has a value.
            HitResult blockHit = minecraft.level.clip(new ClipContext(
                    eyePos, endPos,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    entity
            ));
            double blockSqr = blockHit.getLocation().distanceToSqr(eyePos);

            // The search box is swept along the whole ray and padded one block on each axis.
            AABB aabb = entity.getBoundingBox()
                    .expandTowards(direction.scale(maxRange))
                    .inflate(1.0, 1.0, 1.0);

            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                    minecraft.level, entity,
                    eyePos, endPos,
                    aabb,
                    e -> !e.isSpectator() && e.isPickable()
            );

            HitResult chosen;
            // An entity wins only when strictly nearer than the block result; a tie goes to the
            // block.
            if (entityHit != null && entityHit.getLocation().distanceToSqr(eyePos) < blockSqr) {
                chosen = filterByRange(entityHit, eyePos, entityRange);
            } else {
                chosen = filterByRange(blockHit, eyePos, blockRange);
            }

            minecraft.hitResult         = chosen;
            // Cleared whenever the chosen result is not an entity hit, including an entity hit
            // that the range filter turned into a miss.
            minecraft.crosshairPickEntity = chosen instanceof EntityHitResult ehr
                    ? ehr.getEntity() : null;

        } catch (Throwable ignored) {
        }
    }

    /**
     * A null hit becomes a miss at the start point. A hit not strictly closer than maxRange
     * becomes a miss at its own location, facing the direction nearest the ray offset.
     */
    private static HitResult filterByRange(@Nullable HitResult hit, Vec3 start, double maxRange) {
        if (hit == null) {
            return BlockHitResult.miss(start, Direction.getNearest(0.0, 0.0, 0.0), BlockPos.containing(start));
        }
        Vec3 location = hit.getLocation();
        if (!location.closerThan(start, maxRange)) {
            Direction direction = Direction.getNearest(
                    location.x - start.x,
                    location.y - start.y,
                    location.z - start.z
            );
            return BlockHitResult.miss(location, direction, BlockPos.containing(location));
        }
        return hit;
    }
}
