/*
 * A serializable copy of one stack frame, built from a StackWalker frame, with a check for whether
 * the frame is in the game's own packages.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class TaintStackFrame(
    val className: String,
    val methodName: String,
    val lineNumber: Int,
    val fileName: String?,
) {
    /** True for the game's own classes. */
    val isMCCode: Boolean get() = className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")

    companion object {
        // The four fields are copied as reported. StackWalker gives a negative line number when it
        // is unknown and a null file name when it is absent.
        fun fromStackFrame(frame: StackWalker.StackFrame): TaintStackFrame =
            TaintStackFrame(frame.className, frame.methodName, frame.lineNumber, frame.fileName)
    }
}
