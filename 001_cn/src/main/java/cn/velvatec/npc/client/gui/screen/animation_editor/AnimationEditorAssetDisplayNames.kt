/*
 * Derives display names for animation sources and animations, falling back to the raw file name or
 * qualified name whenever the naming helper throws.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.origin.AnimationAssetNaming

internal fun animationSourceDisplayName(sourceFile: String): String {
    // Backslashes become slashes so both path styles split alike, e.g. a\b\walk.json yields
    // walk.json before fileStem runs.
    val fileName = sourceFile
        .replace('\\', '/')
        .substringAfterLast('/')
    return runCatching { AnimationAssetNaming.fileStem(fileName) }.getOrDefault(fileName)
}

internal fun animationInnerDisplayName(sourceFiles: List<String>, qualifiedName: String): String {
    // Only an animation with exactly one source file is shortened; zero or several sources keep
    // the qualified name.
    val sourceFile = sourceFiles.singleOrNull() ?: return qualifiedName
    return runCatching { AnimationAssetNaming.innerName(sourceFile, qualifiedName) }.getOrDefault(qualifiedName)
}

internal fun AnimationEditorAsset.displayAnimationName(): String {
    return animationInnerDisplayName(sourceFiles, animationName)
}

internal fun AnimationEditorDocument.animationDisplayName(qualifiedName: String): String {
    return assets.firstOrNull { it.animationName == qualifiedName }
        ?.displayAnimationName()
        ?: qualifiedName
}

internal fun AnimationEditorDocument.currentAnimationDisplayName(): String {
    return animationDisplayName(currentAnimationName)
}
