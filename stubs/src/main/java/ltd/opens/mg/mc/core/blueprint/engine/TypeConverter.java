// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.engine.TypeConverter: turns a pin value into
// the type a node reads (null and unparsable text give false / 0 / "" / null).
package ltd.opens.mg.mc.core.blueprint.engine;

import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import net.minecraft.world.entity.Entity;

public final class TypeConverter {
    private TypeConverter() {
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Number number) return number.doubleValue() != 0.0;
        return value instanceof String text && Boolean.parseBoolean(text.trim());
    }

    public static double toDouble(Object value) {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof Boolean bool) return bool ? 1.0 : 0.0;
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return 0.0;
            }
        }
        return 0.0;
    }

    public static int toInt(Object value) {
        return (int) toDouble(value);
    }

    public static long toLong(Object value) {
        return value instanceof Number number && !(value instanceof Double || value instanceof Float)
                ? number.longValue() : (long) toDouble(value);
    }

    public static String toString(Object value, NodeContext ctx) {
        if (value == null) return "";
        if (value instanceof Entity entity) return entity.getStringUUID();
        if (value instanceof XYZ xyz) return xyz.x() + ", " + xyz.y() + ", " + xyz.z();
        return String.valueOf(value);
    }

    public static XYZ toXYZ(Object value) {
        if (value instanceof XYZ xyz) return xyz;
        if (value instanceof String text) {
            String[] parts = text.split(",");
            if (parts.length == 3) {
                try {
                    return new XYZ(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                            Double.parseDouble(parts[2].trim()));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }
}
