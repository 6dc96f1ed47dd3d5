// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: runs a mob's goals by priority (lower
// first); a goal starts when it can be used and none of its flags is held by a running goal it can't replace.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            w.stop();
            return true;
        });
        lockedFlags.values().removeIf(w -> !availableGoals.contains(w));
    }

    public void removeGoal(Goal goal) { removeAllGoals(g -> g == goal); }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    /**
     * This stub keeps no disabled flags, so any usable goal may start, whereas Minecraft's
     * selector keeps goals that need a disabled flag from running.
     */
    public void tick() {
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
                w.getFlags().forEach(f -> lockedFlags.remove(f, w));
            }
        }
        for (WrappedGoal w : availableGoals.stream().sorted((a, b) -> Integer.compare(a.getPriority(), b.getPriority())).toList()) {
            if (w.isRunning()) continue;
            boolean free = w.getFlags().stream().allMatch(f -> {
                WrappedGoal holder = lockedFlags.get(f);
                return holder == null || holder.canBeReplacedBy(w);
            });
            if (free && w.canUse()) {
                for (Goal.Flag f : w.getFlags()) {
                    WrappedGoal holder = lockedFlags.get(f);
                    if (holder != null) holder.stop();
                    lockedFlags.put(f, w);
                }
                w.start();
            }
        }
        for (WrappedGoal w : availableGoals) if (w.isRunning()) w.tick();
    }
}
