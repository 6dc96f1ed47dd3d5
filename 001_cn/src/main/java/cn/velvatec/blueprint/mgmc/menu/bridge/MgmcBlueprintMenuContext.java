/*
 * Keeps the name of the blueprint whose menu is being handled, per thread, so menu code can read
 * it without a parameter. Null is stored as an empty string.
 */
package cn.velvatec.blueprint.mgmc.menu.bridge;

public final class MgmcBlueprintMenuContext {
    /**
     * Each thread reads an empty string until it sets a name.
     */
    private static final ThreadLocal<String> ACTIVE_BLUEPRINT_NAME = ThreadLocal.withInitial(() -> "");

    private MgmcBlueprintMenuContext() {
    }

    public static void setActiveBlueprintName(String blueprintName) {
        ACTIVE_BLUEPRINT_NAME.set(blueprintName == null ? "" : blueprintName);
    }

    public static String activeBlueprintName() {
        return ACTIVE_BLUEPRINT_NAME.get();
    }
}
