// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.NodeDefinition: a node's id, name, category,
// colour, ports and properties as registered; nothing is drawn.
package ltd.opens.mg.mc.core.blueprint;

import java.util.List;
import java.util.Map;

public record NodeDefinition(String id, String name, String category, String description, int color,
                             List<PortDefinition> inputs, List<PortDefinition> outputs,
                             Map<String, Object> properties, String registeredBy) {
    public enum PortType { EXEC, STRING, FLOAT, INT, BOOLEAN, OBJECT, LIST, UUID, ENUM, XYZ, ENTITY, ANY }

    public record PortDefinition(String id, String displayName, PortType type, int color, boolean hasInput,
                                 Object defaultValue, String[] options, String customTypeId) {
    }
}
