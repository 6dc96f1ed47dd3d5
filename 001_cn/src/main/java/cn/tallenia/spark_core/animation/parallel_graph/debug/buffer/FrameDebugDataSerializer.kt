/*
 * Converts a FrameDebugData record to a compact binary form and back, with an optional raw Deflate
 * wrapper. encode writes a fixed header (magic, version, frame id, timestamp, graph id, entity id)
 * and then the graph context, update phase, evaluate phase and performance sections. decode reads
 * them in exactly that order, so each write helper has a read helper that must consume the same
 * fields, in the same order, with the same encodings. Counts and sizes use the varint helpers, and
 * optional values carry a presence flag before their payload. Free-form parameter maps go through
 * a type-tagged value encoder, and the object keeps no mutable state besides its logger.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.debug.BoneTransformSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.EvaluatePhaseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import cn.tallenia.spark_core.animation.parallel_graph.debug.GraphContextSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.LayerExecutionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeOutputSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeStateData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PerformanceData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PoseDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.RootMotionDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.StateMachineSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.TransitionSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.UpdatePhaseData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * FrameDebugData 自定义二进制序列化器
 *
 * 特性：
 * - 多态值编码使用类型标签（类型 ID + 值）
 * - 可变长度整数（varint）
 * - 可选的 Deflate 压缩（解压时兼容 GZIP）
 */
object FrameDebugDataSerializer {

    /**
     * Used only to warn about values writeAnyValue cannot tag and tags readAnyValue does not
     * recognise.
     */
    private val logger = LoggerFactory.getLogger(FrameDebugDataSerializer::class.java)

    /**
     * Written with writeBytes, which emits the low byte of each char, so these four ASCII chars
     * take exactly the four bytes that decode reads back.
     */
    private const val MAGIC = "SDbg"
    /**
     * decode rejects any version byte other than this one. If the stream layout changes while this
     * number stays the same, older data is misread instead of rejected.
     */
    private const val VERSION: Byte = 1
    /**
     * These tags are stored in the stream before each value of a parameter map. Changing a number
     * makes existing data decode as a different type, and each tag must stay distinct for
     * readAnyValue's branch choice to work.
     */
    private const val TYPE_FLOAT: Byte = 0
    private const val TYPE_INT: Byte = 1
    private const val TYPE_BOOLEAN: Byte = 2
    private const val TYPE_VEC3: Byte = 3
    private const val TYPE_STRING: Byte = 4
    private const val TYPE_QUATERNIONF: Byte = 5
    private const val TYPE_NULL: Byte = 6
    private const val TYPE_LIST: Byte = 7
    private const val TYPE_MAP: Byte = 8
    private const val TYPE_LONG: Byte = 9
    private const val TYPE_DOUBLE: Byte = 10

    /**
     * Header layout: 4 magic bytes, 1 version byte, 8-byte frameId, 8-byte timestamp, graphId as
     * writeUTF (2-byte length then modified UTF-8), and entityId as a varint. The four sections
     * follow.
     */
    fun encode(frame: FrameDebugData): ByteArray {
        val baos = ByteArrayOutputStream()
        // `use` closes and flushes the DataOutputStream into baos before toByteArray runs below. A
        // closed ByteArrayOutputStream can still be read.
        DataOutputStream(baos).use { out ->
            out.writeBytes(MAGIC)
            out.writeByte(VERSION.toInt())
            out.writeLong(frame.frameId)
            out.writeLong(frame.timestamp)
            // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
            // bytes, and that limit applies to every string in this format.
            out.writeUTF(frame.graphId)
            writeVarInt(out, frame.entityId)
            // The order of these four sections is the contract with decode. Moving one here
            // without moving its read shifts every later field.
            writeGraphContextSnapshot(out, frame.graphContext)
            writeUpdatePhaseData(out, frame.updatePhase)
            writeEvaluatePhaseData(out, frame.evaluatePhase)
            writePerformanceData(out, frame.performance)
        }
        return baos.toByteArray()
    }

    /**
     * Expects the plain output of encode, not of encodeCompressed. Input that ends early fails
     * with an EOFException from the DataInputStream reads.
     */
    fun decode(bytes: ByteArray): FrameDebugData {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val magic = ByteArray(4)
            input.readFully(magic)
            // The magic is checked before anything else, so bytes that are still compressed, or
            // are not this format at all, fail here with the bytes they carried.
            if (String(magic) != MAGIC) {
                throw IllegalArgumentException("Invalid magic: ${String(magic)}")
            }
            val version = input.readByte()
            // Only the exact VERSION is accepted, and nothing after the version byte is read for
            // other values.
            if (version != VERSION) {
                throw IllegalArgumentException("Unsupported version: $version")
            }
            val frameId = input.readLong()
            val timestamp = input.readLong()
            // The header reads mirror encode one for one: two 8-byte longs, a UTF string and a
            // varint.
            val graphId = input.readUTF()
            val entityId = readVarInt(input)
            val graphContext = readGraphContextSnapshot(input)
            val updatePhase = readUpdatePhaseData(input)
            val evaluatePhase = readEvaluatePhaseData(input)
            val performance = readPerformanceData(input)
            return FrameDebugData(
                frameId = frameId,
                timestamp = timestamp,
                graphId = graphId,
                entityId = entityId,
                graphContext = graphContext,
                updatePhase = updatePhase,
                evaluatePhase = evaluatePhase,
                performance = performance
            )
        }
    }

    /**
     * Produces raw Deflate data: nowrap = true means no zlib header or checksum. Only an inflater
     * also created with nowrap, such as the first attempt in decodeCompressed, can read it.
     */
    fun encodeCompressed(frame: FrameDebugData, compressionLevel: Int = Deflater.DEFAULT_COMPRESSION): ByteArray {
        val raw = encode(frame)
        val baos = ByteArrayOutputStream()
        // The level is clamped to 1..9. For example, DEFAULT_COMPRESSION (-1) and 0 both become 1,
        // and 12 becomes 9.
        val deflater = Deflater(compressionLevel.coerceIn(1, 9), true)
        DeflaterOutputStream(baos, deflater).use { dos ->
            dos.write(raw)
        }
        // A Deflater passed into DeflaterOutputStream is not ended when that stream closes, so its
        // native resources are released explicitly here.
        deflater.end()
        return baos.toByteArray()
    }

    fun decodeCompressed(bytes: ByteArray): FrameDebugData {
        // Raw inflate is tried first. If it throws anything, the same bytes are reread as GZIP,
        // and if that also fails, the GZIP exception reaches the caller. Errors from decode below
        // are outside the try, so they are not retried.
        val raw = try {
            // 首先尝试使用 InflaterInputStream（Deflater 兼容）
            InflaterInputStream(ByteArrayInputStream(bytes), Inflater(true)).use { iis ->
                iis.readBytes()
            }
        } catch (e: Exception) {
            // 回退到 GZIPInputStream
            GZIPInputStream(ByteArrayInputStream(bytes)).use { gzip ->
                gzip.readBytes()
            }
        }
        // The decompressed bytes must be a full encode output, header included.
        return decode(raw)
    }

    // ========== GraphContextSnapshot ==========
    private fun writeGraphContextSnapshot(out: DataOutputStream, snapshot: GraphContextSnapshot) {
        // Entries whose value is null are written with the null tag, but readAnyMap drops them, so
        // they do not come back on decode.
        writeAnyMap(out, snapshot.parameters)
        writeNullableVec3(out, snapshot.entityPosition)
        writeNullableVec3(out, snapshot.entityVelocity)
        writeNullableVec3(out, snapshot.entityLookDirection)
        writeNullableFloat(out, snapshot.entityYawDeg)
        writeNullableFloat(out, snapshot.entityPitchDeg)
        // This uses a three-state byte instead of the flag-plus-value layout of the other nullable
        // fields.
        writeNullableBoolean(out, snapshot.entityOnGround)
        writeNullableFloat(out, snapshot.bodyYawDeg)
        writeNullableFloat(out, snapshot.headYawDeg)
        writeNullableFloat(out, snapshot.bodyYawDegFromCache)
        writeNullableFloat(out, snapshot.localYawDeg)
        writeNullableFloat(out, snapshot.localYawRad)
        writeNullableFloat(out, snapshot.preciseBodyYawDeg)
        writeNullableFloat(out, snapshot.actorYawRad)
        // The count is stored separately from warpTargetIds, and nothing on either side checks
        // that the two agree.
        writeVarInt(out, snapshot.warpTargetCount)
        writeStringSet(out, snapshot.warpTargetIds)
        writeNullableDouble(out, snapshot.rootMotionTargetYaw)
        writeStringSet(out, snapshot.gasTags)
        writeStringSet(out, snapshot.activeAbilities)
        writeFloatMap(out, snapshot.curves)
        writeNullableQuaternionf(out, snapshot.componentRotation)
        writeNullableVec3(out, snapshot.componentTranslation)
        writeNullableFloat(out, snapshot.viewYawDeg)
        writeNullableFloat(out, snapshot.viewYawSpeed)
        writeNullableFloat(out, snapshot.horizontalSpeed)
    }

    private fun readGraphContextSnapshot(input: DataInputStream): GraphContextSnapshot {
        // Kotlin evaluates named arguments in the order written at the call site. The stream is
        // therefore consumed in this listed order, whatever order the constructor declares its
        // parameters in.
        return GraphContextSnapshot(
            parameters = readAnyMap(input),
            entityPosition = readNullableVec3(input),
            entityVelocity = readNullableVec3(input),
            entityLookDirection = readNullableVec3(input),
            entityYawDeg = readNullableFloat(input),
            entityPitchDeg = readNullableFloat(input),
            entityOnGround = readNullableBoolean(input),
            bodyYawDeg = readNullableFloat(input),
            headYawDeg = readNullableFloat(input),
            bodyYawDegFromCache = readNullableFloat(input),
            localYawDeg = readNullableFloat(input),
            localYawRad = readNullableFloat(input),
            preciseBodyYawDeg = readNullableFloat(input),
            actorYawRad = readNullableFloat(input),
            warpTargetCount = readVarInt(input),
            warpTargetIds = readStringSet(input),
            rootMotionTargetYaw = readNullableDouble(input),
            gasTags = readStringSet(input),
            activeAbilities = readStringSet(input),
            curves = readFloatMap(input),
            componentRotation = readNullableQuaternionf(input),
            componentTranslation = readNullableVec3(input),
            viewYawDeg = readNullableFloat(input),
            viewYawSpeed = readNullableFloat(input),
            horizontalSpeed = readNullableFloat(input)
        )
    }

    // ========== UpdatePhaseData ==========
    private fun writeUpdatePhaseData(out: DataOutputStream, data: UpdatePhaseData) {
        // Layout: node id list, weight map, node state map, then duration as a fixed 8-byte long.
        writeStringList(out, data.activeNodes)
        writeFloatMap(out, data.nodeWeights)
        writeNodeStateDataMap(out, data.nodeStates)
        out.writeLong(data.duration)
    }

    private fun readUpdatePhaseData(input: DataInputStream): UpdatePhaseData {
        // The arguments are read top to bottom, which matches the write order in
        // writeUpdatePhaseData.
        return UpdatePhaseData(
            activeNodes = readStringList(input),
            nodeWeights = readFloatMap(input),
            nodeStates = readNodeStateDataMap(input),
            duration = input.readLong()
        )
    }

    // ========== EvaluatePhaseData ==========
    private fun writeEvaluatePhaseData(out: DataOutputStream, data: EvaluatePhaseData) {
        // Layout: layer count, then for each layer a varint index, its node id list and an 8-byte
        // duration.
        writeVarInt(out, data.executionLayers.size)
        data.executionLayers.forEach { layer ->
            writeVarInt(out, layer.layerIndex)
            writeStringList(out, layer.nodeIds)
            out.writeLong(layer.duration)
        }
        // Each output entry stores the map key, and then a snapshot that repeats its own nodeId.
        writeVarInt(out, data.nodeOutputs.size)
        data.nodeOutputs.forEach { (nodeId, output) ->
            out.writeUTF(nodeId)
            writeNodeOutputSnapshot(out, output)
        }
        writeNullablePoseDataSnapshot(out, data.finalPose)
        writeNullableRootMotionDataSnapshot(out, data.rootMotion)
        out.writeLong(data.duration)
        // The enum is stored by name, so renaming a ParallelismMode constant makes older data fail
        // in valueOf on decode.
        out.writeUTF(data.parallelMode.name)
    }

    private fun readEvaluatePhaseData(input: DataInputStream): EvaluatePhaseData {
        val layerCount = readVarInt(input)
        // `map` runs the block once per index in order, and each block reads one complete layer
        // before the next begins.
        val executionLayers = (0 until layerCount).map {
            LayerExecutionData(
                layerIndex = readVarInt(input),
                nodeIds = readStringList(input),
                duration = input.readLong()
            )
        }
        val outputCount = readVarInt(input)
        // Entries are rebuilt in stream order. If a key repeats, the later entry replaces the
        // earlier one.
        val nodeOutputs = (0 until outputCount).associate {
            val nodeId = input.readUTF()
            // The key is read before the snapshot. The snapshot's own nodeId comes from the stream
            // inside readNodeOutputSnapshot.
            nodeId to readNodeOutputSnapshot(input, nodeId)
        }
        val finalPose = readNullablePoseDataSnapshot(input)
        val rootMotion = readNullableRootMotionDataSnapshot(input)
        val duration = input.readLong()
        // valueOf throws IllegalArgumentException for a name that is not a ParallelismMode
        // constant.
        val parallelMode = ParallelismMode.valueOf(input.readUTF())
        return EvaluatePhaseData(
            executionLayers = executionLayers,
            nodeOutputs = nodeOutputs,
            finalPose = finalPose,
            rootMotion = rootMotion,
            duration = duration,
            parallelMode = parallelMode
        )
    }

    // ========== PerformanceData ==========
    private fun writePerformanceData(out: DataOutputStream, data: PerformanceData) {
        // The three durations are fixed 8-byte longs, and the two counts are varints that take one
        // byte each for values 0 to 127.
        out.writeLong(data.updateDuration)
        out.writeLong(data.evaluateDuration)
        out.writeLong(data.totalDuration)
        writeVarInt(out, data.activeNodeCount)
        writeVarInt(out, data.totalNodeCount)
    }

    private fun readPerformanceData(input: DataInputStream): PerformanceData {
        return PerformanceData(
            updateDuration = input.readLong(),
            evaluateDuration = input.readLong(),
            totalDuration = input.readLong(),
            activeNodeCount = readVarInt(input),
            totalNodeCount = readVarInt(input)
        )
    }

    // ========== NodeStateDataMap ==========
    private fun writeNodeStateDataMap(out: DataOutputStream, map: Map<String, NodeStateData>) {
        // Layout: entry count, then for each entry a UTF key followed by a full NodeStateData
        // record.
        writeVarInt(out, map.size)
        map.forEach { (key, data) ->
            out.writeUTF(key)
            writeNodeStateData(out, data)
        }
    }

    private fun readNodeStateDataMap(input: DataInputStream): Map<String, NodeStateData> {
        val size = readVarInt(input)
        // If a key repeats, the last entry wins in the resulting map.
        return (0 until size).associate {
            val key = input.readUTF()
            key to readNodeStateData(input)
        }
    }

    // ========== NodeStateData ==========
    private fun writeNodeStateData(out: DataOutputStream, data: NodeStateData) {
        // Layout: three UTF strings, a boolean, a 4-byte float, an optional state machine
        // snapshot, then the custom data map.
        out.writeUTF(data.nodeId)
        out.writeUTF(data.nodeType)
        out.writeUTF(data.implId)
        out.writeBoolean(data.isActive)
        out.writeFloat(data.weight)
        writeNullableStateMachineSnapshot(out, data.stateMachine)
        // As with the graph parameters, custom entries with null values are written but not
        // restored.
        writeAnyMap(out, data.customData)
    }

    private fun readNodeStateData(input: DataInputStream): NodeStateData {
        return NodeStateData(
            nodeId = input.readUTF(),
            nodeType = input.readUTF(),
            implId = input.readUTF(),
            isActive = input.readBoolean(),
            weight = input.readFloat(),
            stateMachine = readNullableStateMachineSnapshot(input),
            customData = readAnyMap(input)
        )
    }

    // ========== StateMachineSnapshot ==========
    private fun writeNullableStateMachineSnapshot(out: DataOutputStream, snapshot: StateMachineSnapshot?) {
        // A single presence byte precedes the snapshot, and false means nothing else follows.
        if (snapshot == null) {
            out.writeBoolean(false)
        } else {
            out.writeBoolean(true)
            writeStateMachineSnapshot(out, snapshot)
        }
    }

    private fun readNullableStateMachineSnapshot(input: DataInputStream): StateMachineSnapshot? {
        return if (input.readBoolean()) readStateMachineSnapshot(input) else null
    }

    /**
     * Layout: optional current state id, state weight map, transition list, 4-byte elapsed time,
     * then an optional per-bone map of float maps.
     */
    private fun writeStateMachineSnapshot(out: DataOutputStream, snapshot: StateMachineSnapshot) {
        // currentStateId 可空
        if (snapshot.currentStateId == null) {
            out.writeBoolean(false)
        } else {
            out.writeBoolean(true)
            out.writeUTF(snapshot.currentStateId)
        }
        // State weights go into a map with one 4-byte float per state name.
        writeFloatMap(out, snapshot.stateWeights)
        // activeTransitions 列表
        writeVarInt(out, snapshot.activeTransitions.size)
        snapshot.activeTransitions.forEach { transition ->
            out.writeUTF(transition.fromStateId)
            out.writeUTF(transition.toStateId)
            out.writeFloat(transition.alpha)
            out.writeUTF(transition.logicType)
            if (transition.blendMode == null) out.writeBoolean(false) else {
                out.writeBoolean(true)
                out.writeUTF(transition.blendMode)
            }
        }
        out.writeFloat(snapshot.stateElapsedTime)
        // perBoneBlendData 可空：Map<String, Map<String, Float>>
        if (snapshot.perBoneBlendData == null) {
            out.writeBoolean(false)
        } else {
            out.writeBoolean(true)
            // Layout: the bone count, then for each bone its name and a float map of state
            // weights.
            writeVarInt(out, snapshot.perBoneBlendData.size)
            snapshot.perBoneBlendData.forEach { (bone, states) ->
                out.writeUTF(bone)
                writeFloatMap(out, states)
            }
        }
    }

    private fun readStateMachineSnapshot(input: DataInputStream): StateMachineSnapshot {
        // The reads follow writeStateMachineSnapshot field by field, and each optional string is
        // read only when its flag is true.
        val currentStateId = if (input.readBoolean()) input.readUTF() else null
        val stateWeights = readFloatMap(input)
        val transitionCount = readVarInt(input)
        // Transitions are read in the order they were written, one complete TransitionSnapshot per
        // index.
        val activeTransitions = (0 until transitionCount).map {
            TransitionSnapshot(
                fromStateId = input.readUTF(),
                toStateId = input.readUTF(),
                alpha = input.readFloat(),
                logicType = input.readUTF(),
                blendMode = if (input.readBoolean()) input.readUTF() else null
            )
        }
        val stateElapsedTime = input.readFloat()
        // The per-bone map is rebuilt only when its flag is set, and otherwise stays null.
        val perBoneBlendData = if (input.readBoolean()) {
            val size = readVarInt(input)
            (0 until size).associate {
                val bone = input.readUTF()
                bone to readFloatMap(input)
            }
        } else null
        return StateMachineSnapshot(
            currentStateId = currentStateId,
            stateWeights = stateWeights,
            activeTransitions = activeTransitions,
            stateElapsedTime = stateElapsedTime,
            perBoneBlendData = perBoneBlendData
        )
    }

    // ========== NodeOutputSnapshot ==========
    private fun writeNodeOutputSnapshot(out: DataOutputStream, snapshot: NodeOutputSnapshot) {
        // The nodeId is written here even though writeEvaluatePhaseData has already written it as
        // the map key.
        out.writeUTF(snapshot.nodeId)
        writeNullablePoseDataSnapshot(out, snapshot.pose)
        writeNullableRootMotionDataSnapshot(out, snapshot.rootMotion)
    }

    private fun readNodeOutputSnapshot(input: DataInputStream, nodeId: String): NodeOutputSnapshot {
        // The returned nodeId is the one read from the stream at this point.
        return NodeOutputSnapshot(
            nodeId = input.readUTF(),
            pose = readNullablePoseDataSnapshot(input),
            rootMotion = readNullableRootMotionDataSnapshot(input)
        )
    }

    // ========== PoseDataSnapshot ==========
    private fun writeNullablePoseDataSnapshot(out: DataOutputStream, pose: PoseDataSnapshot?) {
        // A presence flag precedes the pose, and the same pattern is used for every other nullable
        // snapshot.
        if (pose == null) {
            out.writeBoolean(false)
        } else {
            out.writeBoolean(true)
            writePoseDataSnapshot(out, pose)
        }
    }

    private fun readNullablePoseDataSnapshot(input: DataInputStream): PoseDataSnapshot? {
        return if (input.readBoolean()) readPoseDataSnapshot(input) else null
    }

    private fun writePoseDataSnapshot(out: DataOutputStream, pose: PoseDataSnapshot) {
        // Per bone: a UTF name, then position, rotation and scale as three Vec3 values of 24 bytes
        // each (72 bytes plus the name). poseSpace follows all bones.
        writeVarInt(out, pose.boneTransforms.size)
        pose.boneTransforms.forEach { (boneName, transform) ->
            out.writeUTF(boneName)
            writeVec3(out, transform.position)
            // Bone rotation is stored as a Vec3 of doubles, unlike root motion rotation, which
            // uses a Quaternionf.
            writeVec3(out, transform.rotation)
            writeVec3(out, transform.scale)
        }
        out.writeUTF(pose.poseSpace)
    }

    private fun readPoseDataSnapshot(input: DataInputStream): PoseDataSnapshot {
        val size = readVarInt(input)
        // Bones are rebuilt in stream order, and each reads its three Vec3 values in the order
        // position, rotation, scale.
        val boneTransforms = (0 until size).associate {
            val boneName = input.readUTF()
            boneName to BoneTransformSnapshot(
                position = readVec3(input),
                rotation = readVec3(input),
                scale = readVec3(input)
            )
        }
        // poseSpace comes after the bone table, so it can only be read once every bone has been
        // consumed.
        val poseSpace = input.readUTF()
        return PoseDataSnapshot(boneTransforms, poseSpace)
    }

    // ========== RootMotionDataSnapshot ==========
    private fun writeNullableRootMotionDataSnapshot(out: DataOutputStream, rm: RootMotionDataSnapshot?) {
        // Layout: presence flag, translation as 24 bytes of doubles, then rotation as 16 bytes of
        // floats in x, y, z, w order.
        if (rm == null) {
            out.writeBoolean(false)
        } else {
            out.writeBoolean(true)
            writeVec3(out, rm.translation)
            writeQuaternionf(out, rm.rotation)
        }
    }

    private fun readNullableRootMotionDataSnapshot(input: DataInputStream): RootMotionDataSnapshot? {
        return if (input.readBoolean()) {
            RootMotionDataSnapshot(
                translation = readVec3(input),
                rotation = readQuaternionf(input)
            )
        } else null
    }

    // ========== AnyValue / AnyMap ==========
    private fun writeAnyValue(out: DataOutputStream, value: Any?) {
        // Branches are tried in order. Float, Int, Long and Double are distinct boxed types, so
        // each keeps its own tag, while Short, Byte or Char values fall through to the else
        // branch.
        when (value) {
            null -> out.writeByte(TYPE_NULL.toInt())
            is Float -> {
                out.writeByte(TYPE_FLOAT.toInt())
                out.writeFloat(value)
            }
            is Int -> {
                out.writeByte(TYPE_INT.toInt())
                // Ints use varints: 0 to 127 take one byte and any negative value takes five.
                writeVarInt(out, value)
            }
            is Boolean -> {
                out.writeByte(TYPE_BOOLEAN.toInt())
                out.writeBoolean(value)
            }
            is Vec3 -> {
                out.writeByte(TYPE_VEC3.toInt())
                // The layout is the same as writeVec3, written inline after the tag.
                out.writeDouble(value.x)
                out.writeDouble(value.y)
                out.writeDouble(value.z)
            }
            is String -> {
                out.writeByte(TYPE_STRING.toInt())
                out.writeUTF(value)
            }
            is Quaternionf -> {
                out.writeByte(TYPE_QUATERNIONF.toInt())
                // The components are written in x, y, z, w order, matching the Quaternionf(x, y,
                // z, w) constructor used in readAnyValue.
                out.writeFloat(value.x)
                out.writeFloat(value.y)
                out.writeFloat(value.z)
                out.writeFloat(value.w)
            }
            is Long -> {
                out.writeByte(TYPE_LONG.toInt())
                out.writeLong(value)
            }
            is Double -> {
                out.writeByte(TYPE_DOUBLE.toInt())
                out.writeDouble(value)
            }
            is List<*> -> {
                out.writeByte(TYPE_LIST.toInt())
                writeVarInt(out, value.size)
                // Elements are encoded recursively, so lists may contain nulls, maps or further
                // lists.
                value.forEach { writeAnyValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(TYPE_MAP.toInt())
                writeVarInt(out, value.size)
                value.forEach { (k, v) ->
                    out.writeUTF(k.toString())
                    writeAnyValue(out, v)
                }
            }
            else -> {
                // Unknown types are stored under the string tag, so they decode as their toString
                // text, not as the original type.
                logger.warn("未知类型 {} 将被序列化为字符串", value.javaClass.name)
                out.writeByte(TYPE_STRING.toInt())
                out.writeUTF(value.toString())
            }
        }
    }

    private fun readAnyValue(input: DataInputStream): Any? {
        val typeId = input.readByte()
        return when (typeId) {
            TYPE_NULL -> null
            TYPE_FLOAT -> input.readFloat()
            // TYPE_INT values are read back as varints, the same encoding writeAnyValue used.
            TYPE_INT -> readVarInt(input)
            TYPE_BOOLEAN -> input.readBoolean()
            TYPE_VEC3 -> Vec3(input.readDouble(), input.readDouble(), input.readDouble())
            TYPE_STRING -> input.readUTF()
            TYPE_QUATERNIONF -> Quaternionf(
                input.readFloat(), input.readFloat(),
                input.readFloat(), input.readFloat()
            )
            TYPE_LONG -> input.readLong()
            TYPE_DOUBLE -> input.readDouble()
            TYPE_LIST -> {
                val size = readVarInt(input)
                (0 until size).map { readAnyValue(input) }
            }
            TYPE_MAP -> {
                val size = readVarInt(input)
                (0 until size).associate {
                    input.readUTF() to readAnyValue(input)
                }
            }
            else -> {
                // An unrecognised tag is logged and returns null.
                logger.warn("未知 typeId: {}", typeId)
                null
            }
        }
    }

    private fun writeAnyMap(out: DataOutputStream, map: Map<String, Any?>) {
        // Layout: entry count, then for each entry a UTF key and a tagged value.
        writeVarInt(out, map.size)
        map.forEach { (key, value) ->
            out.writeUTF(key)
            writeAnyValue(out, value)
        }
    }

    /**
     * Only non-null values are kept. An entry whose value decodes to null is skipped, so {"a":
     * null, "b": 1} comes back as {"b": 1}, and the result can hold fewer entries than the stored
     * count.
     */
    private fun readAnyMap(input: DataInputStream): Map<String, Any> {
        val size = readVarInt(input)
        // LinkedHashMap keeps entries in stream order. The count is used only as the initial
        // capacity.
        val map = LinkedHashMap<String, Any>(size)
        repeat(size) {
            val key = input.readUTF()
            readAnyValue(input)?.let { map[key] = it }
        }
        return map
    }

    // ========== 基础工具 ==========
    private fun writeVarInt(out: DataOutputStream, value: Int) {
        // Writes 7 bits per byte, low bits first, and sets the high bit while more bytes follow.
        // For example, 300 becomes 0xAC 0x02: the low 7 bits 0x2C plus 0x80, then 300 >>> 7 = 2.
        var v = value
        // The mask tests for bits above the low seven. Because ushr shifts in zeros, a negative
        // value ends after five bytes; -1 becomes FF FF FF FF 0F.
        while (v and 0xFFFFFF80.toInt() != 0) {
            out.writeByte((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        out.writeByte((v and 0x7F))
    }

    /**
     * Rebuilds the value from 7-bit groups, low bits first. For example, 0xAC 0x02 gives 0x2C | (2
     * shl 7) = 300, and FF FF FF FF 0F gives back -1 because the last group lands in the top four
     * bits.
     */
    private fun readVarInt(input: DataInputStream): Int {
        var result = 0
        var shift = 0
        var b: Int
        do {
            // The `and 0xFF` undoes the sign extension of readByte, so that the test on 0x80 below
            // sees the raw byte.
            b = input.readByte().toInt() and 0xFF
            result = result or ((b and 0x7F) shl shift)
            shift += 7
        } while (b and 0x80 != 0)
        return result
    }

    /**
     * Always 24 bytes, three doubles in x, y, z order.
     */
    private fun writeVec3(out: DataOutputStream, vec: Vec3) {
        out.writeDouble(vec.x)
        out.writeDouble(vec.y)
        out.writeDouble(vec.z)
    }

    private fun readVec3(input: DataInputStream): Vec3 {
        return Vec3(input.readDouble(), input.readDouble(), input.readDouble())
    }

    /**
     * Always 16 bytes, four floats in x, y, z, w order.
     */
    private fun writeQuaternionf(out: DataOutputStream, q: Quaternionf) {
        out.writeFloat(q.x)
        out.writeFloat(q.y)
        out.writeFloat(q.z)
        out.writeFloat(q.w)
    }

    private fun readQuaternionf(input: DataInputStream): Quaternionf {
        return Quaternionf(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat())
    }

    private fun writeNullableVec3(out: DataOutputStream, vec: Vec3?) {
        // A one-byte presence flag comes first, and the value follows only when the flag is true.
        if (vec == null) out.writeBoolean(false) else {
            out.writeBoolean(true)
            writeVec3(out, vec)
        }
    }

    private fun readNullableVec3(input: DataInputStream): Vec3? {
        return if (input.readBoolean()) readVec3(input) else null
    }

    private fun writeNullableQuaternionf(out: DataOutputStream, q: Quaternionf?) {
        if (q == null) out.writeBoolean(false) else {
            out.writeBoolean(true)
            writeQuaternionf(out, q)
        }
    }

    private fun readNullableQuaternionf(input: DataInputStream): Quaternionf? {
        return if (input.readBoolean()) readQuaternionf(input) else null
    }

    private fun writeNullableFloat(out: DataOutputStream, value: Float?) {
        // The same flag-then-value layout is used here: 1 byte for null, or 5 bytes in total with
        // the float.
        if (value == null) out.writeBoolean(false) else {
            out.writeBoolean(true)
            out.writeFloat(value)
        }
    }

    private fun readNullableFloat(input: DataInputStream): Float? {
        return if (input.readBoolean()) input.readFloat() else null
    }

    private fun writeNullableDouble(out: DataOutputStream, value: Double?) {
        // This case takes 1 byte for null or 9 bytes with the double.
        if (value == null) out.writeBoolean(false) else {
            out.writeBoolean(true)
            out.writeDouble(value)
        }
    }

    private fun readNullableDouble(input: DataInputStream): Double? {
        return if (input.readBoolean()) input.readDouble() else null
    }

    /**
     * 可空 Boolean：用单字节表示 null / false / true
     * 0 = null, 1 = false, 2 = true
     */
    private fun writeNullableBoolean(out: DataOutputStream, value: Boolean?) {
        if (value == null) {
            out.writeByte(0)
        } else {
            out.writeByte(if (value) 2 else 1)
        }
    }

    private fun readNullableBoolean(input: DataInputStream): Boolean? {
        // Any byte other than 0, 1 or 2 decodes as null instead of failing.
        return when (input.readByte().toInt()) {
            0 -> null
            1 -> false
            2 -> true
            else -> null
        }
    }

    private fun writeStringList(out: DataOutputStream, list: List<String>) {
        // Layout: the count as a varint, then each string as a UTF string in list order.
        writeVarInt(out, list.size)
        list.forEach { out.writeUTF(it) }
    }

    private fun readStringList(input: DataInputStream): List<String> {
        val size = readVarInt(input)
        return (0 until size).map { input.readUTF() }
    }

    private fun writeStringSet(out: DataOutputStream, set: Set<String>) {
        // The set's own iteration order decides the order the strings appear in the stream.
        writeVarInt(out, set.size)
        set.forEach { out.writeUTF(it) }
    }

    private fun readStringSet(input: DataInputStream): Set<String> {
        val size = readVarInt(input)
        // toSet keeps stream order, and any duplicate strings collapse into one entry.
        return (0 until size).map { input.readUTF() }.toSet()
    }

    private fun writeFloatMap(out: DataOutputStream, map: Map<String, Float>) {
        // Layout: the count, then for each entry a UTF key followed by a 4-byte float.
        writeVarInt(out, map.size)
        map.forEach { (key, value) ->
            out.writeUTF(key)
            out.writeFloat(value)
        }
    }

    private fun readFloatMap(input: DataInputStream): Map<String, Float> {
        val size = readVarInt(input)
        // If a key repeats in the stream, the last value read for it is kept.
        return (0 until size).associate {
            input.readUTF() to input.readFloat()
        }
    }
}
