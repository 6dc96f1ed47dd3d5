/*
 * Keeps the IkVectorSpace name usable from this package as a deprecated alias for
 * SpaceConversion.IkVectorSpace.
 */
@file:JvmName("IkVectorSpaceKt")

package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.util.math.SpaceConversion

@Deprecated("Use SpaceConversion.IkVectorSpace instead", ReplaceWith("SpaceConversion.IkVectorSpace", "cn.tallenia.spark_core.util.math.SpaceConversion"))
typealias IkVectorSpace = SpaceConversion.IkVectorSpace
