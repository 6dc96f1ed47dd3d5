/*
 * Lists the ways a solved segment can be written back to its bone.
 */
package cn.tallenia.spark_core.animation.ik.virtual

enum class WriteBackPolicy {
    ROTATION_ONLY,
    ROOT_TRANSLATION_PLUS_ROTATION,
    FULL_COMPONENT_RETARGET,
    HELPER_BONE
}
