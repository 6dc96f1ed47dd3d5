/*
 * Parses SCXML state-tree definitions from a string into an SCXML wrapper holding the Apache
 * Commons model, tree metadata, static-check warnings and per-node selection metadata.
 * parseFromString drives everything: it strips the spark:metadata block and reads the rest with
 * SCXMLReader under a temporary context class loader so the custom action tags resolve. It then
 * rewrites transition event names in place, pulls metadata from the raw text, checks leaf states
 * and merges selection strategies with any definition already in StateTreeDefinitionRepository.
 * Much of the extra data comes from regular expressions over the raw XML, and model lookups often
 * go through reflection that falls back to empty results.
 */
package cn.velvatec.state_tree.parser

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.action.AnimationAction
import cn.velvatec.state_tree.action.DelayAction
import cn.velvatec.state_tree.action.DisplayTextAction
import cn.velvatec.state_tree.action.JavaScriptAction
import cn.velvatec.state_tree.action.MolangAction
import cn.velvatec.state_tree.action.ScriptExecutorAction
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.model.ParserWarning
import cn.velvatec.state_tree.model.SCXML
import cn.velvatec.state_tree.model.SelectionStrategy
import cn.velvatec.state_tree.model.StateNodeMetadata
import cn.velvatec.state_tree.model.StateTreeMetadata
import cn.velvatec.state_tree.model.WarningCode
import cn.velvatec.state_tree.model.WarningLevel
import net.minecraft.resources.ResourceLocation
import org.apache.commons.scxml2.io.SCXMLReader
import org.apache.commons.scxml2.model.CustomAction
import org.apache.commons.scxml2.model.EnterableState
import org.apache.commons.scxml2.model.Transition
import org.apache.commons.scxml2.model.TransitionalState
import java.io.StringReader

/**
 * SCXML 解析器
 * 使用 Apache Commons SCXML 解析
 */
object StateTreeParser {


    /**
     * Namespace under which the six custom action tags below are registered, so SCXMLReader builds
     * elements with these local names in this namespace as the listed action classes.
     */
    private const val CUSTOM_ACTION_NS = "urn:spark-core:scxml"
    private val CUSTOM_ACTIONS = listOf(
        CustomAction(CUSTOM_ACTION_NS, "javascript", JavaScriptAction::class.java),
        CustomAction(CUSTOM_ACTION_NS, "molang", MolangAction::class.java),
        CustomAction(CUSTOM_ACTION_NS, "animation", AnimationAction::class.java),
        CustomAction(CUSTOM_ACTION_NS, "delay", DelayAction::class.java),
        CustomAction(CUSTOM_ACTION_NS, "displayText", DisplayTextAction::class.java),
        CustomAction(CUSTOM_ACTION_NS, "script", ScriptExecutorAction::class.java)
    )

    /**
     * Builds a loader whose parent is the SCXML library's loader; a class the parent chain cannot
     * find is retried on the mod's loader. If that also fails, or the mod loader is null, the
     * original ClassNotFoundException is rethrown.
     */
    private fun compositeClassLoader(): ClassLoader {
        val libCl = SCXMLReader::class.java.classLoader
        val modCl = this::class.java.classLoader
        // 先从 SCXML 库的类加载器查找，找不到时回退到模组的类加载器
        return object : ClassLoader(libCl) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                return try {
                    super.loadClass(name, resolve)
                } catch (e: ClassNotFoundException) {
                    modCl?.loadClass(name) ?: throw e
                }
            }
        }
    }

    /**
     * Builds the reader configuration with the path resolver and custom actions, then sets two
     * private fields by reflection so custom action classes load through the mod's loader instead
     * of the context loader. Each reflective step is wrapped on its own and every Throwable is
     * ignored, so if a field is absent that setting simply stays as constructed.
     */
    private fun createConfiguration(pathResolver: StateTreePathResolver): SCXMLReader.Configuration {
        val configuration = SCXMLReader.Configuration(null, pathResolver, CUSTOM_ACTIONS)
        try {
            val clField = configuration.javaClass.getDeclaredField("customActionClassLoader")
            clField.isAccessible = true
            clField.set(configuration, this::class.java.classLoader)
        } catch (_: Throwable) {
        }

        try {
            val useCclField = configuration.javaClass.getDeclaredField("useContextClassLoaderForCustomActions")
            useCclField.isAccessible = true
            useCclField.set(configuration, false)
        } catch (_: Throwable) {
        }

        return configuration
    }

    /**
     * Any exception from reading, checking or storing is logged and rethrown wrapped in a
     * RuntimeException, so callers see one exception type. Because the repository put is the last
     * step, a failed parse stores nothing; register = false parses without storing.
     */
    fun parseFromString(xmlContent: String, resourceLocation: ResourceLocation, register: Boolean = true): SCXML {
        try {
            // Only the SCXML reader gets the stripped text; every later extraction step receives
            // the full xmlContent, metadata block included.
            val readerContent = scxmlReaderContent(xmlContent)
            val pathResolver = StateTreePathResolver(resourceLocation)
            val configuration = createConfiguration(pathResolver)
            val thread = Thread.currentThread()
            // The previous context loader is saved and restored in finally, so the composite
            // loader is installed only for the read call, even when the read throws.
            val oldCl = thread.contextClassLoader
            thread.contextClassLoader = compositeClassLoader()
            val model: org.apache.commons.scxml2.model.SCXML = try {
                SCXMLReader.read(StringReader(readerContent), configuration)
            } finally {
                thread.contextClassLoader = oldCl
            }

            // Event normalization must come before performStaticChecks, because
            // hasCompletionHandling reads the same Transition objects and compares their event
            // strings by name.
            normalizeTransitionEvents(model)
            val metadata = normalizeMetadata(extractMetadata(model, xmlContent))
            val warnings = performStaticChecks(model, xmlContent)
            // Runs before the put below, so the repository lookup inside returns the definition
            // previously registered for this resource location, not the one being built.
            val nodeMetadataMap = buildNodeMetadata(model, xmlContent, resourceLocation)
            val scxml = SCXML(resourceLocation, model, metadata, xmlContent, warnings, nodeMetadataMap)
            if (register) {
                StateTreeDefinitionRepository.put(scxml)
            }
            return scxml
        } catch (e: Exception) {
            DbeNpc.LOGGER.error("Failed to parse SCXML from string", e)
            throw RuntimeException("SCXML parsing failed", e)
        }
    }

    /**
     * Removes each spark:metadata element with its content, case-insensitively; the lazy match
     * ends at the first closing tag, and the word boundary keeps longer tag names from matching.
     * Example: "<scxml><spark:metadata><name>A</name></spark:metadata><state id=\"s\"/></scxml>"
     * becomes "<scxml><state id=\"s\"/></scxml>".
     */
    private fun scxmlReaderContent(xmlContent: String): String {
        return xmlContent.replace(
            Regex("<spark:metadata\\b[^>]*>[\\s\\S]*?</spark:metadata>", setOf(RegexOption.IGNORE_CASE)),
            ""
        )
    }

    private fun normalizeMetadata(metadata: StateTreeMetadata): StateTreeMetadata {
        // Only enabledEvents is rewritten, to the canonical names from StateTreeEventAliases;
        // every other field is copied unchanged.
        return metadata.copy(enabledEvents = StateTreeEventAliases.canonicalNames(metadata.enabledEvents))
    }

    private fun normalizeTransitionEvents(model: org.apache.commons.scxml2.model.SCXML) {
        // Starts at the root's children and recurses through collectNormalizedTransitions, so
        // transitions on every nested state are rewritten in place.
        childStatesOf(model).forEach { node -> collectNormalizedTransitions(node) }
    }

    private fun normalizeTransitionEvent(transition: Transition) {
        // A transition without an event is skipped, and the normalized list is written back only
        // when it is non-blank and differs, so a normalization that yields blank keeps the
        // original text.
        val event = transition.event ?: return
        val normalized = StateTreeEventAliases.normalizeEventList(event)
        if (normalized.isNotBlank() && normalized != event) {
            transition.event = normalized
        }
    }

    /**
     * Only the root and TransitionalState instances supply children; anything else, or a null
     * children list, gives an empty collection, which ends every recursion that uses this.
     */
    private fun childStatesOf(obj: Any?): Collection<EnterableState> {
        return when (obj) {
            is org.apache.commons.scxml2.model.SCXML -> obj.children ?: emptyList()
            is TransitionalState -> obj.children ?: emptyList()
            else -> emptyList()
        }
    }

    private fun extractMetadata(model: org.apache.commons.scxml2.model.SCXML, xmlContent: String): StateTreeMetadata {
        // The spark:metadata tag wins; only when it is missing or its parsing throws does the
        // fallback use the model's initial state id as name and comment lines such as <!--
        // version: 2.0 --> from the raw text. Fields the fallback does not pass keep the
        // constructor's defaults.
        return extractMetadataFromTag(xmlContent) ?: StateTreeMetadata(
            name = model.initial ?: "Unknown",
            description = extractDescription(xmlContent),
            version = extractVersion(xmlContent),
            tickFrequency = extractTickFrequency(xmlContent),
            enabledEvents = extractEnabledEvents(xmlContent)
        )
    }

    /**
     * Each field comes from a child tag of the first spark:metadata block, with a default when
     * absent or unparseable. Example: tickFrequency "abc" fails toIntOrNull and becomes 1;
     * clientSide "TRUE" fails the case-sensitive toBooleanStrictOrNull and becomes true.
     */
    private fun extractMetadataFromTag(xmlContent: String): StateTreeMetadata? {
        return try {
            val metadataPattern =
                Regex("<spark:metadata[^>]*>([\\s\\S]*?)</spark:metadata>", RegexOption.IGNORE_CASE)
            val match = metadataPattern.find(xmlContent) ?: return null
            val metadataContent = match.groupValues[1]

            val name = extractTagValue(metadataContent, "name") ?: "Unknown"
            val description = extractTagValue(metadataContent, "description") ?: "No description"
            val version = extractTagValue(metadataContent, "version") ?: "1.0.0"
            val author = extractTagValue(metadataContent, "author") ?: "Unknown"
            val tickFrequency = extractTagValue(metadataContent, "tickFrequency")?.toIntOrNull() ?: 1
            val clientSide = extractTagValue(metadataContent, "clientSide")?.toBooleanStrictOrNull() ?: true
            val serverSide = extractTagValue(metadataContent, "serverSide")?.toBooleanStrictOrNull() ?: false
            // List fields are comma separated, trimmed, with empties dropped and duplicates
            // merged: "a, b,,a" gives {"a", "b"}. The four blocks below follow the same steps.
            val enabledEvents = extractTagValue(metadataContent, "enabledEvents")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet() ?: emptySet()
            val requiredComponents = extractTagValue(metadataContent, "requiredComponents")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet() ?: emptySet()
            val tags = extractTagValue(metadataContent, "tags")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet() ?: emptySet()
            val applicableEntityTypes = extractTagValue(metadataContent, "applicableEntityTypes")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet() ?: emptySet()
            val excludedEntityTypes = extractTagValue(metadataContent, "excludedEntityTypes")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet() ?: emptySet()
            // Datamodel defaults are searched in the whole document, not just the metadata block,
            // while state variable defaults come only from inside the metadata block.
            val stableVariableDefaults = extractDatamodelDefaults(xmlContent)
            val stateVariableDefaults = extractStateVariableDefaults(metadataContent)

            StateTreeMetadata(
                name = name,
                description = description,
                version = version,
                author = author,
                tickFrequency = tickFrequency,
                clientSide = clientSide,
                serverSide = serverSide,
                enabledEvents = enabledEvents,
                requiredComponents = requiredComponents,
                tags = tags,
                applicableEntityTypes = applicableEntityTypes,
                excludedEntityTypes = excludedEntityTypes,
                stableVariableDefaults = stableVariableDefaults,
                stateVariableDefaults = stateVariableDefaults
            )
        } catch (e: Exception) {
            // Returning null makes extractMetadata fall back to the comment-based metadata instead
            // of failing the parse.
            DbeNpc.LOGGER.warn("Failed to parse spark:metadata tag", e)
            null
        }
    }

    private fun extractTagValue(content: String, tagName: String): String? {
        // Case-insensitive match on the first occurrence only; the lazy group stops at the first
        // matching closing tag, and the result is the trimmed inner text, or null when the tag is
        // absent.
        val pattern = Regex("<$tagName[^>]*>([\\s\\S]*?)</$tagName>", RegexOption.IGNORE_CASE)
        return pattern.find(content)?.groupValues?.get(1)?.trim()
    }

    private fun extractDatamodelDefaults(xmlContent: String): Map<String, String> {
        val content = extractTagValue(xmlContent, "datamodel") ?: return emptyMap()
        return extractDataDefaults(content)
    }

    private fun extractStateVariableDefaults(metadataContent: String): Map<String, Map<String, String>> {
        // Each <state id=...> inside stateVariables maps to its data defaults; states without an
        // id or without any data are skipped, the LinkedHashMap keeps document order, and a
        // repeated id overwrites the earlier entry.
        val content = extractTagValue(metadataContent, "stateVariables") ?: return emptyMap()
        val result = LinkedHashMap<String, Map<String, String>>()
        Regex("<state\\b([^>]*)>([\\s\\S]*?)</state>", RegexOption.IGNORE_CASE)
            .findAll(content)
            .forEach { match ->
                val stateId = extractAttribute(match.groupValues[1], "id") ?: return@forEach
                val variables = extractDataDefaults(match.groupValues[2])
                if (variables.isNotEmpty()) {
                    result[stateId] = variables
                }
            }
        return result
    }

    /**
     * Each <data> tag contributes id to expr: <data id="hp" expr="10"/> gives "hp" to "10", a
     * missing expr gives an empty string, and a tag without id is skipped. A repeated id keeps its
     * first position but takes the last value.
     */
    private fun extractDataDefaults(content: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        Regex("<data\\b([^>]*)/?>", RegexOption.IGNORE_CASE)
            .findAll(content)
            .forEach { match ->
                val attrs = match.groupValues[1]
                val id = extractAttribute(attrs, "id") ?: return@forEach
                result[id] = extractAttribute(attrs, "expr") ?: ""
            }
        return result
    }

    private fun extractAttribute(attrs: String, name: String): String? {
        // The backreference requires the closing quote to match the opening one, and the word
        // boundary keeps "id" from matching inside "uid": for attrs ` uid="x" id='y'` the result
        // is "y".
        val pattern = Regex("\\b${Regex.escape(name)}\\s*=\\s*(['\"])(.*?)\\1", RegexOption.IGNORE_CASE)
        return pattern.find(attrs)?.groupValues?.get(2)?.trim()
    }

    private fun extractDescription(xmlContent: String): String {
        val descPattern = Regex("<!--\\s*description:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)
        // The fallback default "No description" matches the tag-based default, while
        // extractVersion below falls back to "1.0" rather than the tag path's "1.0.0".
        return descPattern.find(xmlContent)?.groupValues?.get(1) ?: "No description"
    }

    private fun extractVersion(xmlContent: String): String {
        val versionPattern = Regex("<!--\\s*version:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)
        return versionPattern.find(xmlContent)?.groupValues?.get(1) ?: "1.0"
    }

    private fun extractTickFrequency(xmlContent: String): Int {
        // Only a run of digits is accepted; a value too large for Int fails toIntOrNull and yields
        // the default 1, as does a missing comment.
        val tickPattern = Regex("<!--\\s*tick_frequency:\\s*(\\d+)\\s*-->", RegexOption.IGNORE_CASE)
        return tickPattern.find(xmlContent)?.groupValues?.get(1)?.toIntOrNull() ?: 1
    }

    private fun extractEnabledEvents(xmlContent: String): Set<String> {
        val eventsPattern = Regex("<!--\\s*enabled_events:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)
        // With no enabled_events comment the empty string splits to one blank entry, which the
        // filter removes, giving an empty set.
        val eventsStr = eventsPattern.find(xmlContent)?.groupValues?.get(1) ?: ""
        return eventsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    // 视为可完成工作的动作类型（小写前缀）
    private val KNOWN_COMPLETABLE_KINDS = setOf(
        "task", "animation", "animationpriority", "script", "javascript", "molang", "action"
    )

    private fun looksCompletableAction(kind: String): Boolean {
        if (kind.isBlank()) return true
        if (KNOWN_COMPLETABLE_KINDS.isEmpty()) return true
        val lower = kind.lowercase()
        return KNOWN_COMPLETABLE_KINDS.any { lower == it || lower.startsWith(it) } || true
    }

    /**
     * Uses the first public method named getActions or getActionsList, ignoring case; a null
     * holder, a missing method, a failing call or a non-collection result all give an empty list,
     * and null elements are dropped.
     */
    private fun actionsOf(onX: Any?): Collection<Any> {
        if (onX == null) return emptyList()
        val m =
            onX.javaClass.methods.firstOrNull { it.name.equals("getActions", true) || it.name.equals("getActionsList", true) }
        val raw = runCatching { m?.invoke(onX) }.getOrNull()
        return when (raw) {
            is Collection<*> -> raw.filterNotNull()
            else -> emptyList()
        }
    }

    /**
     * Collects the onEntry and onExit action lists by reflection; a state with no actions in
     * either is not completable, otherwise each action's simple class name is passed to
     * looksCompletableAction.
     */
    private fun hasCompletableWork(node: EnterableState): Boolean {
        return try {
            val onEntry = runCatching { node.javaClass.getMethod("getOnEntry").invoke(node) }.getOrNull()
            val onExit = runCatching { node.javaClass.getMethod("getOnExit").invoke(node) }.getOrNull()
            val actions = actionsOf(onEntry) + actionsOf(onExit)
            if (actions.isNotEmpty()) {
                actions.any { a ->
                    val kind = a.javaClass.simpleName ?: a.javaClass.name
                    looksCompletableAction(kind)
                }
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True when any transition's event equals OnStateCompleted, OnStateSucceeded or OnStateFailed,
     * or its target equals Root, Succeeded, Failed or Next, all ignoring case. The return true
     * inside the inline any exits this method directly; any reflection failure counts as no
     * handling.
     */
    private fun hasCompletionHandling(node: EnterableState): Boolean {
        return try {
            val transMethod = node.javaClass.methods.firstOrNull { it.name.startsWith("getTransitions", true) }
            val raw = runCatching { transMethod?.invoke(node) }.getOrNull()
            val transitions = when (raw) {
                is Collection<*> -> raw.filterNotNull()
                else -> emptyList()
            }
            transitions.any { t ->
                val trigger = runCatching {
                    t.javaClass.methods.firstOrNull { it.name.equals("getEvent", true) || it.name.equals("getTrigger", true) }
                        ?.invoke(t) as? String
                }.getOrNull()
                val completionTriggers = setOf("OnStateCompleted", "OnStateSucceeded", "OnStateFailed")
                if (trigger != null && completionTriggers.any { it.equals(trigger, true) }) return true
                val target = runCatching {
                    t.javaClass.methods.firstOrNull {
                        it.name.equals("getNext", true) || it.name.equals(
                            "getTarget",
                            true
                        ) || it.name.equals("getTo", true)
                    }?.invoke(t) as? String
                }.getOrNull()
                val specialTargets = setOf("Root", "Succeeded", "Failed", "Next")
                target != null && specialTargets.any { it.equals(target, true) }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 静态检查：有可完成工作但没有完成转移的 leaf，产生 WarningCode.LEAF_NO_COMPLETION_TRANSITION
     */
    private fun performStaticChecks(model: org.apache.commons.scxml2.model.SCXML, xmlContent: String): List<ParserWarning> {
        // Leaves are states with no child states; states without an id are ignored. Warnings added
        // before an exception are kept, because the catch only logs and the list collected so far
        // is returned.
        val warnings = mutableListOf<ParserWarning>()
        try {
            val topLevel = childStatesOf(model).filterIsInstance<EnterableState>()
            val leafIds = mutableSetOf<String>()
            val leafNodes = mutableMapOf<String, EnterableState>()

            fun collectLeaves(node: EnterableState) {
                val children = childStatesOf(node).filterIsInstance<EnterableState>()
                if (children.isEmpty()) {
                    node.id?.let {
                        leafIds.add(it)
                        leafNodes[it] = node
                    }
                } else {
                    children.forEach { collectLeaves(it) }
                }
            }

            topLevel.forEach { collectLeaves(it) }

            for (leaf in leafIds) {
                val node = leafNodes[leaf]
                var completable = node?.let { hasCompletableWork(it) } ?: false
                if (!completable) {
                    // Fallback when the model shows no completable work: the raw body of the first
                    // state element with this double-quoted id is scanned for action tag openings,
                    // so a leaf whose body contains "<animation name=..." counts as completable.
                    val statePattern = Regex("<state[^>]*id\\s*=\\s*\"${Regex.escape(leaf)}\"[^>]*>([\\s\\S]*?)</state>", RegexOption.IGNORE_CASE)
                    val inner = statePattern.find(xmlContent)?.groupValues?.get(1) ?: ""
                    val hasActionTags = listOf("animation", "animationPriority", "script", "javascript", "molang", "task")
                        .any { tag -> inner.contains("<$tag", ignoreCase = true) }
                    completable = hasActionTags
                }

                if (completable) {
                    // The warning uses the leaf id as both location and autoFix value.
                    val hasHandling = leafNodes[leaf]?.let { hasCompletionHandling(it) } ?: false
                    if (!hasHandling) {
                        warnings += ParserWarning(
                            code = WarningCode.LEAF_NO_COMPLETION_TRANSITION,
                            level = WarningLevel.WARN,
                            message = "Leaf state has completable work but no completion transition; may cause unintended root re-entry.",
                            location = leaf,
                            autoFix = leaf
                        )
                    }
                }
            }
        } catch (e: Exception) {
            DbeNpc.LOGGER.warn("Static checks failed for SCXML parsing", e)
        }
        return warnings
    }

    private fun buildNodeMetadata(model: org.apache.commons.scxml2.model.SCXML, xmlContent: String, resourceLocation: ResourceLocation): Map<String, StateNodeMetadata> {
        // Existing metadata is read only for ids still present in the current model, so entries
        // for states removed from the document are not carried into the result.
        val existing = StateTreeDefinitionRepository.get(resourceLocation)?.nodeMetadata ?: emptyMap()
        val result = mutableMapOf<String, StateNodeMetadata>()
        val topLevel = childStatesOf(model).filterIsInstance<EnterableState>()
        fun collectNodeMetadata(node: EnterableState) {
            node.id?.let { id ->
                if (id.isNotBlank()) {
                    val parsedStr = findSelectionStringForState(node, xmlContent, id)
                    val parsed = parseSelectionStrategy(parsedStr)
                    val existingMeta = existing[id]
                    // A parsed strategy overrides the stored one, and a null parse keeps it; a
                    // state with no stored entry gets one only when a strategy was actually
                    // parsed.
                    if (existingMeta != null) {
                        val strategy = parsed ?: existingMeta.selectionStrategy
                        result[id] = existingMeta.copy(selectionStrategy = strategy)
                    } else {
                        if (parsed != null) {
                            result[id] = StateNodeMetadata(selectionStrategy = parsed)
                        }
                    }
                }
            }
            childStatesOf(node).filterIsInstance<EnterableState>().forEach { collectNodeMetadata(it) }
        }
        topLevel.forEach { collectNodeMetadata(it) }
        return result
    }

    // 声明选择策略时可用的属性键名
    private val selectionKeys = listOf(
        "selectionStrategy","selection","selector","selection-behavior","selection_behavior","selection_strategy"
    )

    /**
     * 探测 EnterableState 节点上声明的选择策略字符串。
     * 返回原始字符串，不解析为枚举。
     */
    private fun findSelectionStringForState(node: EnterableState, xmlContent: String, stateId: String): String? {
        // 1) 尝试从模型对象的属性集合中读取（反射可调用多个命名）
        try {
            val candidateMethodNames = listOf("getAnyAttributes", "getOtherAttributes", "getAttributes", "getAnyAttribute", "getExtendedAttributes")
            // Candidate methods are tried in list order, and the first map entry whose key
            // isSelectionKey accepts wins, returning its value as a string; reflection failures
            // just move on to the text scan.
            for (mname in candidateMethodNames) {
                val m = node.javaClass.methods.firstOrNull { it.name.equals(mname, true) }
                val raw = runCatching { m?.invoke(node) }.getOrNull()
                if (raw is Map<*, *>) {
                    for ((k, v) in raw) {
                        if (k == null) continue
                        val key = k.toString()
                        if (isSelectionKey(key)) return v?.toString()
                    }
                }
            }
        } catch (_: Exception) {}

        // 2) 扫描 state 标签的开标签属性（带命名空间或无命名空间）
        val openingTag = Regex("<state[^>]*id\\s*=\\s*\"${Regex.escape(stateId)}\"[^>]*>", RegexOption.IGNORE_CASE).find(xmlContent)?.value
        // Keys are tried in selectionKeys order, double-quoted before single-quoted. Example: for
        // <state id="a" selection_behavior='random'> the first four keys fail, since "selection"
        // is followed by "_" rather than "=", and selection_behavior matches 'random'.
        if (openingTag != null) {
            for (key in selectionKeys) {
                val dq = Regex("${Regex.escape(key)}\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(openingTag)
                if (dq != null) return dq.groupValues[1].trim()
                val sq = Regex("${Regex.escape(key)}\\s*=\\s*'([^']+)'", RegexOption.IGNORE_CASE).find(openingTag)
                if (sq != null) return sq.groupValues[1].trim()
            }
        }

        // 3) 支持 SCXML 风格的 <meta name="selectionStrategy">value</meta> 或 <param name=... value=... /> 或 <param name=...>value</param>
        val statePattern = Regex("<state[^>]*id\\s*=\\s*\"${Regex.escape(stateId)}\"[^>]*>([\\s\\S]*?)</state>", RegexOption.IGNORE_CASE)
        // Last source: meta or param elements inside the state body, where the body ends at the
        // first closing state tag. For each key a meta element is checked, then a param with a
        // value attribute, then a param with inner text.
        val inner = statePattern.find(xmlContent)?.groupValues?.get(1) ?: ""
        if (inner.isNotBlank()) {
            for (key in selectionKeys) {
                val metaRegex = Regex("<meta[^>]*?(?:name|key)\\s*=\\s*\"${Regex.escape(key)}\"[^>]*>([\\s\\S]*?)</meta>", RegexOption.IGNORE_CASE)
                metaRegex.find(inner)?.let { return it.groupValues[1].trim() }
                val paramValRegex = Regex("<param[^>]*?(?:name|key)\\s*=\\s*\"${Regex.escape(key)}\"[^>]*?value\\s*=\\s*\"([^\"]+)\"[^>]*/?>", RegexOption.IGNORE_CASE)
                paramValRegex.find(inner)?.let { return it.groupValues[1].trim() }
                val paramInnerRegex = Regex("<param[^>]*?(?:name|key)\\s*=\\s*\"${Regex.escape(key)}\"[^>]*>([\\s\\S]*?)</param>", RegexOption.IGNORE_CASE)
                paramInnerRegex.find(inner)?.let { return it.groupValues[1].trim() }
            }
        }
        return null
    }

    private fun isSelectionKey(k: String): Boolean {
        // Lowercases and strips underscores, hyphens and whitespace on both sides, so
        // "Selection-Strategy" and "SELECTION_STRATEGY" both reduce to "selectionstrategy" and
        // match.
        val norm = k.lowercase().replace(Regex("[_\\-\\s]+"), "")
        return selectionKeys.any { it.lowercase().replace(Regex("[_\\-\\s]+"), "") == norm }
    }

    /**
     * Trims, lowercases and collapses each run of spaces, underscores or hyphens into one
     * underscore before matching aliases. Example: "Highest Utility" becomes "highest_utility" and
     * "HighestUtility" becomes "highestutility", both HIGHEST_UTILITY; an unknown or blank value
     * returns null.
     */
    private fun parseSelectionStrategy(raw: String?): SelectionStrategy? {
        if (raw == null) return null
        val s = raw.trim().lowercase()
        if (s.isBlank()) return null
        return when (s.replace(Regex("[\\s_\\-]+"), "_")) {
            "follow_transitions", "follow", "try_follow_transitions" -> SelectionStrategy.FOLLOW_TRANSITIONS
            "try_select_children_with_highest_utility", "with_highest_utility", "highestutility", "highest_utility" -> SelectionStrategy.HIGHEST_UTILITY
            "ordered", "try_select_children_in_order", "order", "inorder" -> SelectionStrategy.ORDERED
            "random", "try_select_children_at_random" -> SelectionStrategy.RANDOM
            "weighted", "try_select_children_at_random_weighted_by_utility", "random_weighted_by_utility", "weighted_random" -> SelectionStrategy.WEIGHTED_RANDOM
            "none" -> SelectionStrategy.NONE
            "try_enter", "tryenter" -> SelectionStrategy.TRY_ENTER
            else -> null
        }
    }

    private fun collectNormalizedTransitions(node: EnterableState) {
        // Depth-first: a state's own transitions are rewritten before its children are visited,
        // and states that are not TransitionalState have no transitions to rewrite.
        if (node is TransitionalState) {
            node.transitionsList?.forEach { transition -> normalizeTransitionEvent(transition) }
        }
        childStatesOf(node).forEach { child -> collectNormalizedTransitions(child) }
    }
}
