/*
 * Lets a model part hold an optional root part and a mutable pivot vector.
 */
package cn.tallenia.spark_core.animation.vanilla

import net.minecraft.client.model.geom.ModelPart
import org.joml.Vector3f

interface ITransformModelPart {
    var root: ModelPart?
    var pivot: Vector3f
}
