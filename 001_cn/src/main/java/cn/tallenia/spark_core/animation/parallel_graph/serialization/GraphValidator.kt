/*
 * Checks a ParallelGraphDefinition for structural and semantic errors, collecting every problem
 * instead of stopping at the first. validate runs a fixed series of private checks that all append
 * to one shared error list. If anything was found, it throws a single GraphValidationException
 * holding the whole list. validateWithModel reuses validate, catches its exception to keep its
 * errors, and adds skeleton, cross-graph sub-graph and RigPass checks that read other graphs from
 * GraphRegistry. Node implementations come from NodeRegistry and binding targets from
 * PropertyRegistry, so results depend on what those registries hold when validation runs.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinitionParser
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionLogicType
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionRule
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.validation.GraphSkeletonValidator
import cn.tallenia.spark_core.animation.parallel_graph.variable.PropertyRegistry
import cn.tallenia.spark_core.animation.parallel_graph.variable.VarType
import cn.tallenia.spark_core.animation.parallel_graph.variable.VarTypeUtils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import net.minecraft.resources.ResourceLocation

import org.slf4j.LoggerFactory

/**
 * 图定义验证器
 */
object GraphValidator {

    private val LOGGER = LoggerFactory.getLogger(GraphValidator::class.java)

    /**
     * Matches whole layer mixer parameter names such as "entry0_condition" or "entry12Condition".
     * "entry_condition" does not match because at least one digit is required, and
     * "entry0_conditionX" does not match because matches tests the full string.
     */
    private val LAYER_MIXER_CONDITION_PARAM = Regex("entry\\d+(?:_condition|Condition)")

    /**
     * 验证图定义
     *
     * @param definition 图定义
     * @throws GraphValidationException 验证失败时抛出
     */
    fun validate(definition: ParallelGraphDefinition) {
        // Each check below appends to this list rather than throwing. Later checks quietly skip
        // what earlier ones already reported: validateConnections ignores connections whose nodes
        // are missing, and validateOutputPort returns when the output node is missing, so each
        // such problem yields one error instead of several.
        val errors = mutableListOf<ValidationError>()
        
        // 1. 验证节点引用
        validateNodeReferences(definition, errors)
        
        // 2. 验证端口连接
        validateConnections(definition, errors)
        
        // 3. 验证输出端口
        validateOutputPort(definition, errors)
        
        // 4. 验证循环依赖
        validateNoCycles(definition, errors)
        
        // 5. 验证节点实现
        validateNodeImplementations(definition, errors)
        
        // 6. 验证状态机定义（如有 StateMachineNode）
        validateStateMachines(definition, errors)

        // 7. 验证图参数默认值类型
        validateGraphParameters(definition, errors)

        // 8. 验证参数绑定表达式
        validateBindingExpressions(definition, errors)
        
        // 9. 验证 Action 插槽节点唯一性与完整性
        validateActionSlotNodes(definition, errors)
        
        // All collected errors travel in one exception, so a caller sees every problem of the
        // definition at once. The debug log below is reached only when the list is empty.
        if (errors.isNotEmpty()) {
            throw GraphValidationException(definition.id, errors)
        }
        
        LOGGER.debug("图定义验证通过: {}", definition.id)
    }
    
    /**
     * 验证图定义（带骨架）
     *
     * @param definition 图定义
     * @param modelSkeleton 模型骨架
     * @throws GraphValidationException 验证失败时抛出
     */
    fun validateWithModel(definition: ParallelGraphDefinition, modelSkeleton: OModel) {
        // Unlike validate, this method keeps its own list, so the definition's own errors and the
        // skeleton errors are reported together in one exception.
        val errors = mutableListOf<ValidationError>()
        
        // 先验证图定义本身
        try {
            // validate throws rather than returning its errors. Catching here keeps those errors
            // and lets the skeleton, sub-graph and RigPass checks still run on a definition that
            // already failed.
            validate(definition)
        } catch (e: GraphValidationException) {
            errors.addAll(e.errors)
        }
        
        // 再验证图定义与骨架的匹配
        val skeletonErrors = GraphSkeletonValidator.validate(definition, modelSkeleton)
        // The skeleton validator returns its errors instead of throwing, so its result is merged
        // directly.
        errors.addAll(skeletonErrors)

        // 6. 验证子图循环引用
        validateSubGraphCycles(definition, errors)

        // 7. 验证 RigPass 约束
        validateRigPassReferences(definition, errors)
        
        if (errors.isNotEmpty()) {
            throw GraphValidationException(definition.id, errors)
        }
        
        LOGGER.debug("图定义 + Skeleton 验证通过: {}", definition.id)
    }

    /**
     * 检测子图引用循环
     */
    private fun validateSubGraphCycles(definition: ParallelGraphDefinition, errors: MutableList<ValidationError>) {
        // Three-state depth-first search: a graph id in visiting is on the current path, so
        // meeting it again means a reference cycle; an id in visited was fully explored and is not
        // walked twice.
        val visiting = mutableSetOf<ResourceLocation>()
        val visited = mutableSetOf<ResourceLocation>()

        // Follows references through GraphRegistry, starting with the registered graph whose id
        // equals this definition's id; the nodes of the passed definition object are not read
        // here. Example: if A has a SubGraphNode pointing to B and B one pointing to A, dfs(A)
        // enters B, B's node leads back to A while A is still in visiting, and one
        // CYCLIC_DEPENDENCY error is added.
        fun dfs(graphId: ResourceLocation) {
            if (graphId in visiting) {
                errors.add(
                    ValidationError(
                        ErrorType.CYCLIC_DEPENDENCY,
                        "检测到循环子图引用: $graphId",
                        suggestion = "请检查所有 SubGraphNode 的 subGraphId 配置，避免图之间互相引用形成环"
                    )
                )
                // Returning stops only this branch at the repeated id; the caller still goes on
                // with its remaining nodes, so several distinct cycles can each add an error.
                return
            }
            if (graphId in visited) return

            visiting += graphId
            // An id that is not registered has no children to follow, so that branch ends without
            // an error; missing sub-graphs are not reported by this check.
            val subGraph = GraphRegistry.get(graphId)
            if (subGraph != null) {
                for (node in subGraph.nodes) {
                    if (node.type != NodeType.SUBGRAPH) continue
                    // Only the "subGraphId" parameter is read, and only when it is a JSON string
                    // that ResourceLocation.parse accepts; anything else is skipped without an
                    // error.
                    val raw = node.defaultParams["subGraphId"]?.value as? JsonPrimitive ?: continue
                    if (!raw.isString) continue
                    val subId = runCatching { ResourceLocation.parse(raw.asString) }.getOrNull() ?: continue
                    dfs(subId)
                }
            }
            // Moving the id from visiting to visited only after all children return is what
            // separates a back edge, which is a cycle, from a second route into an already checked
            // graph, which is not.
            visiting -= graphId
            visited += graphId
        }

        dfs(definition.id)
    }
    
    /**
     * 验证节点引用存在性
     */
    private fun validateNodeReferences(
        definition: ParallelGraphDefinition, 
        errors: MutableList<ValidationError>
    ) {
        // Built once so each connection end is a set lookup; repeated node ids collapse here and
        // are not reported by this check.
        val nodeIds = definition.nodes.map { it.id }.toSet()
        
        // 验证连接中引用的节点
        definition.connections.forEach { conn ->
            if (conn.sourceNode !in nodeIds) {
                errors.add(ValidationError(
                    type = ErrorType.MISSING_NODE,
                    message = "连接引用了不存在的源节点: ${conn.sourceNode}",
                    nodeId = conn.sourceNode,
                    suggestion = "确保节点ID正确或添加缺失的节点定义"
                ))
            }
            if (conn.targetNode !in nodeIds) {
                errors.add(ValidationError(
                    type = ErrorType.MISSING_NODE,
                    message = "连接引用了不存在的目标节点: ${conn.targetNode}",
                    nodeId = conn.targetNode,
                    suggestion = "确保节点ID正确或添加缺失的节点定义"
                ))
            }
        }
        
        // 验证输出端口引用的节点
        if (definition.outputPort.nodeId !in nodeIds) {
            errors.add(ValidationError(
                type = ErrorType.MISSING_NODE,
                message = "输出端口引用了不存在的节点: ${definition.outputPort.nodeId}",
                nodeId = definition.outputPort.nodeId,
                portName = definition.outputPort.portName
            ))
        }
    }
    
    /**
     * 验证端口连接
     */
    private fun validateConnections(
        definition: ParallelGraphDefinition, 
        errors: MutableList<ValidationError>
    ) {
        // associateBy keeps the last node when ids repeat, so port lookups below use that node's
        // ports.
        val nodeMap = definition.nodes.associateBy { it.id }
        
        // Connections whose source or target node is unknown are skipped, since
        // validateNodeReferences has already reported them.
        definition.connections.forEach { conn ->
            val sourceNode = nodeMap[conn.sourceNode] ?: return@forEach
            val targetNode = nodeMap[conn.targetNode] ?: return@forEach
            
            // 验证源端口存在
            val sourcePort = sourceNode.outputPorts.find { it.name == conn.sourcePort }
            if (sourcePort == null) {
                errors.add(ValidationError(
                    type = ErrorType.PORT_NOT_FOUND,
                    message = "节点 ${conn.sourceNode} 没有输出端口 ${conn.sourcePort}",
                    nodeId = conn.sourceNode,
                    portName = conn.sourcePort
                ))
                // A missing source port ends the checks for this connection, so the target port
                // and the types are only examined once the source port is known.
                return@forEach
            }
            
            // 验证目标端口存在
            val targetPort = targetNode.inputPorts.find { it.name == conn.targetPort }
            if (targetPort == null) {
                errors.add(ValidationError(
                    type = ErrorType.PORT_NOT_FOUND,
                    message = "节点 ${conn.targetNode} 没有输入端口 ${conn.targetPort}",
                    nodeId = conn.targetNode,
                    portName = conn.targetPort
                ))
                return@forEach
            }
            
            // 验证数据类型兼容（ANY 类型可连接任意类型）
            val isCompatible = sourcePort.dataType == targetPort.dataType ||
                               sourcePort.dataType == DataType.ANY ||
                               targetPort.dataType == DataType.ANY
            
            // Types must be equal, or either side must be ANY. For example, POSE into an ANY input
            // passes, while POSE into an IK_ENV input is a TYPE_MISMATCH reported against the
            // target node and port.
            if (!isCompatible) {
                errors.add(ValidationError(
                    type = ErrorType.TYPE_MISMATCH,
                    message = "端口类型不匹配: ${conn.sourceNode}.${conn.sourcePort} (${sourcePort.dataType}) -> ${conn.targetNode}.${conn.targetPort} (${targetPort.dataType})",
                    nodeId = conn.targetNode,
                    portName = conn.targetPort,
                    expectedType = targetPort.dataType,
                    actualType = sourcePort.dataType
                ))
            }
        }
    }
    
    /**
     * 验证输出端口配置
     */
    private fun validateOutputPort(
        definition: ParallelGraphDefinition, 
        errors: MutableList<ValidationError>
    ) {
        // A missing output node was already reported by validateNodeReferences, so this returns
        // without a second error. Only the node's output ports are searched for the named port.
        val outputNode = definition.nodes.find { it.id == definition.outputPort.nodeId } ?: return
        
        val outputPort = outputNode.outputPorts.find { it.name == definition.outputPort.portName }
        if (outputPort == null) {
            errors.add(ValidationError(
                type = ErrorType.PORT_NOT_FOUND,
                message = "输出节点 ${definition.outputPort.nodeId} 没有端口 ${definition.outputPort.portName}",
                nodeId = definition.outputPort.nodeId,
                portName = definition.outputPort.portName
            ))
        }
    }
    
    /**
     * 验证循环依赖
     */
    private fun validateNoCycles(
        definition: ParallelGraphDefinition, 
        errors: MutableList<ValidationError>
    ) {
        // 构建依赖图
        val graph = mutableMapOf<String, MutableList<String>>()
        
        // Every node gets an entry first, so nodes without incoming connections are still walked.
        // Edges are stored from a connection's target to its source, so each node lists the nodes
        // it depends on.
        definition.nodes.forEach { node ->
            graph[node.id] = mutableListOf()
        }
        
        // A connection whose target is not a known node has no entry, and the ?. call drops it. An
        // unknown source is still added as a neighbour; it simply has no outgoing edges and
        // returns false when walked.
        definition.connections.forEach { conn ->
            graph[conn.targetNode]?.add(conn.sourceNode)
        }
        
        // DFS 检测环
        val visited = mutableSetOf<String>()
        val recursionStack = mutableSetOf<String>()

        // Returns true as soon as a node already on the current path is reached again. Example:
        // connections A.out -> B.in and B.out -> A.in give graph[B]=[A] and graph[A]=[B].
        // hasCycle(A) pushes A, follows to B and pushes B, then follows back to A, which is in
        // recursionStack, and returns true.
        fun hasCycle(nodeId: String): Boolean {
            if (nodeId in recursionStack) return true
            if (nodeId in visited) return false

            visited.add(nodeId)
            recursionStack.add(nodeId)

            // The return inside forEach is a non-local return from hasCycle. The first cyclic
            // neighbour therefore ends the search and leaves the current path in recursionStack.
            graph[nodeId]?.forEach { neighbor ->
                if (hasCycle(neighbor)) return true
            }

            // Popping the node on the way out limits recursionStack to the current path. visited
            // keeps the node, so a second route into an already finished part, such as a diamond,
            // is not mistaken for a cycle.
            recursionStack.remove(nodeId)
            return false
        }

        for (node in definition.nodes) {
            if (node.id !in visited) {
                // Because a true result leaves recursionStack untouched, the message lists the
                // path at that moment in insertion order, which mutableSetOf keeps; the example
                // above gives "A -> B". The loop breaks after the first cycle, so at most one
                // cycle error is added.
                if (hasCycle(node.id)) {
                    errors.add(ValidationError(
                        type = ErrorType.CYCLIC_DEPENDENCY,
                        message = "图中存在循环依赖，涉及节点: ${recursionStack.joinToString(" -> ")}",
                        nodeId = node.id
                    ))
                    break
                }
            }
        }
    }
    
    /**
     * 验证节点实现是否已注册
     */
    private fun validateNodeImplementations(
        definition: ParallelGraphDefinition, 
        errors: MutableList<ValidationError>
    ) {
        // Each node's implId must be registered in NodeRegistry at the time validation runs.
        definition.nodes.forEach { node ->
            if (!NodeRegistry.isRegistered(node.implId)) {
                // The "sparkcore:action_player" implId gets its own message and a suggestion
                // pointing to Action slots; any other unregistered id gets the generic text.
                val removedActionPlayer = node.implId == "sparkcore:action_player"
                errors.add(ValidationError(
                    type = ErrorType.UNREGISTERED_NODE_IMPL,
                    message = if (removedActionPlayer) {
                        "Action 播放器节点已移除: ${node.implId}"
                    } else {
                        "节点实现未注册: ${node.implId}"
                    },
                    nodeId = node.id,
                    suggestion = if (removedActionPlayer) {
                        "删除旧节点，并通过状态树向 Action 插槽发送播放请求"
                    } else {
                        "确保在模组初始化时注册了此节点类型"
                    }
                ))
            }
        }
    }
    
    /**
     * 验证状态机定义
     */
    private fun validateStateMachines(
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // Only "sparkcore:state_machine" nodes are checked. Per node, the steps are: require the
        // machine parameter, check the raw JSON nesting, parse it, then check the entry state,
        // transitions and pose ports on the parsed result. A step that makes the later ones
        // meaningless ends this node with return@forEach.
        definition.nodes.forEach { node ->
            if (node.implId != "sparkcore:state_machine") return@forEach

            val machineDynamic = node.defaultParams["machine"]
            if (machineDynamic == null) {
                errors += ValidationError(
                    type = ErrorType.MISSING_PARAMETER,
                    message = "StateMachineNode ${node.id} 缺少 machine 参数",
                    nodeId = node.id,
                    suggestion = "在 default_params 中添加 machine 字段, 并按 animgraph-statemachine/spec.md 配置 states 和 transitions"
                )
                return@forEach
            }

            @Suppress("UNCHECKED_CAST")
            val rawJson = machineDynamic.value as? JsonElement
            // The raw-JSON hierarchy check runs only when the value is a JSON object. Other values
            // go straight to the parser, and a parse failure is recorded below.
            if (rawJson != null && rawJson.isJsonObject) {
                val hierarchyErrors = validateStateMachineHierarchy(rawJson.asJsonObject, node.id)
                errors.addAll(hierarchyErrors)
                // Every error validateStateMachineHierarchy produces has type
                // INVALID_PARAMETER_TYPE, so any hierarchy error skips parsing and all later
                // checks for this node.
                if (hierarchyErrors.any { it.type == ErrorType.INVALID_PARAMETER_TYPE }) {
                    return@forEach
                }
            }

            // Any exception from the parser becomes one error carrying its message, or the class
            // name when the message is null. The node is not checked further because there is no
            // parsed machine to inspect.
            val machine = try {
                StateMachineDefinitionParser.fromDynamic(machineDynamic)
            } catch (e: Exception) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "StateMachineNode ${node.id} 的 machine 参数解析失败: ${e.message ?: e.javaClass.simpleName}",
                    nodeId = node.id,
                    suggestion = "检查 machine 字段 JSON 结构是否符合 animgraph-statemachine/spec.md"
                )
                return@forEach
            }

            // Collected once for the entry and transition reference checks below; duplicate state
            // ids collapse here.
            val stateIds = machine.states.map { it.id }.toSet()

            if (machine.entryStateId !in stateIds) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "StateMachineNode ${node.id} 的 entry_state_id '${machine.entryStateId}' 未在 states 中定义",
                    nodeId = node.id,
                    suggestion = "确保 entry_state_id 出现在 machine.states 列表中"
                )
            }

            // A state counts as a root entry candidate when it is flagged isEntry and its
            // originalPath is null or equal to the machine id. Entry flags on states whose
            // originalPath is something else are ignored here.
            val rootEntryMarkedStates = machine.states.filter {
                it.isEntry && (it.originalPath == null || it.originalPath == machine.id)
            }
            if (rootEntryMarkedStates.isNotEmpty()) {
                val hasEntryMatch = rootEntryMarkedStates.any { it.id == machine.entryStateId }
                // The mismatch is only reported when entryStateId exists, because an undefined
                // entry state was already reported above. Example: states s1 (is_entry) and s2
                // with entry_state_id "s2" gives this error; with "s3", only the earlier error is
                // added.
                if (!hasEntryMatch && machine.entryStateId in stateIds) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 的 entry_state_id '${machine.entryStateId}' 未在 is_entry 标记的状态集合中",
                        nodeId = node.id,
                        suggestion = "请将 entry_state_id 对应的状态标记为 is_entry 或修正 entry_state_id"
                    )
                }
                // More than one root entry flag is reported in addition to any mismatch, listing
                // all flagged ids joined by commas.
                if (rootEntryMarkedStates.size > 1) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 存在多个 is_entry==true 的状态: ${rootEntryMarkedStates.joinToString(",") { it.id }}",
                        nodeId = node.id,
                        suggestion = "建议仅保留一个入口状态标记, 或移除多余的 is_entry=true 标记"
                    )
                }
            }

            val entryStateDef = machine.states.find { it.id == machine.entryStateId }
            // find returns null for an undefined entry state, so the == true comparison skips this
            // check in that case instead of reporting the same state twice.
            if (entryStateDef?.isConduit == true && !machine.allowConduitEntryStates) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "StateMachineNode ${node.id} 的 entry_state_id '${machine.entryStateId}' 指向 Conduit 状态但 allow_conduit_entry_states=false",
                    nodeId = node.id,
                    suggestion = "请将 allow_conduit_entry_states 设为 true，或将 entry_state_id 指向非 Conduit 状态"
                )
            }

            // Each transition is checked independently: both endpoints, the rule's nesting and
            // bindings, the custom alpha parameter and the blend profile. One transition can
            // therefore add several errors.
            machine.transitions.forEach { tr ->
                if (tr.fromStateId !in stateIds) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 的过渡 ${tr.id} 引用不存在的 from_state_id '${tr.fromStateId}'",
                        nodeId = node.id,
                        suggestion = "确保 from_state_id 出现在 machine.states 列表中"
                    )
                }
                if (tr.toStateId !in stateIds) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 的过渡 ${tr.id} 引用不存在的 to_state_id '${tr.toStateId}'",
                        nodeId = node.id,
                        suggestion = "确保 to_state_id 出现在 machine.states 列表中"
                    )
                }
                // Structure and bindings are separate passes. The structure pass starts at depth 0
                // and limits nesting, while the binding pass resolves every ParamComparison it
                // reaches.
                validateTransitionRuleStructure(tr.rule, node.id, tr.id, 0, errors)
                validateTransitionRuleBindings(definition, node.id, tr.rule, errors)
                if (tr.logicType == TransitionLogicType.CUSTOM_ALPHA &&
                    tr.customAlphaParam.isNullOrBlank()
                ) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 的过渡 ${tr.id} 使用 logic_type=CUSTOM_ALPHA 但未配置 custom_alpha_param",
                        nodeId = node.id,
                        suggestion = "为该过渡配置 custom_alpha_param（例如 trans.${tr.id}.alpha），或将 logic_type 改回 standard"
                    )
                }
                // A null or blank blendProfileId means no profile is referenced. Only a non-blank
                // id is looked up among the graph's blend profiles.
                if (tr.blendProfileId?.isNotBlank() == true &&
                    definition.findBlendProfile(tr.blendProfileId!!) == null) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode ${node.id} 的过渡 ${tr.id} 引用的 blend_profile_id '${tr.blendProfileId}' 在图的 blend_profiles 中不存在",
                        nodeId = node.id,
                        suggestion = "在图的 blend_profiles 中添加 id='${tr.blendProfileId}' 的 BlendProfile，或移除该过渡的 blend_profile_id"
                    )
                }
            }

            val portMap = node.inputPorts.associateBy { it.name }
            // Only states that take their pose directly from an input port are checked; conduits,
            // states with a sub state machine or a pose graph, and states with a blank
            // posePortName are skipped. The named port must exist among the node's input ports,
            // where associateBy keeps the last port when names repeat, and it must have type POSE.
            machine.states.forEach { state ->
                val usesPoseGraph = state.poseGraphId != null
                if (!state.isConduit && state.subStateMachineId == null && !usesPoseGraph && state.posePortName.isNotBlank()) {
                    val port = portMap[state.posePortName]
                    if (port == null) {
                        errors += ValidationError(
                            type = ErrorType.PORT_NOT_FOUND,
                            message = "StateMachineNode ${node.id} 的状态 ${state.id} 引用的输入端口 ${state.posePortName} 不存在",
                            nodeId = node.id,
                            portName = state.posePortName,
                            suggestion = "在节点 input_ports 中添加名为 ${state.posePortName} 的 POSE 端口, 或更正 pose_port_name"
                        )
                    } else if (port.dataType != cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE) {
                        errors += ValidationError(
                            type = ErrorType.TYPE_MISMATCH,
                            message = "StateMachineNode ${node.id} 的状态 ${state.id} 端口 ${state.posePortName} 类型应为 POSE, 实际为 ${port.dataType}",
                            nodeId = node.id,
                            portName = state.posePortName,
                            expectedType = cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE,
                            actualType = port.dataType
                        )
                    }
                }
            }
        }
    }

    /**
     * Works on the raw JSON before parsing, recursing through nested "sub_machines" objects. Paths
     * are built as parent/id, such as "root/locomotion", and appear in messages so an error points
     * at the nested machine it came from.
     */
    private fun validateStateMachineHierarchy(
        machineJson: JsonObject,
        nodeId: String
    ): List<ValidationError> {
        val errors = mutableListOf<ValidationError>()

        fun validateMachineRecursive(
            machineJson: JsonObject,
            parentPath: String?,
            visitingPaths: MutableSet<String>
        ) {
            // A machine object without "id" is skipped together with everything nested inside it,
            // and no error is added.
            val id = machineJson.get("id")?.asString ?: return
            val currentPath = if (parentPath == null) id else "$parentPath/$id"

            if (!visitingPaths.add(currentPath)) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "StateMachineNode $nodeId 检测到子状态机循环引用: $currentPath",
                    nodeId = nodeId,
                    suggestion = "请移除循环引用，将子状态机结构设计为树形而非图形"
                )
                return
            }

            val subMachinesArray = machineJson.getAsJsonArray("sub_machines")
            // Repeated ids are detected within this one level only; the same id under different
            // parents is allowed because their paths differ.
            val subMachineIds = mutableSetOf<String>()
            val subMachineJsonMap = mutableMapOf<String, JsonObject>()

            if (subMachinesArray != null) {
                for (elem in subMachinesArray) {
                    if (!elem.isJsonObject) continue
                    val subObj = elem.asJsonObject
                    val subId = subObj.get("id")?.asString ?: continue
                    if (!subMachineIds.add(subId)) {
                        errors += ValidationError(
                            type = ErrorType.INVALID_PARAMETER_TYPE,
                            message = "StateMachineNode $nodeId 的状态机 '$currentPath' 存在重复的子状态机 ID: '$subId'",
                            nodeId = nodeId,
                            suggestion = "请确保同一状态机内的 sub_machines[*].id 各不相同"
                        )
                    }
                    // With duplicate ids, the later object replaces the earlier one in the map, so
                    // only the last object with a given id is recursed into.
                    subMachineJsonMap[subId] = subObj
                }
            }

            // Each state's sub_state_machine_id must name a direct child in this machine's
            // "sub_machines", not one at another level. Entries that are not objects or have no id
            // are skipped.
            val statesArray = machineJson.getAsJsonArray("states")
            if (statesArray != null) {
                for (elem in statesArray) {
                    if (!elem.isJsonObject) continue
                    val stateObj = elem.asJsonObject
                    val stateId = stateObj.get("id")?.asString ?: continue
                    val subStateMachineId = stateObj.get("sub_state_machine_id")?.asString
                    if (subStateMachineId != null && subStateMachineId !in subMachineIds) {
                        errors += ValidationError(
                            type = ErrorType.INVALID_PARAMETER_TYPE,
                            message = "StateMachineNode $nodeId 的状态 '$currentPath/$stateId' 的 sub_state_machine_id '$subStateMachineId' 未在 sub_machines 中定义",
                            nodeId = nodeId,
                            suggestion = "请在 sub_machines 中添加 id='$subStateMachineId' 的子状态机，或修正 sub_state_machine_id"
                        )
                    }
                }
            }

            // Children are visited after this level's own checks, so a parent's errors are listed
            // before its children's.
            for ((_, subJson) in subMachineJsonMap) {
                validateMachineRecursive(subJson, currentPath, visitingPaths)
            }

            // Removing the path on the way out keeps only the ancestors of the machine currently
            // being checked in visitingPaths.
            visitingPaths.remove(currentPath)
        }

        validateMachineRecursive(machineJson, null, mutableSetOf())

        return errors
    }

    private fun validateTransitionRuleStructure(
        rule: TransitionRule,
        nodeId: String,
        transitionId: String,
        depth: Int,
        errors: MutableList<ValidationError>
    ) {
        // Depth counts And, Or and Not levels from the root rule at 0. A rule reached at depth 9
        // is reported once and its subtree is not examined. Example: a root Not wrapping eight
        // more Nots puts the innermost leaf at depth 9, which triggers this error.
        if (depth > 8) {
            errors += ValidationError(
                type = ErrorType.INVALID_PARAMETER_TYPE,
                message = "StateMachineNode $nodeId 的过渡 $transitionId 的 rule 嵌套深度超过限制(8)",
                nodeId = nodeId,
                suggestion = "请简化 AND/OR/NOT 规则的嵌套层级，或拆分为多条过渡"
            )
            return
        }
        when (rule) {
            is TransitionRule.And -> {
                // An empty AND has no children to inspect, so the method returns after its error.
                // Each child of a non-empty AND is checked one level deeper; OR below follows the
                // same pattern.
                if (rule.children.isEmpty()) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode $nodeId 的过渡 $transitionId 的 AND 规则 children 不能为空",
                        nodeId = nodeId,
                        suggestion = "请为 AND 提供至少一个子规则，或改用其他规则类型"
                    )
                    return
                }
                rule.children.forEach { validateTransitionRuleStructure(it, nodeId, transitionId, depth + 1, errors) }
            }
            is TransitionRule.Or -> {
                if (rule.children.isEmpty()) {
                    errors += ValidationError(
                        type = ErrorType.INVALID_PARAMETER_TYPE,
                        message = "StateMachineNode $nodeId 的过渡 $transitionId 的 OR 规则 children 不能为空",
                        nodeId = nodeId,
                        suggestion = "请为 OR 提供至少一个子规则，或改用其他规则类型"
                    )
                    return
                }
                rule.children.forEach { validateTransitionRuleStructure(it, nodeId, transitionId, depth + 1, errors) }
            }
            is TransitionRule.Not -> validateTransitionRuleStructure(rule.child, nodeId, transitionId, depth + 1, errors)
            else -> Unit
        }
    }

    /**
     * 验证图参数默认值类型（必须与 ParameterDef.type 一致）
     */
    private fun validateGraphParameters(
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // Each declared parameter with a default is checked. Parameters without a default, or
        // whose default is not a JsonElement, are skipped.
        definition.parameters.forEach { (name, paramDef) ->
            val defaultDynamic = paramDef.defaultValue ?: return@forEach
            val json = defaultDynamic.value as? JsonElement ?: return@forEach
            // A default value may not itself be a binding expression. This error carries no
            // suggestion, and the type check is skipped for it.
            if (json is JsonPrimitive && json.isString && VarTypeUtils.isBindingExpression(json.asString)) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "Graph parameter '${name}' default value cannot be a binding expression: ${json.asString}"
                )
                return@forEach
            }
            // When VarTypeUtils cannot infer a type from the JSON, fromJsonElement returns null
            // and the default is accepted without a type check.
            val actualType = VarTypeUtils.fromJsonElement(json) ?: return@forEach
            val expectedType = VarTypeUtils.fromParameterType(paramDef.type)
            // Compatibility is decided by VarTypeUtils.isCompatible with the declared type first
            // and the inferred type second; binding checks below use the same argument order.
            if (!VarTypeUtils.isCompatible(expectedType, actualType)) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "Graph parameter '${name}' expects ${expectedType} but got ${actualType}",
                    suggestion = "请检查 parameters.${name} 的 default 类型是否与声明的 type 一致"
                )
            }
        }
    }

    /**
     * 验证参数绑定表达式（节点参数与子图参数绑定）
     */
    private fun validateBindingExpressions(
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // For every node, each string parameter that VarTypeUtils treats as a binding expression
        // is parsed and resolved; non-string values and plain strings are left alone.
        definition.nodes.forEach { node ->
            node.defaultParams.forEach { (paramName, dynamicValue) ->
                val json = dynamicValue.value as? JsonElement ?: return@forEach
                if (json !is JsonPrimitive || !json.isString) return@forEach
                val raw = json.asString
                if (!VarTypeUtils.isBindingExpression(raw)) return@forEach
                // Parameters that isConditionExpressionParameter accepts for this implId are
                // excluded from binding validation, even when their value looks like a binding.
                if (isConditionExpressionParameter(node.implId, paramName)) return@forEach
                // No expected type is passed here, so node parameter bindings are checked only for
                // parsing and resolution, not for type.
                validateBindingExpression(raw, definition, errors, node.id, "param '$paramName'")
            }

            if (node.type == NodeType.SUBGRAPH) {
                // The camelCase key wins when both spellings are present; when neither is present,
                // the node has no bindings to check.
                val paramBindings = node.defaultParams["paramBindings"] ?: node.defaultParams["param_bindings"]
                if (paramBindings != null) {
                    val json = paramBindings.value as? JsonElement
                    if (json is com.google.gson.JsonObject) {
                        validateSubGraphParamBindings(definition, node, json, errors)
                    } else {
                        errors += ValidationError(
                            type = ErrorType.INVALID_PARAMETER_TYPE,
                            message = "SubGraphNode ${node.id} paramBindings must be an object",
                            nodeId = node.id
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns true only for these pairs: "condition" on dynamic_weight, "trigger" on
     * action_section_jump, and any name fully matching LAYER_MIXER_CONDITION_PARAM on layer_mixer.
     * Every other implId returns false. Being internal, it can also be called from elsewhere in
     * the same module.
     */
    internal fun isConditionExpressionParameter(implId: String, paramName: String): Boolean {
        return when (implId) {
            "sparkcore:dynamic_weight" -> paramName == "condition"
            "sparkcore:action_section_jump" -> paramName == "trigger"
            "sparkcore:layer_mixer" -> LAYER_MIXER_CONDITION_PARAM.matches(paramName)
            else -> false
        }
    }

    private fun validateActionSlotNodes(
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // Records slot ids already claimed. The first node naming a slot keeps it, and every later
        // node with the same id gets its own error.
        val seenSlots = linkedSetOf<String>()
        // The slot id is read from "slotId", then "slot_id", taking the first string value that is
        // non-empty after trimming, so whitespace-only values count as missing. Example: a node
        // with slotId " upper " and another with slot_id "upper" both resolve to "upper", and the
        // second is reported as a duplicate.
        definition.nodes.filter { it.implId == "sparkcore:action_slot" }.forEach { node ->
            val slotId = listOf("slotId", "slot_id")
                .asSequence()
                .mapNotNull { key -> (node.defaultParams[key]?.value as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()

            // A node without a slot id is reported and never added to seenSlots, so several
            // unconfigured nodes do not also produce duplicate errors against each other.
            if (slotId.isEmpty()) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "Action 插槽节点 ${node.id} 未指定插槽",
                    nodeId = node.id,
                    suggestion = "请为节点填写插槽 ID"
                )
                return@forEach
            }

            if (!seenSlots.add(slotId)) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "Action 插槽 $slotId 在图中存在多个接收节点",
                    nodeId = node.id,
                    suggestion = "每个插槽只保留一个接收节点"
                )
            }
        }
    }

    private fun validateBindingExpression(
        expression: String,
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>,
        nodeId: String? = null,
        context: String? = null,
        expectedType: VarType? = null
    ) {
        // Parsing comes first. A parse failure is reported with the optional context in
        // parentheses, as in "Invalid binding expression (param 'speed'): ...", and nothing
        // further is checked.
        val parsed = try {
            ParameterBinding.parse(expression)
        } catch (e: Exception) {
            val suffix = context?.let { " ($it)" } ?: ""
            errors += ValidationError(
                type = ErrorType.INVALID_PARAMETER_TYPE,
                message = "Invalid binding expression$suffix: $expression (${e.message ?: e.javaClass.simpleName})",
                nodeId = nodeId
            )
            return
        }

        // Resolves the binding to a VarType, or to null when it cannot be resolved. Unresolvable
        // bindings add their own error here, and a null type skips the compatibility check below.
        val type = when (parsed) {
            is ParameterBinding.GraphParam -> {
                // A GraphParam binding must name a parameter declared in this definition; its type
                // comes from that declaration.
                val paramDef = definition.parameters[parsed.paramName]
                if (paramDef == null) {
                    errors += ValidationError(
                        type = ErrorType.MISSING_PARAMETER,
                        message = "Graph parameter '${parsed.paramName}' not found for binding $expression",
                        nodeId = nodeId,
                        suggestion = "请在 parameters 中声明该参数，或修正绑定表达式"
                    )
                    null
                } else {
                    VarTypeUtils.fromParameterType(paramDef.type)
                }
            }
            else -> {
                // Every other binding kind is looked up by its full expression in
                // PropertyRegistry. When the registry holds no descriptors at all, the binding is
                // neither reported nor typed.
                val descriptor = if (PropertyRegistry.getAllDescriptors().isEmpty()) {
                    // no descriptors registered: skip the lookup and type check
                    null
                } else {
                    val descriptor = PropertyRegistry.findDescriptor(expression)
                    if (descriptor == null) {
                        errors += ValidationError(
                            type = ErrorType.INVALID_PARAMETER_TYPE,
                            message = "Unknown binding expression: $expression",
                            nodeId = nodeId
                        )
                        null
                    } else {
                        descriptor.type
                    }
                }
                descriptor
            }
        }

        // The type check runs only when the caller supplied an expected type and the binding
        // resolved to a type. In this object, only validateSubGraphParamBindings passes an
        // expected type.
        if (expectedType != null && type != null) {
            if (!VarTypeUtils.isCompatible(expectedType, type)) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "Binding $expression expects ${expectedType} but got ${type}",
                    nodeId = nodeId
                )
            }
        }
    }

    private fun validateTransitionRuleBindings(
        definition: ParallelGraphDefinition,
        nodeId: String,
        rule: TransitionRule,
        errors: MutableList<ValidationError>
    ) {
        // Walks the same And/Or/Not tree as validateTransitionRuleStructure but without a depth
        // limit, resolving every ParamComparison leaf; other leaf kinds are not checked.
        when (rule) {
            is TransitionRule.ParamComparison -> {
                val paramName = rule.paramName
                // A comparison names either a binding expression, validated the same way as node
                // parameters, or a bare graph parameter name, which must be declared in
                // definition.parameters.
                if (VarTypeUtils.isBindingExpression(paramName)) {
                    validateBindingExpression(paramName, definition, errors, nodeId, "transition rule")
                } else if (definition.parameters[paramName] == null) {
                    errors += ValidationError(
                        type = ErrorType.MISSING_PARAMETER,
                        message = "Transition rule references missing graph parameter: $paramName",
                        nodeId = nodeId
                    )
                }
            }
            is TransitionRule.And -> rule.children.forEach { validateTransitionRuleBindings(definition, nodeId, it, errors) }
            is TransitionRule.Or -> rule.children.forEach { validateTransitionRuleBindings(definition, nodeId, it, errors) }
            is TransitionRule.Not -> validateTransitionRuleBindings(definition, nodeId, rule.child, errors)
            else -> Unit
        }
    }

    /**
     * 验证 RigPass 约束：校验引用的 RigPass 图合法性。
     */
    private fun validateRigPassReferences(
        definition: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // RigPass checks run only when the graph enables RigPass. The referenced graph is taken
        // from GraphRegistry and checked against RigPass rules, rather than this definition's own
        // nodes.
        if (!definition.rigPassEnabled) return
        val rigPassId = definition.rigPassGraphId ?: run {
            errors += ValidationError(
                type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                message = "Graph ${definition.id} has rig_pass_enabled=true but rig_pass_graph_id is null",
                suggestion = "请设置 rig_pass_graph_id 引用一个 RigPass 图资源"
            )
            return
        }
        val rigDef = GraphRegistry.get(rigPassId) ?: run {
            errors += ValidationError(
                type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                message = "Graph ${definition.id} references missing rig pass graph: $rigPassId",
                suggestion = "请确保 rig_pass_graph_id 对应的图已在 spark_graphs 模块中注册/加载"
            )
            return
        }
        // From here on, only the referenced graph's nodes and ports are inspected.
        validateRigPassGraph(rigDef, errors)
    }

    private fun validateRigPassGraph(
        def: ParallelGraphDefinition,
        errors: MutableList<ValidationError>
    ) {
        // Nodes with these implIds are reported wherever they appear. The same loop also rejects
        // POSE on any input or output port, so one node can add several errors.
        val forbiddenImplIds = setOf(
            "sparkcore:sub_graph",
            "sparkcore:state_machine",
            "sparkcore:final_pose"
        )
        // 1) 节点禁用 + 不允许 pose
        def.nodes.forEach { node ->
            if (node.implId in forbiddenImplIds) {
                errors += ValidationError(
                    type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                    message = "RigPass graph ${def.id} contains forbidden node implId='${node.implId}'",
                    nodeId = node.id,
                    suggestion = "RigPass 禁止使用 sub_graph/state_machine/final_pose；请改用基础 update/evaluate 节点拼装 IK_ENV。"
                )
            }
            node.outputPorts.forEach { port ->
                if (port.dataType == cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE) {
                    errors += ValidationError(
                        type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                        message = "RigPass graph ${def.id} must not produce POSE outputs (node ${node.id} port '${port.name}')",
                        nodeId = node.id,
                        portName = port.name,
                        expectedType = cn.tallenia.spark_core.animation.parallel_graph.DataType.IK_ENV,
                        actualType = cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE,
                        suggestion = "RigPass 禁止 pose 输出；请改为 IK_ENV 输出并以 sparkcore:rigpass_output 作为图出口"
                    )
                }
            }
            // 也禁止节点输入端口携带 pose
            node.inputPorts.forEach { port ->
                if (port.dataType == cn.tallenia.spark_core.animation.parallel_graph.DataType.POSE) {
                    errors += ValidationError(
                        type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                        message = "RigPass graph ${def.id} must not consume POSE inputs (node ${node.id} port '${port.name}')",
                        nodeId = node.id,
                        portName = port.name,
                        suggestion = "RigPass 禁止 pose 输入；请移除 pose 端口/连接"
                    )
                }
            }
        }

        // 2) 图输出须为 IK_ENV，且由 rigpass_output 节点承载
        val outNode = def.nodes.find { it.id == def.outputPort.nodeId } ?: return
        // Reached only when the output node exists, because the lookup before it returns
        // otherwise, which also skips the environment-source check at the end. The output node
        // must be a sparkcore:rigpass_output.
        if (outNode.implId != "sparkcore:rigpass_output") {
            errors += ValidationError(
                type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                message = "RigPass graph ${def.id} output must be sparkcore:rigpass_output",
                nodeId = outNode.id,
                suggestion = "请将 output_port 指向 sparkcore:rigpass_output 节点"
            )
        }
        val outPort = outNode.outputPorts.find { it.name == def.outputPort.portName }
        // An output port name that the node does not have is not reported here; only an existing
        // port whose type is not IK_ENV is.
        if (outPort != null && outPort.dataType != cn.tallenia.spark_core.animation.parallel_graph.DataType.IK_ENV) {
            errors += ValidationError(
                type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                message = "RigPass graph ${def.id} output port type must be IK_ENV but got ${outPort.dataType}",
                nodeId = outNode.id,
                portName = outPort.name,
                expectedType = cn.tallenia.spark_core.animation.parallel_graph.DataType.IK_ENV,
                actualType = outPort.dataType,
                suggestion = "请将输出端口 data_type 设置为 ik_env"
            )
        }

        // 3) 必须提供环境源
        val hasEnvSource = def.nodes.any { it.implId == "sparkcore:rigpass_ik_env" }
        // At least one sparkcore:rigpass_ik_env node must exist anywhere in the RigPass graph;
        // whether it is connected is not checked.
        if (!hasEnvSource) {
            errors += ValidationError(
                type = ErrorType.RIGPASS_CONSTRAINT_VIOLATION,
                message = "RigPass graph ${def.id} must contain sparkcore:rigpass_ik_env as the IK environment source",
                suggestion = "请保留至少一个 sparkcore:rigpass_ik_env 节点，再在其基础上叠加 PredictIK/update-pass 结果。"
            )
        }
    }

    private fun validateSubGraphParamBindings(
        definition: ParallelGraphDefinition,
        node: NodeDefinition,
        paramBindingsJson: JsonObject,
        errors: MutableList<ValidationError>
    ) {
        // The sub-graph id is read from "sub_graph_id" first, then "subGraphId", using the first
        // string that is non-empty after trimming.
        val subGraphIdStr = listOf("sub_graph_id", "subGraphId")
            .asSequence()
            .mapNotNull { key -> (node.defaultParams[key]?.value as? JsonPrimitive)?.takeIf { it.isString }?.asString?.trim() }
            .firstOrNull { it.isNotEmpty() }
        // An id that fails to parse or is not registered leaves subGraphDef null. Bindings are
        // then still checked against this definition, but child parameter names and types cannot
        // be checked.
        val subGraphDef = subGraphIdStr
            ?.let { raw -> runCatching { ResourceLocation.parse(raw) }.getOrNull() }
            ?.let { GraphRegistry.get(it) }

        for ((childParamName, value) in paramBindingsJson.entrySet()) {
            // Every binding value must be a JSON string; other values are reported and skipped.
            if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
                errors += ValidationError(
                    type = ErrorType.INVALID_PARAMETER_TYPE,
                    message = "SubGraphNode ${node.id} paramBindings '$childParamName' must be string binding",
                    nodeId = node.id
                )
                continue
            }

            val expr = value.asString
            // Strings that are not binding expressions are treated as literal values and are not
            // checked.
            if (!VarTypeUtils.isBindingExpression(expr)) continue

            // expectedType stays null when the child graph is unknown or lacks the parameter.
            // validateBindingExpression then only checks that the binding parses and resolves.
            var expectedType: VarType? = null
            if (subGraphDef != null) {
                val childParamDef = subGraphDef.parameters[childParamName]
                if (childParamDef == null) {
                    errors += ValidationError(
                        type = ErrorType.MISSING_PARAMETER,
                        message = "SubGraphNode ${node.id} maps to missing child param '$childParamName'",
                        nodeId = node.id
                    )
                } else {
                    expectedType = VarTypeUtils.fromParameterType(childParamDef.type)
                }
            }

            // The context names the binding entry, such as "paramBindings.speed", so a parse error
            // points at the exact key.
            validateBindingExpression(expr, definition, errors, node.id, "paramBindings.$childParamName", expectedType)
        }
    }
}
