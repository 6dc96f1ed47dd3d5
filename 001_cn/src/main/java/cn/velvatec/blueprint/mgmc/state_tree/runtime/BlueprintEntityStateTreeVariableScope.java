package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.core.StateTreeEntityManager;
import cn.velvatec.state_tree.core.StateTreeManagerRegistry;
import cn.velvatec.state_tree.runtime.StateTreeInstance;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Lets blueprint code read and write state-tree variables on one entity by name. A name resolves
 * only when exactly one active state-tree instance in the entity's manager declares it; no
 * manager, no match or several matches give null or false. Failed reads and writes log a warning
 * once per entity, name and reason.
 */
public final class BlueprintEntityStateTreeVariableScope implements BlueprintStateTreeVariableScope {
    /**
     * Static, so the once-only rule spans every scope object; entries are never removed.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();
    
    private final Entity entity;
    
    public BlueprintEntityStateTreeVariableScope(Entity entity) {
        this.entity = entity;
    }
    
    @Override
    public boolean hasStateTreeVariable(String name) {
        // Passes false so that probing for a variable never logs.
        return resolve(name, false) != null;
    }
    
    @Override
    public Object getStateTreeVariable(String name) {
        StateTreeInstance instance = resolve(name, true);
        return instance == null ? null : instance.getVariable(name.trim());
    }
    
    @Override
    public boolean setStateTreeVariable(String name, Object value) {
        StateTreeInstance instance = resolve(name, true);
        if (instance == null) return false;
        instance.setVariable(name.trim(), value);
        return true;
    }
    
    /**
     * Null or blank names resolve to null without a warning. Names are trimmed, so " hp " and "hp"
     * match the same variable.
     */
    private StateTreeInstance resolve(String rawName, boolean reportFailure) {
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) return null;
        StateTreeEntityManager manager = StateTreeManagerRegistry.get(entity.getUUID());
        if (manager == null) {
            if (reportFailure) reportOnce(name, "missing_manager", 0);
            return null;
        }
        List<StateTreeInstance> matches = manager.getActiveIds().stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(manager::getInstance)
                .filter(instance -> instance != null && instance.getVariableNames().contains(name))
                .toList();
        // E.g. two active instances both declaring "hp" give reason ambiguous_variable with 2
        // matches, and no instance is chosen.
        if (matches.size() != 1) {
            if (reportFailure) reportOnce(name, matches.isEmpty() ? "missing_variable" : "ambiguous_variable", matches.size());
            return null;
        }
        return matches.getFirst();
    }
    
    private void reportOnce(String name, String reason, int matches) {
        // One warning per distinct entity UUID, trimmed name and reason; a second failure with the
        // same signature stays silent.
        String signature = entity.getUUID() + "|" + name + "|" + reason;
        if (!REPORTED_FAILURES.add(signature)) return;
        DbeNpc.LOGGER.warn(
                "[ActionStateTreeVariable] access unavailable entity={} variable={} reason={} matches={}",
                entity.getUUID(), name, reason, matches);
    }
}
