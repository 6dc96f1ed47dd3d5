/*
 * Maps a facing-owner setting, given either as a value or as a map, to one of four modes: auto,
 * movement, view or aiming. Input is trimmed, lower-cased and has hyphens turned into underscores,
 * so "Lock-On" becomes "lock_on" and then "aiming". Missing or unknown values give "auto".
 */
package cn.velvatec.blueprint.mgmc.nodes.animation;

import java.util.Locale;
import java.util.Map;

final class LocomotionFacingOwnerPayloads {

    private LocomotionFacingOwnerPayloads() {
    }

    static String normalize(Object raw) {
        Object value = raw;
        if (raw instanceof Map<?, ?> map) {
            value = firstPresent(map, "owner", "mode", "facing_owner", "facingOwner");
        }
        if (value == null) {
            return "auto";
        }
        String normalized = value.toString().trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "", "auto", "default", "none" -> "auto";
            case "movement", "move", "moving", "locomotion", "velocity", "velocity_direction", "movement_direction", "input", "input_direction" -> "movement";
            case "view", "camera", "controller", "look", "looking", "view_direction", "camera_direction" -> "view";
            case "aim", "aiming", "locked", "lock", "lock_on", "lockon" -> "aiming";
            default -> "auto";
        };
    }

    private static Object firstPresent(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            // containsKey means the first key present ends the search even if it maps to null, and
            // that null then yields "auto".
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }
}
