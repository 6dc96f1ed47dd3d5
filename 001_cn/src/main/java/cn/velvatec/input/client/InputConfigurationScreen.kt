package cn.velvatec.input.client

/**
 * Marks the screens that edit input configuration, where the tag sidebar offers input tags.
 */
interface InputConfigurationScreen
