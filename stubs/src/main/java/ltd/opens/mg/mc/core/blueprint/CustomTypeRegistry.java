// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.CustomTypeRegistry: keeps the addon port
// types registered, as "namespace:name".
package ltd.opens.mg.mc.core.blueprint;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomTypeRegistry {
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    private CustomTypeRegistry() {
    }

    public static String registerAddonType(String namespace, String name) {
        String id = namespace + ":" + name;
        TYPES.add(id);
        return id;
    }

    public static boolean isRegistered(String id) {
        return TYPES.contains(id);
    }
}
