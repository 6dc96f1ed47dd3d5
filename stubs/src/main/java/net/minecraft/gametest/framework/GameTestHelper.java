// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: what one running game
// test sees. Positions are relative to the test's origin in the level; tasks are scheduled at tick
// times counted from the test's start and run by tick(); succeed() and fail() end the test.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

public class GameTestHelper {
    private record Task(long tick, Runnable action) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Adds the origin only; the game also turns the position by the test structure's rotation.
     */
    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    /**
     * Like absolutePos, no rotation is applied.
     */
    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, 3);
    }

    public void runAtTickTime(long tickTime, Runnable action) {
        tasks.add(new Task(tickTime, action));
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** Advances the test by one tick and runs the tasks due at it; a failing task fails the test. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.tick() != tick || isDone()) continue;
            try {
                task.action().run();
            } catch (GameTestAssertException e) {
                failure = e.getMessage();
            }
        }
    }

    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    public String getFailure() {
        return failure;
    }

    /** Records a failure thrown by the test method itself. */
    public void markFailed(String message) {
        failure = message;
    }
}
