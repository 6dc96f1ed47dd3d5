package cn.velvatec.blueprint;

import cn.velvatec.blueprint.mgmc.nodes.MgmcBlueprintNodeBootstrap;
import cn.velvatec.blueprint.mgmc.state_tree.BlueprintStateTreeScriptExecutorBootstrap;

/**
 * Registers the DBE blueprint node definitions and their logic into the blueprint mod's registries,
 * and the state tree blueprint executor.
 */
public final class DbeBlueprintBootstrap {
    /**
     * Holds only static registration and is never instantiated.
     */
    private DbeBlueprintBootstrap() {
    }

    public static void register() {
        MgmcBlueprintNodeBootstrap.register();
        BlueprintStateTreeScriptExecutorBootstrap.register();
    }
}
