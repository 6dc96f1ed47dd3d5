package cn.velvatec.action.runtime.blueprint

/**
 * What a notify graph run leaves for the next frame of the same window.
 */
interface ActionNotifyBlueprintState
