// Stand-in for RTS Building's com.rtsbuilding.rtsbuilding.client.rendering.util.RaycastHelper: the ray under the
// mouse cursor. Without a window the cursor is taken at the screen centre, i.e. the camera's look direction.
package com.rtsbuilding.rtsbuilding.client.rendering.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class RaycastHelper {
    private RaycastHelper() {
    }

    public static Vec3 computeCursorRayDirection(Minecraft minecraft) {
        return minecraft.player == null ? new Vec3(0.0, 0.0, 1.0) : minecraft.player.getLookAngle();
    }

    /** First non-air block on the segment from start to end (sampled every 0.1 block), or null. */
    public static BlockHitResult raycastBlockFromCursor(Minecraft minecraft, Vec3 start, Vec3 end, boolean includeFluids) {
        if (minecraft.level == null) return null;
        Vec3 delta = end.subtract(start);
        int steps = Math.max(1, (int) Math.ceil(delta.length() * 10.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!minecraft.level.getBlockState(pos).isAir()) return new BlockHitResult(point, Direction.UP, pos, false);
        }
        return null;
    }
}
