// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.engine.NodeContext: what one run of a blueprint
// carries (level, trigger, properties, variables, per-node runtime data, the nodes by id) and its Builder.
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonObject;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.Map;

public class NodeContext {
    public final Level level;
    public final String blueprintName;
    public final String eventName;
    public final String[] args;
    public final String triggerUuid;
    public final String triggerName;
    public final Entity triggerEntity;
    public final Entity triggerExtraEntity;
    public final double triggerX;
    public final double triggerY;
    public final double triggerZ;
    public final double triggerSpeed;
    public final Map<String, Object> properties;
    public final Map<String, Object> variables = new HashMap<>();
    public final Map<String, Map<String, Object>> runtimeData = new HashMap<>();
    public final Map<String, JsonObject> nodesMap = new HashMap<>();
    /** The context of the blueprint that called this one, or null. */
    public NodeContext parentContext;

    private NodeContext(Builder builder) {
        this.level = builder.level;
        this.blueprintName = builder.blueprintName;
        this.eventName = builder.eventName;
        this.args = builder.args;
        this.triggerUuid = builder.triggerUuid;
        this.triggerName = builder.triggerName;
        this.triggerEntity = builder.triggerEntity;
        this.triggerExtraEntity = builder.triggerExtraEntity;
        this.triggerX = builder.triggerX;
        this.triggerY = builder.triggerY;
        this.triggerZ = builder.triggerZ;
        this.triggerSpeed = builder.triggerSpeed;
        this.properties = new HashMap<>(builder.properties);
        this.parentContext = builder.parentContext;
    }

    public void setRuntimeData(String nodeId, String key, Object value) {
        runtimeData.computeIfAbsent(nodeId, id -> new HashMap<>()).put(key, value);
    }

    public Object getRuntimeData(String nodeId, String key, Object defaultValue) {
        Map<String, Object> values = runtimeData.get(nodeId);
        Object value = values == null ? null : values.get(key);
        return value == null ? defaultValue : value;
    }

    public static class Builder {
        private final Level level;
        private String blueprintName = "";
        private String eventName = "";
        private String[] args = new String[0];
        private String triggerUuid = "";
        private String triggerName = "";
        private Entity triggerEntity;
        private Entity triggerExtraEntity;
        private double triggerX;
        private double triggerY;
        private double triggerZ;
        private double triggerSpeed;
        private final Map<String, Object> properties = new HashMap<>();
        private NodeContext parentContext;

        public Builder(Level level) { this.level = level; }

        public Builder blueprintName(String value) { blueprintName = value; return this; }

        public Builder eventName(String value) { eventName = value; return this; }

        public Builder args(String[] value) { args = value; return this; }

        public Builder triggerUuid(String value) { triggerUuid = value; return this; }

        public Builder triggerName(String value) { triggerName = value; return this; }

        public Builder triggerEntity(Entity value) { triggerEntity = value; return this; }

        public Builder triggerExtraEntity(Entity value) { triggerExtraEntity = value; return this; }

        public Builder triggerX(double value) { triggerX = value; return this; }

        public Builder triggerY(double value) { triggerY = value; return this; }

        public Builder triggerZ(double value) { triggerZ = value; return this; }

        public Builder triggerSpeed(double value) { triggerSpeed = value; return this; }

        public Builder addProperty(String key, Object value) { properties.put(key, value); return this; }

        public Builder parentContext(NodeContext value) { parentContext = value; return this; }

        public NodeContext build() { return new NodeContext(this); }
    }
}
