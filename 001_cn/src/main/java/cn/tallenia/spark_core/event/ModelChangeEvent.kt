package cn.tallenia.spark_core.event

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.ModelInstance
import net.neoforged.bus.api.Event

/**
 * Posted when an animatable's model is set, replaced or removed ([newModel] null).
 */
class ModelChangeEvent(
    val animatable: IAnimatable<*>,
    val oldModel: ModelInstance?,
    val newModel: ModelInstance?
) : Event()
