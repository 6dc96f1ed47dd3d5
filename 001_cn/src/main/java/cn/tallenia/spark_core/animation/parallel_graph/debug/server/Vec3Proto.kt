/*
 * Carries an x, y, z double vector for protobuf serialization, with field numbers 1 to 3.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class Vec3Proto(
    @ProtoNumber(1) val x: Double,
    @ProtoNumber(2) val y: Double,
    @ProtoNumber(3) val z: Double,
)
