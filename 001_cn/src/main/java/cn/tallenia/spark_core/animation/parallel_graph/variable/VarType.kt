package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 变量值类型。
 */
enum class VarType {
    FLOAT,
    INTEGER,
    BOOLEAN,
    STRING,
    VECTOR3,    // joml Vector3f / Vec3
    QUATERNION, // joml Quaternionf
    POSE,
    /**
     * ANY is accepted against every type by VarTypeUtils.isCompatible, in either position.
     */
    ANY
}
