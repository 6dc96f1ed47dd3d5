// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, by key; each
// entity class defines its keys (numbered after those of its super classes) and their starting values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Map<Integer, Object> values;
    private final Map<Integer, Boolean> dirty = new HashMap<>();

    private SynchedEntityData(Map<Integer, Object> values) { this.values = values; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int parentMax = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    parentMax = ID_COUNTS.get(c);
                    break;
                }
            }
            id = parentMax + 1;
        }
        // Ids have no upper bound here, unlike Minecraft, which throws IllegalArgumentException
        // for an id above 254.
        ID_COUNTS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return values.containsKey(key.id()); }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        // A change only marks the key dirty; unlike Minecraft, no onSyncedDataUpdated callback
        // reaches the owner.
        Object old = values.put(key.id(), value);
        if (force || !java.util.Objects.equals(old, value)) dirty.put(key.id(), true);
    }

    public boolean isDirty() { return dirty.containsValue(true); }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in " + owner.getClass());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(values); }
    }
}
