/*
 * Performs one-time startup wiring: it registers the five blueprint node groups that state-tree
 * scripts use, then publishes the blueprint executor to StateTreeScriptExecutorRegistry. The node
 * groups are registered before the executor, so the executor is only published once those node
 * groups have been registered.
 */
package cn.velvatec.blueprint.mgmc.state_tree;

import cn.velvatec.blueprint.mgmc.nodes.animation.BlueprintAnimationGraphNodes;
import cn.velvatec.blueprint.mgmc.nodes.notify.BlueprintAnimNotifyNodes;
import cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeFieldNodes;
import cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeNodes;
import cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeOperationNodes;
import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScriptExecutor;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutorRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers MGMC Blueprint nodes required by state_tree and the state_tree executor.
 */
public final class BlueprintStateTreeScriptExecutorBootstrap {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    
    private BlueprintStateTreeScriptExecutorBootstrap() {
    }
    
    public static void register() {
        // compareAndSet makes later or concurrent calls return without registering anything twice.
        if (!REGISTERED.compareAndSet(false, true)) return;
        BlueprintStateTreeNodes.register();
        BlueprintStateTreeFieldNodes.register();
        BlueprintStateTreeOperationNodes.register();
        BlueprintAnimationGraphNodes.register();
        BlueprintAnimNotifyNodes.register();
        StateTreeScriptExecutorRegistry.register(BlueprintStateTreeScriptExecutor.INSTANCE);
    }
}
