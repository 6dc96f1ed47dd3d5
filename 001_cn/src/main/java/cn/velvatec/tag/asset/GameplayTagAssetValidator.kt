/*
 * Gathers every problem in a tag library asset rather than stopping at the first. Tags are checked
 * before redirects so that redirect sources which are still active tags can be warned about. Only
 * fully accepted redirects enter the loop search.
 */
package cn.velvatec.tag.asset

class GameplayTagAssetValidator {
    fun validate(asset: GameplayTagLibraryAsset): GameplayTagAssetValidation {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        if (asset.id.isBlank()) errors += "标签文件 ID 不能为空。"
        if (asset.schemaVersion != GameplayTagLibraryAsset.CURRENT_SCHEMA_VERSION) {
            errors += "不支持的标签文件版本：${asset.schemaVersion}。"
        }

        // Invalid names never enter, so they draw no warning later.
        val activeNames = linkedSetOf<String>()
        val activeFolded = linkedMapOf<String, String>()
        asset.tags.forEach { definition ->
            val name = GameplayTagNameRules.clean(definition.name)
            if (!GameplayTagNameRules.isValid(name)) {
                errors += "标签名称不合法：$name"
                return@forEach
            }
            if (!activeNames.add(name)) errors += "标签重复：$name"
            val folded = name.lowercase()
            // putIfAbsent keeps the first spelling, so Ability.Fire then ability.fire is an error,
            // while an exact repeat is left to the duplicate check.
            if (activeFolded.putIfAbsent(folded, name) != null && activeFolded[folded] != name) {
                errors += "标签不能只靠大小写区分：${activeFolded[folded]} / $name"
            }
        }

        val redirectNames = linkedSetOf<String>()
        val redirectFolded = linkedMapOf<String, String>()
        val redirectTargets = linkedMapOf<String, String>()
        asset.redirects.forEach { redirect ->
            val from = GameplayTagNameRules.clean(redirect.from)
            val to = GameplayTagNameRules.clean(redirect.to)
            if (!GameplayTagNameRules.isValid(from) || !GameplayTagNameRules.isValid(to)) {
                errors += "标签迁移名称不合法：$from -> $to"
            } else if (from == to) {
                errors += "标签不能迁移到自身：$from"
            } else if (!redirectNames.add(from)) {
                errors += "标签迁移来源重复：$from"
            } else {
                val folded = from.lowercase()
                if (redirectFolded.putIfAbsent(folded, from) != null && redirectFolded[folded] != from) {
                    errors += "标签迁移来源不能只靠大小写区分：${redirectFolded[folded]} / $from"
                } else {
                    redirectTargets[from] = to
                }
            }
            // Runs whatever the branch above decided, even for rejected redirects.
            if (from in activeNames) warnings += "迁移来源仍然是活动标签：$from"
        }
        // Follow each redirect chain; revisiting a name means the chain loops.
        redirectTargets.keys.forEach { start ->
            val seen = linkedSetOf<String>()
            var current = start
            // A chain that reaches a name which is no redirect source ends without error.
            while (seen.add(current)) current = redirectTargets[current] ?: return@forEach
            // For example, with A->B and B->A, starting from A the seen set grows to {A, B}, then
            // adding A again fails. Both starts report.
            errors += "标签迁移形成循环：$start"
        }

        // distinct drops repeats, such as one duplicate name listed three times.
        return GameplayTagAssetValidation(errors.distinct(), warnings.distinct())
    }
}
