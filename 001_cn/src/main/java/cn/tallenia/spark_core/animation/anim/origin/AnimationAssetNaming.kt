/*
 * Checks animation asset file names and converts between a file's stem and the qualified animation
 * names inside it. Each public method strips directories through baseName first, so a full path
 * and a bare name give the same answer. For example, "models/walk.animation.json" has stem "walk"
 * and qualifies "run" as "walk.run".
 */
package cn.tallenia.spark_core.animation.anim.origin

/**
 * 动画资源命名规则：文件名为 `名称.animation.json`，
 * 其中的动画完整名称为 `名称.内部名称`。
 */
object AnimationAssetNaming {

    const val FILE_SUFFIX = ".animation.json"

    fun isAnimationFile(fileName: String): Boolean =
        baseName(fileName).endsWith(FILE_SUFFIX, ignoreCase = true)

    fun fileStem(fileName: String): String {
        val base = baseName(fileName)
        // The suffix test ignores case, so "Walk.ANIMATION.JSON" passes and dropLast still removes
        // exactly the suffix length.
        require(isAnimationFile(base)) { "动画文件名必须以 $FILE_SUFFIX 结尾: $fileName" }
        return base.dropLast(FILE_SUFFIX.length).also {
            require(it.isNotBlank()) { "动画文件名缺少名称: $fileName" }
        }
    }

    fun qualify(fileName: String, innerName: String): String {
        require(innerName.isNotBlank()) { "动画内部名称不能为空" }
        return "${fileStem(fileName)}.$innerName"
    }

    fun innerName(fileName: String, qualifiedName: String): String {
        val prefix = "${fileStem(fileName)}."
        // Unlike the suffix, the stem prefix must match case exactly; "walk." alone fails because
        // at least one character must follow the dot.
        require(qualifiedName.startsWith(prefix) && qualifiedName.length > prefix.length) {
            "动画名称与来源文件不一致: $qualifiedName"
        }
        return qualifiedName.removePrefix(prefix)
    }

    private fun baseName(fileName: String): String =
        fileName.replace('\\', '/').substringAfterLast('/')
}
