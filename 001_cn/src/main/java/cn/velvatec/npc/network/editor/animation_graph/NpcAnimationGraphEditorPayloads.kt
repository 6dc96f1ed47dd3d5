/*
 * Handles the network side of animation graph editing: the server answers a graph list request,
 * and the client applies edit results. On the client, a returned blueprint is parsed and
 * registered in GraphRegistry first, and may be bound to the target entity. Only then are the
 * editor session, asset sidebar and current screen updated, and the blueprint editor opened when
 * asked. Server messages without CJK characters are turned into Chinese chat text, trying regex
 * templates first, then exact phrases, then keyword prefixes. Every text field goes through shared
 * read/write helpers with one length cap.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.blueprint.client.BlueprintEditorClient
import cn.velvatec.blueprint.client.SparkAnimationGraphAssetSidebar
import cn.velvatec.blueprint.client.SparkAnimationGraphBlueprintEditorSession
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphDefinitionParser
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidationException
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidator

import com.google.gson.JsonParser

import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

private val ANIMATION_GRAPH_NETWORK_LOGGER = DbeNpc.logger("AnimationGraphNetwork")

/**
 * Wraps the arguments in a request payload so the authoring service's listing logic can be reused,
 * then copies each result entry into a network entry and replies to the same player.
 */
internal fun sendAnimationGraphList(
    player: ServerPlayer,
    entityId: Int,
    graphRole: String,
    requestId: Long = 0L
) {
    val result = NpcAnimationGraphAuthoringService.listGraphs(
        player,
        C2SRequestNpcAnimationGraphListPayload(
            entityId,
            graphRole,
            requestId
        )
    )
    // requestId is echoed from the argument, not from the result, so the client can pair the reply
    // with its request; it is 0 when the caller gives none.
    PacketDistributor.sendToPlayer(
        player,
        S2CNpcAnimationGraphListPayload(
            result.entityId,
            result.graphRole,
            result.entries.map { entry ->
                NpcAnimationGraphListEntry(
                    entry.blueprintName,
                    entry.graphId,
                    entry.modelIndex,
                    entry.skeletonId,
                    entry.parentGraphIds
                )
            },
            result.message,
            requestId
        )
    )
}

fun applyAnimationGraphEditResult(payload: S2CNpcAnimationGraphEditResultPayload) {
    val clientHandlerStartedAt = System.nanoTime()
    val minecraft = Minecraft.getInstance()
    val level = minecraft.level
    val localEntityPresentBeforeApply = level?.getEntity(payload.entityId) != null
    val registerStartedAt = System.nanoTime()
    // A graph is registered only for a successful result that carries blueprint JSON; otherwise
    // clientGraphId stays null. It is also null when registration throws.
    val clientGraphId = if (payload.ok && payload.blueprintJson.isNotBlank()) registerClientGraph(payload) else null
    val registerMs = elapsedMillisSince(registerStartedAt)
    // Since && binds tighter than ||, the session is updated either on success with a blueprint or
    // whenever configJson is non-blank, even for a failed result.
    if (payload.ok && payload.blueprintJson.isNotBlank() || payload.configJson.isNotBlank()) {
        SparkAnimationGraphBlueprintEditorSession.remember(
            payload.entityId,
            payload.blueprintName,
            payload.configJson,
            payload.graphRole,
            clientGraphId?.toString()
        )
    }
    if (payload.saveResult) {
        SparkAnimationGraphAssetSidebar.applyServerSaveResult(
            payload.blueprintName,
            payload.ok,
            payload.configJson
        )
    }
    // The screen is captured before any editor opens; applied is only ever set for a workspace
    // screen and stays false otherwise.
    val previousScreen = minecraft.screen
    var applied = false
    if (previousScreen is NpcBasicEditorScreen) {
        previousScreen.applyAnimationGraphEditResult(payload)
    } else if (previousScreen is DbeWorkspaceScreen) {
        applied = previousScreen.applyPlayerAnimationGraphResult(payload)
    }
    val message = payload.message
    if (message.isNotBlank()) {
        minecraft.player?.sendSystemMessage(animationGraphChatComponent(message))
    }
    val requestedEditorParent = SparkAnimationGraphBlueprintEditorSession.consumeNextEditorParent(
        payload.entityId,
        payload.blueprintName,
        payload.graphRole
    )
    // A parent stored in the session for this entity, blueprint and role wins; otherwise the
    // current screen becomes the parent.
    val editorParent = requestedEditorParent
        ?: minecraft.screen
    // Opening is allowed only if a workspace accepted the result, or if the stored parent is the
    // very same instance still on screen, or, with no stored parent, if the NPC editor is showing.
    // Example: the player closed the stored parent screen meanwhile, so previousScreen differs and
    // the editor is not opened.
    val validOpenParent = if (previousScreen is DbeWorkspaceScreen) {
        applied
    } else if (requestedEditorParent != null) {
        requestedEditorParent === previousScreen
    } else {
        previousScreen is NpcBasicEditorScreen
    }
    // With openEditor false the block still runs, but editorOpened is forced true, so nothing
    // beyond the draft lookup happens.
    if (!payload.openEditor || validOpenParent) {
        val launchDraft = SparkAnimationGraphBlueprintEditorSession.blueprintDraftForGraph(clientGraphId?.toString())
        // Without a draft for this graph id, the editor starts from an empty string.
        val initialBlueprintJson = launchDraft?.blueprintJson.orEmpty()
        if (payload.openEditor) {
            ANIMATION_GRAPH_NETWORK_LOGGER.debug(
                "[AnimGraphOpenTrace] request blueprint={} ok={} graphId={} payloadRuntimeChars={} draftBlueprint={} draftGraphId={} initialChars={}",
                payload.blueprintName,
                payload.ok,
                clientGraphId,
                payload.blueprintJson.length,
                launchDraft?.blueprintName.orEmpty(),
                launchDraft?.graphId.orEmpty(),
                initialBlueprintJson.length
            )
        }
        val editorOpened = if (payload.openEditor) {
            BlueprintEditorClient.openMgmcBlueprint(
                editorParent,
                payload.blueprintName,
                initialJson = initialBlueprintJson,
                metadata = mapOf(
                    "asset_kind" to "spark_animation_graph",
                    "graph_role" to payload.graphRole
                )
            )
        } else {
            true
        }
        if (payload.openEditor) {
            ANIMATION_GRAPH_NETWORK_LOGGER.debug(
                "[AnimGraphOpenTrace] opened blueprint={} result={} initialChars={}",
                payload.blueprintName,
                editorOpened,
                initialBlueprintJson.length
            )
        }
        // On failure a workspace parent has its pending child navigation cancelled, and the player
        // is told the editor is unavailable.
        if (!editorOpened) {
            (editorParent as? DbeWorkspaceScreen)?.cancelChildNavigation()
            minecraft.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph.error.editor_unavailable", payload.blueprintName)
            )
        }
    }
}

/**
 * Returns the graph id whenever parsing and registration succeed, even if the later model
 * validation or player binding fails. In those cases the graph stays registered and the refresh
 * step is skipped. Any Throwable yields null after it is reported in chat.
 */
private fun registerClientGraph(payload: S2CNpcAnimationGraphEditResultPayload): ResourceLocation? {
    return try {
        val root = JsonParser.parseString(payload.blueprintJson)
        val definition = GraphDefinitionParser.parse(null, root)
        // An existing id is replaced in place, so resending the same graph does not register it
        // twice.
        if (GraphRegistry.contains(definition.id)) {
            GraphRegistry.replace(definition.id, definition)
        } else {
            GraphRegistry.register(definition)
        }
        if (payload.rebindClientEntity) {
            // Model index fallback order: the payload string if non-blank, then the definition's
            // model_index metadata, then the entity's current or default model. If all are null,
            // no binding happens.
            val stableModelIndex = payload.modelIndex
                .takeIf(String::isNotBlank)
                ?.let(ModelIndex::parse)
                ?: definition.metadata["model_index"]?.let(ModelIndex::parse)
                ?: modelIndexForClientEntity(payload.entityId)
            stableModelIndex?.let { modelIndex ->
                val validationFailure = clientGraphValidationMessage(definition, modelIndex)
                // An incompatible graph is unbound from this model index and the entity's parallel
                // graph is disabled. Because let is inline, the return leaves registerClientGraph.
                if (validationFailure != null) {
                    GraphRegistry.unbindModel(modelIndex)
                    disableClientEntityGraph(payload.entityId)
                    Minecraft.getInstance().player?.sendSystemMessage(Component.literal(validationFailure))
                    return definition.id
                }
                val level = Minecraft.getInstance().level
                val entity = level?.getEntity(payload.entityId)
                // Players bind through the player binding service; other entities bind by model
                // index, re-apply their model and switch their own controller to the graph.
                if (entity is Player) {
                    // A player whose runtime binding fails gets its graph disabled and a
                    // switch_failed message, and the function returns early.
                    if (!PlayerAnimationGraphBindingService.bindRuntime(entity, definition.id)) {
                        disableClientEntityGraph(payload.entityId)
                        Minecraft.getInstance().player?.sendSystemMessage(
                            Component.translatable(
                                "screen.dbe_npc.animation_graph.error.switch_failed",
                                definition.id
                            )
                        )
                        return definition.id
                    }
                } else {
                    // A non-player entity is bound by model index, its model is set again, and an
                    // animatable entity is also pointed explicitly at the graph id.
                    GraphRegistry.bindModel(modelIndex, definition.id)
                    rebindClientEntity(payload.entityId, modelIndex)
                    (entity as? IEntityAnimatable<*>)?.let { GraphAnimControllerBinding.bindExplicitGraph(it, definition.id) }
                }
            }
        }
        // Only client-side controllers that use this graph id are refreshed, tagged with a reload
        // reason string.
        if (payload.refreshClientControllers) {
            GraphRuntimeReloader.refreshControllersAffectedByGraph(
                definition.id,
                "npc_editor_animgraph_client_reload",
                side = GraphRuntimeReloader.RuntimeSide.CLIENT
            )
        }
        definition.id
    } catch (error: Throwable) {
        reportClientGraphRegistrationFailure(error)
        null
    }
}

/**
 * Returns null when the graph validates against the model, or a Chinese incompatibility message
 * naming graph and model. That message lists at most the first 3 validation errors, joined by ";
 * ". Other exceptions are reported by their message, or by the class name when the message is
 * null.
 */
private fun clientGraphValidationMessage(
    definition: ParallelGraphDefinition,
    modelIndex: ModelIndex
): String? {
    return try {
        GraphValidator.validateWithModel(definition, OModel.getOrEmpty(modelIndex))
        null
    } catch (error: Throwable) {
        if (error is GraphValidationException) {
            val details = error.errors.take(3).joinToString("; ") { localizeGraphValidationDetail(it.type.toString(), it.message) }
            "客户端动画图与模型不兼容：${definition.id} / $modelIndex：$details"
        } else {
            "客户端动画图与模型不兼容：${definition.id} / $modelIndex：${error.message ?: error.javaClass.simpleName}"
        }
    }
}

/**
 * Does nothing without a local player. Shows a summary, then up to 4 numbered validation details
 * with any node id appended. For 7 errors it prints 4 lines, then a notice passing 7 - 4 = 3.
 */
private fun reportClientGraphRegistrationFailure(error: Throwable) {
    val player = Minecraft.getInstance().player ?: return
    player.sendSystemMessage(
        Component.translatable(
            "screen.dbe_npc.animation_graph.error.client_register",
            error.message ?: error.javaClass.simpleName
        )
    )
    val validationError = error as? GraphValidationException ?: return
    validationError.errors.take(4).forEachIndexed { index, detail ->
        val node = detail.nodeId?.let { " 节点=$it" }.orEmpty()
        player.sendSystemMessage(
            Component.literal(
                "  ${index + 1}. ${localizeGraphValidationDetail(detail.type.toString(), detail.message)}$node"
            )
        )
    }
    if (validationError.errors.size > 4) {
        player.sendSystemMessage(
            Component.translatable(
                "screen.dbe_npc.animation_graph.error.more_validation",
                validationError.errors.size - 4
            )
        )
    }
}

/**
 * Used for server chat text so that every message passes through the same localization.
 */
fun animationGraphChatComponent(message: String): Component {
    return Component.literal(localizeAnimationGraphChatMessage(message))
}

/**
 * Matching uses the trimmed text, but blank or CJK-containing input returns the original message
 * untouched. Templates are tried in order and must match the whole string. Example: "Loaded
 * animation blueprint 'hero' as dbe:hero_main." becomes "已加载动画蓝图：hero（运行图：dbe:hero_main）".
 */
private fun localizeAnimationGraphChatMessage(message: String): String {
    val value = message.trim()
    // Messages that already contain CJK text are passed through unchanged.
    if (value.isBlank() || value.any { it.code in 0x4E00..0x9FFF }) {
        return message
    }
    match(value, """^Loaded animation blueprint '(.+)' as (.+)\.$""") {
        return "已加载动画蓝图：${it.groupValues[1]}（运行图：${it.groupValues[2]}）"
    }
    match(value, """^Created animation blueprint '(.+)' and loaded (.+)\.$""") {
        return "已创建并加载动画蓝图：${it.groupValues[1]}（运行图：${it.groupValues[2]}）"
    }
    match(value, """^Created animation graph (.+) as '(.+)'\.$""") {
        return "已创建动画图：${it.groupValues[1]}（蓝图：${it.groupValues[2]}）"
    }
    match(value, """^Copied animation graph (.+) as '(.+)' with (\d+) child graph\(s\)\.$""") {
        return "已复制动画图：${it.groupValues[1]} -> ${it.groupValues[2]}，包含 ${it.groupValues[3]} 个子图"
    }
    match(value, """^Copied animation graph (.+) and (\d+) subgraph\(s\) as (.+)\.$""") {
        return "已复制动画图：${it.groupValues[1]}，包含 ${it.groupValues[2]} 个子图，新 ID：${it.groupValues[3]}"
    }
    match(value, """^Deleted animation graph (.+) from '(.+)'\.$""") {
        return "已删除动画图：${it.groupValues[1]}（蓝图：${it.groupValues[2]}）"
    }
    // Exact phrases are checked only after every template has failed; anything else goes to the
    // keyword fallback.
    return when (value) {
        "Deleted animation graph source and generated files." -> "已删除动画图源文件和生成文件"
        "MGMC BlueprintManager is not available." -> "MGMC 蓝图管理器不可用"
        "Animation graph config must be a JSON object." -> "动画图配置必须是 JSON 对象"
        "Blend space payload must be a JSON array." -> "混合空间保存内容必须是 JSON 数组"
        "Animation graph list requires permission level 2." -> "查看动画图列表需要 2 级权限"
        "Animation graph blueprint override must be a JSON object." -> "动画图蓝图覆盖内容必须是 JSON 对象"
        "Animation graph list requires a server level." -> "查看动画图列表需要服务器世界"
        "Blend spaces can only be saved on a main animation graph." -> "混合空间只能保存到主动画图"
        "Blueprint name is required." -> "蓝图名称不能为空"
        "Saved animation graph blend spaces." -> "混合空间已保存"
        "Animation graph save draft was lost before commit." -> "动画图保存草稿在提交前丢失"
        else -> localizeAnimationGraphChatFallback(value)
    }
}

/**
 * Keywords are tested in order on the lowercased text and the first hit wins, so specific phrases
 * must stay above generic ones. Example: "Graph parameter 'speed' not found for binding" hits the
 * binding rule before the plain "not found" rule. A hit returns the prefix, a full-width colon and
 * the unchanged text; no hit returns the text alone.
 */
private fun localizeAnimationGraphChatFallback(value: String): String {
    val lower = value.lowercase()
    val prefix = when {
        lower.contains("transition rule references missing graph parameter") -> "转移条件引用了未注册参数"
        lower.contains("not found for binding") && lower.contains("graph parameter") -> "参数绑定找不到已注册参数"
        lower.contains("missing_parameter") -> "缺少动画图参数"
        lower.contains("validation failed") -> "动画图校验失败"
        lower.contains("registration failed") -> "动画图注册失败"
        lower.contains("reload failed") -> "动画图重载失败"
        lower.contains("failed to create animation blueprint") -> "动画蓝图创建失败"
        lower.contains("failed to copy animation graph") -> "动画图复制失败"
        lower.contains("could not be loaded") -> "蓝图存在但无法加载"
        lower.contains("already exists") -> "内容已存在"
        lower.contains("not compatible") -> "动画图与模型不兼容"
        lower.contains("not available") -> "所需功能不可用"
        lower.contains("not found") -> "未找到对应内容"
        lower.contains("is missing") || lower.contains("missing") -> "缺少必要内容"
        lower.contains("invalid") -> "字段无效"
        lower.contains("requires") -> "缺少必要条件"
        lower.contains("failed") -> "操作失败"
        lower.contains("error") -> "发生错误"
        else -> return value
    }
    return "$prefix：$value"
}

/**
 * Only MISSING_PARAMETER details are reworded; any other type is shown as "type：message".
 */
private fun localizeGraphValidationDetail(type: String, message: String): String {
    val lower = message.lowercase()
    if (type != "MISSING_PARAMETER") return "$type：$message"
    if (lower.contains("transition rule references missing graph parameter:")) {
        // The parameter name is taken as the text after the last colon.
        return "转移条件引用了未注册参数：${message.substringAfterLast(':').trim()}"
    }
    val parameter = Regex("Graph parameter '([^']+)' not found for binding").find(message)?.groupValues?.getOrNull(1)
    // The regex takes the quoted name, e.g. 'speed' gives speed; without it the generic
    // missing-parameter wording wraps the full message.
    return if (parameter != null) "参数绑定找不到已注册参数：$parameter" else "缺少动画图参数：$message"
}

/**
 * Being inline lets a return inside block leave the calling function. The pattern is compiled
 * again on every call.
 */
private inline fun match(value: String, pattern: String, block: (MatchResult) -> Unit) {
    Regex(pattern).matchEntire(value)?.let(block)
}

/**
 * Players are marked bound before the animatable check. The model falls back from the argument to
 * the current model, then to the default, and setModel applies it again.
 */
private fun rebindClientEntity(entityId: Int, modelIndex: ModelIndex? = null) {
    val level = Minecraft.getInstance().level ?: return
    val entity = level.getEntity(entityId) ?: return
    if (entity is Player) {
        PlayerAnimationGraphBindingService.markBound(entity)
    }
    val animatable = entity as? IEntityAnimatable<*> ?: return
    val stableModelIndex = modelIndex
        ?: animatable.modelController.model?.index
        ?: animatable.defaultModelIndex
    animatable.modelController.setModel(stableModelIndex)
}

/**
 * Returns quietly if there is no level or the entity is not animatable. onTeleport is called on
 * the controller before the parallel graph is disabled.
 */
private fun disableClientEntityGraph(entityId: Int) {
    val level = Minecraft.getInstance().level ?: return
    val entity = level.getEntity(entityId)
    val animatable = entity as? IEntityAnimatable<*> ?: return
    animatable.animController.onTeleport()
    animatable.animController.disableParallelGraph()
}

/**
 * Gives the same current-or-default model index as rebindClientEntity, or null when there is no
 * level or no animatable entity.
 */
private fun modelIndexForClientEntity(entityId: Int): ModelIndex? {
    val level = Minecraft.getInstance().level ?: return null
    val entity = level.getEntity(entityId)
    val animatable = entity as? IEntityAnimatable<*> ?: return null
    return animatable.modelController.model?.index ?: animatable.defaultModelIndex
}

private fun elapsedMillisSince(startedAtNanos: Long): Long {
    // Negative differences are clamped to 0, and integer division truncates, e.g. 1,999,999 ns
    // gives 1 ms.
    return (System.nanoTime() - startedAtNanos).coerceAtLeast(0L) / 1_000_000L
}

fun writeText(buf: RegistryFriendlyByteBuf, value: String) {
    // Writer and reader share MAX_TEXT_CHARS, so any string accepted here is within the reader's
    // limit.
    buf.writeUtf(value, MAX_TEXT_CHARS)
}

fun readText(buf: RegistryFriendlyByteBuf): String {
    return buf.readUtf(MAX_TEXT_CHARS)
}

/**
 * The extension compiles to a static method with the same JVM signature as writeText(buf, value),
 * so a distinct JVM name prevents a clash.
 */
@JvmName("writeTextExtension")
internal fun RegistryFriendlyByteBuf.writeText(value: String) = writeText(this, value)

@JvmName("readTextExtension")
internal fun RegistryFriendlyByteBuf.readText(): String = readText(this)

/**
 * 1 shl 20 is 1,048,576 characters.
 */
private const val MAX_TEXT_CHARS = 1 shl 20
