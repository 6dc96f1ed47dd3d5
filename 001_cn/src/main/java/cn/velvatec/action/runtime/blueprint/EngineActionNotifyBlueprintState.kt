package cn.velvatec.action.runtime.blueprint

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext

/**
 * The blueprint engine's context of the last frame, passed as parent context to the next one.
 */
class EngineActionNotifyBlueprintState(val context: NodeContext) : ActionNotifyBlueprintState
