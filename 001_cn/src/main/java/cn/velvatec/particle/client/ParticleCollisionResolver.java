/*
 * Works out how far a particle's cube-shaped box may move in one step and reports which axes were
 * blocked. resolve asks the level for collision shapes inside the box swept along the requested
 * movement, then lets Minecraft's entity collision routine shorten that movement. horizontalPlane
 * instead returns a Strategy that only clips downward motion through a fixed floor height. Both
 * paths end in resultFromAllowedMovement, which compares the allowed and requested movement axis
 * by axis. Callers then pass the same start point to Result.correctedPosition to get the new
 * position.
 */
package cn.velvatec.particle.client;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class ParticleCollisionResolver {

	/**
	 * Per-axis tolerance: a component must be shortened by more than this to count as a hit, so
	 * tiny floating-point drift is not reported as a collision.
	 */
	private static final double EPS = 1.0E-6D;
	/**
	 * Floor for the radius, so a zero or negative radius still gives a box of nonzero size.
	 */
	private static final double MIN_RADIUS = 0.0001D;

	private ParticleCollisionResolver() {
	}

	@FunctionalInterface
	public interface Strategy {
		Result resolve(@Nullable Level level,
				double prevX,
				double prevY,
				double prevZ,
				double moveX,
				double moveY,
				double moveZ,
				double radius);
	}

	public static Strategy horizontalPlane(final double topY) {
		return (level, prevX, prevY, prevZ, moveX, moveY, moveZ, radius) -> {
			Vec3 requested = new Vec3(moveX, moveY, moveZ);
			AABB box = particleBox(prevX, prevY, prevZ, radius);
			double sanitizedRadius = sanitizedRadius(radius);
			double startBottom = prevY - sanitizedRadius;
			double endBottom = startBottom + moveY;
			// Clips only a falling box whose bottom starts at or above the plane and would end
			// below it. For example, with prevY 5.1, radius 0.1, topY 5 and moveY -0.3, the bottom
			// goes from 5.0 to 4.7, so the allowed y becomes 5 + 0.1 - 5.1 = 0.
			if (moveY < 0.0D && startBottom >= topY && endBottom < topY) {
				Vec3 allowed = new Vec3(moveX, topY + sanitizedRadius - prevY, moveZ);
				return resultFromAllowedMovement(prevX, prevY, prevZ, requested, allowed, box);
			}
			return resultFromAllowedMovement(prevX, prevY, prevZ, requested, requested, box);
		};
	}

	public static Result resolve(final Level level,
			final double prevX,
			final double prevY,
			final double prevZ,
			final double moveX,
			final double moveY,
			final double moveZ,
			final double radius) {
		Vec3 requested = new Vec3(moveX, moveY, moveZ);
		AABB box = particleBox(prevX, prevY, prevZ, radius);
		// Expanding the box toward the move makes the query cover shapes anywhere along the path,
		// not only at the start.
		List<VoxelShape> shapes = level.getEntityCollisions(null, box.expandTowards(requested));
		return resolveAgainstShapes(level, shapes, prevX, prevY, prevZ, requested, box);
	}

	public static Result resolveAgainstShapes(@Nullable final Level level,
			final List<VoxelShape> shapes,
			final double prevX,
			final double prevY,
			final double prevZ,
			final Vec3 requested,
			final AABB startBox) {
		Vec3 allowed = Entity.collideBoundingBox(null, requested, startBox, level, shapes);
		return resultFromAllowedMovement(prevX, prevY, prevZ, requested, allowed, startBox);
	}

	public static Result resultFromAllowedMovement(final double prevX,
			final double prevY,
			final double prevZ,
			final Vec3 requested,
			final Vec3 allowed,
			final AABB startBox) {
		boolean hitX = Math.abs(allowed.x - requested.x) > EPS;
		boolean hitY = Math.abs(allowed.y - requested.y) > EPS;
		boolean hitZ = Math.abs(allowed.z - requested.z) > EPS;
		// The swept box is built from the requested movement, not the allowed one.
		return new Result(requested, allowed, startBox, startBox.expandTowards(requested), hitX, hitY, hitZ);
	}

	public static AABB particleBox(double x, double y, double z, double radius) {
		double r = sanitizedRadius(radius);
		return new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
	}

	public static double sanitizedRadius(final double radius) {
		return Math.max(radius, MIN_RADIUS);
	}

	public record Result(Vec3 requestedMovement,
			Vec3 allowedMovement,
			AABB startBox,
			AABB sweptBox,
			boolean hitX,
			boolean hitY,
			boolean hitZ) {

		public boolean collided() {
			return hitX || hitY || hitZ;
		}

		/**
		 * Only the movement delta is stored, so this must receive the same start coordinates that
		 * were used to resolve.
		 */
		public Vec3 correctedPosition(final double prevX, final double prevY, final double prevZ) {
			return new Vec3(prevX + allowedMovement.x, prevY + allowedMovement.y, prevZ + allowedMovement.z);
		}
	}

}
