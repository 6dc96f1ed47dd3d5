/*
 * Turns a LandmarkSpec into a world-space point by dispatching on its source, finding a bone,
 * locator or cube in the OModel, and transforming a local point through the bone's global matrix
 * from IKSpaceSolver.computeGlobalTransform. Every bone lookup passes the context's cache, so
 * evaluating several landmarks with one context can reuse transforms already computed. When an
 * input is missing, the result has a null position plus a warning instead of a point. Cube points
 * go through the owner bone's matrix times a cube matrix that rotates about the cube pivot.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OCube
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import kotlin.math.abs

/**
 * 根据姿态与模型求值地标世界坐标的 evaluator。
 *
 * 支持 5 种 LandmarkSource：
 * - BONE_PIVOT：取骨骼 pivot 世界坐标
 * - LOCAL_POINT：骨骼局部坐标变换到世界空间
 * - LOCATOR_BONE：读取 OModel 中的 locator 位置
 * - CUBE_CENTER：OCube bounds 中心
 * - CUBE_AXIS_ENDPOINT：OCube 主轴端点（5 种 CubeEndpoint）
 */
object VirtualLandmarkEvaluator {

    /**
     * 根据地标规格和上下文求值世界坐标。
     *
     * @param spec 地标规格
     * @param context 求值上下文（姿态 + 模型 + 可选缓存）
     * @return 求值结果，缺失数据返回 null 位置 + 缺失原因
     */
    fun evaluate(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        // The when covers every LandmarkSource, so a new source needs its own branch here.
        return when (spec.source) {
            LandmarkSource.BONE_PIVOT -> evaluateBonePivot(spec, context)
            LandmarkSource.LOCAL_POINT -> evaluateLocalPoint(spec, context)
            LandmarkSource.LOCATOR_BONE -> evaluateLocator(spec, context)
            LandmarkSource.CUBE_CENTER -> evaluateCubeCenter(spec, context)
            LandmarkSource.CUBE_AXIS_ENDPOINT -> evaluateCubeEndpoint(spec, context)
        }
    }

    /**
     * 求值骨骼 pivot 世界坐标。
     */
    private fun evaluateBonePivot(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        // Each early return yields a null position and a warning naming the missing input.
        val boneName = spec.boneName ?: return missing(spec, "boneName")
        val spaceData = IKSpaceSolver.computeGlobalTransform(
            context.pose, boneName, context.model, context.cache
        ) ?: return missing(spec, "bone '$boneName'")
        return VirtualLandmarkResult(spaceData.pivotPosition)
    }

    /**
     * 骨骼局部坐标 → 世界坐标。
     */
    private fun evaluateLocalPoint(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        val boneName = spec.boneName ?: return missing(spec, "boneName")
        val local = spec.local ?: return missing(spec, "local")
        val spaceData = IKSpaceSolver.computeGlobalTransform(
            context.pose, boneName, context.model, context.cache
        ) ?: return missing(spec, "bone '$boneName'")
        // The bone's world matrix includes translation, so the local offset is rotated and moved
        // into world space.
        val world = spaceData.worldMatrix.transformPosition(local.toJomlVector3f())
        return VirtualLandmarkResult(world.toVec3())
    }

    /**
     * 从 OModel locator 读取世界坐标。
     */
    private fun evaluateLocator(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        // With no explicit locator name, the landmark's own name is used as the locator name.
        val locatorName = spec.locatorName ?: spec.name
        val boneName = spec.boneName

        // 有 boneName 时在该骨骼的 locators 中查找，否则在整个模型中按名称查找。
        val locator = if (boneName != null) {
            // If the bone exists but lacks this locator, the result is null and the pivot fallback
            // below applies.
            context.model.getBone(boneName)?.locators?.get(locatorName)
        } else {
            context.model.getLocator(locatorName)
        }
        if (locator != null) {
            val ownerBone = locator.bone
            // The transform uses the locator's owning bone rather than spec.boneName, so a
            // model-wide lookup still lands in the right bone space.
            val spaceData = IKSpaceSolver.computeGlobalTransform(
                context.pose, ownerBone.name, context.model, context.cache
            ) ?: return missing(spec, "locator owner bone '${ownerBone.name}'")
            val world = spaceData.worldMatrix.transformPosition(locator.offset.toJomlVector3f())
            return VirtualLandmarkResult(world.toVec3())
        }

        // 无 locator → 回退返回骨骼 pivot
        if (boneName != null) {
            val spaceData = IKSpaceSolver.computeGlobalTransform(
                context.pose, boneName, context.model, context.cache
            ) ?: return missing(spec, "locator '$locatorName' or bone '$boneName'")
            return VirtualLandmarkResult(spaceData.pivotPosition)
        }

        return missing(spec, "locator '$locatorName'")
    }

    /**
     * OCube 中心世界坐标。
     */
    private fun evaluateCubeCenter(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        // No cube is found when boneName is null, the bone is absent, or cubeIndex (default 0) is
        // out of range.
        val cube = resolveCube(spec, context) ?: return missing(spec, "cube")
        val (ownerMatrix, cubeMatrix) = cubeMatrices(spec, cube, context)
            ?: return missing(spec, "cube owner bone")
        // The center is origin plus half the size, e.g. origin (0,0,0) and size (4,2,2) give
        // (2,1,1).
        val center = cube.originPos.add(cube.size.scale(0.5))
        // Copying ownerMatrix first keeps mul from changing the matrix returned by cubeMatrices.
        val world = Matrix4f(ownerMatrix).mul(cubeMatrix).transformPosition(center.toJomlVector3f())
        return VirtualLandmarkResult(world.toVec3())
    }

    /**
     * OCube 主轴端点世界坐标。
     */
    private fun evaluateCubeEndpoint(spec: LandmarkSpec, context: VirtualLandmarkContext): VirtualLandmarkResult {
        val cube = resolveCube(spec, context) ?: return missing(spec, "cube")
        // A spec without an endpoint is treated as AXIS_END.
        val endpoint = spec.endpoint ?: CubeEndpoint.AXIS_END

        // EXPLICIT_LOCAL：直接使用手动输入的 OCube 局部坐标。
        if (endpoint == CubeEndpoint.EXPLICIT_LOCAL) {
            val local = spec.local ?: return missing(spec, "local")
            val (ownerMatrix, cubeMatrix) = cubeMatrices(spec, cube, context)
                ?: return missing(spec, "cube owner bone")
            val world = Matrix4f(ownerMatrix).mul(cubeMatrix).transformPosition(local.toJomlVector3f())
            return VirtualLandmarkResult(world.toVec3())
        }

        // 由 cube size 确定最长轴
        val axis = dominantAxis(cube) ?: return VirtualLandmarkResult(null, listOf(
            VirtualIkWarning("virtual_ik_cube_axis_degenerate", "Cube landmark '${spec.name}' has no dominant axis")
        ))
        val center = cube.originPos.add(cube.size.scale(0.5))
        // For size (4,2,2) the axis is +x with length 4, so AXIS_START is (0,1,1) and AXIS_END is
        // (4,1,1).
        val halfLength = axis.length * 0.5
        val localPoint = when (endpoint) {
            CubeEndpoint.AXIS_START -> center.add(axis.direction.scale(-halfLength))
            CubeEndpoint.AXIS_END -> center.add(axis.direction.scale(halfLength))
            // 需要参考点的端点：暂用 AXIS_END 回退，并产生 warning
            CubeEndpoint.AXIS_NEAR_OTHER, CubeEndpoint.AXIS_FAR_FROM_OTHER ->
                center.add(axis.direction.scale(halfLength))
            // EXPLICIT_LOCAL 已在上方处理，此处为编译穷举兜底
            CubeEndpoint.EXPLICIT_LOCAL -> center.add(axis.direction.scale(halfLength))
        }
        val (ownerMatrix, cubeMatrix) = cubeMatrices(spec, cube, context)
            ?: return missing(spec, "cube owner bone")

        // These endpoints still return the AXIS_END position, but carry a warning alongside it.
        val warning = if (endpoint == CubeEndpoint.AXIS_NEAR_OTHER || endpoint == CubeEndpoint.AXIS_FAR_FROM_OTHER) {
            listOf(VirtualIkWarning(
                "virtual_ik_cube_endpoint_reference_unsupported",
                "Cube endpoint '$endpoint' needs a reference point; using AXIS_END for '${spec.name}'"
            ))
        } else emptyList()

        val world = Matrix4f(ownerMatrix).mul(cubeMatrix).transformPosition(localPoint.toJomlVector3f())
        return VirtualLandmarkResult(world.toVec3(), warning)
    }

    /**
     * 确定 cube 的最长轴和方向。
     */
    private data class DominantAxis(val direction: Vec3, val length: Double)

    /**
     * Lengths use abs, so a negative size still counts by magnitude, while the direction stays
     * along the positive axis.
     */
    private fun dominantAxis(cube: OCube): DominantAxis? {
        val candidates = listOf(
            Vec3(1.0, 0.0, 0.0) to abs(cube.size.x),
            Vec3(0.0, 1.0, 0.0) to abs(cube.size.y),
            Vec3(0.0, 0.0, 1.0) to abs(cube.size.z)
        )
        /**
         * maxBy keeps the first maximum, so ties go to x, then y, e.g. size (2,2,1) picks x.
         */
        val best = candidates.maxBy { it.second }
        /**
         * At or below 1e-6 on every axis, the cube is treated as degenerate.
         */
        if (best.second <= 1e-6) return null
        return DominantAxis(best.first, best.second)
    }

    /**
     * 根据 spec 定位目标 OCube。
     */
    private fun resolveCube(spec: LandmarkSpec, context: VirtualLandmarkContext): OCube? {
        // Both the bone and the cube must exist; either absence returns null.
        val bone = context.model.getBone(spec.boneName ?: return null) ?: return null
        return bone.cubes.getOrNull(spec.cubeIndex ?: 0)
    }

    /**
     * 计算 cube 从局部坐标到世界空间的坐标变换。
     */
    private fun cubeMatrices(spec: LandmarkSpec, cube: OCube, context: VirtualLandmarkContext): Pair<Matrix4f, Matrix4f>? {
        // The owner bone is spec.boneName, or the cube's rootBone when none is given.
        val boneName = spec.boneName ?: cube.rootBone?.name ?: return null
        val spaceData = IKSpaceSolver.computeGlobalTransform(context.pose, boneName, context.model, context.cache) ?: return null
        val ownerMatrix = spaceData.worldMatrix ?: return null
        // Translating to the pivot, rotating, then translating back rotates points about the
        // pivot; the pivot itself maps to itself. JOML treats these rotation values as radians.
        val cubeMatrix = Matrix4f()
            .translate(cube.pivot.toJomlVector3f())
            .rotateZYX(
                cube.rotation.z.toFloat(),
                cube.rotation.y.toFloat(),
                cube.rotation.x.toFloat()
            )
            .translate(cube.pivot.scale(-1.0).toJomlVector3f())
        return ownerMatrix to cubeMatrix
    }

    /**
     * Missing-data results share the warning code virtual_ik_landmark_missing, with the message
     * naming what was absent.
     */
    private fun missing(spec: LandmarkSpec, what: String): VirtualLandmarkResult {
        return VirtualLandmarkResult(null, listOf(
            VirtualIkWarning("virtual_ik_landmark_missing", "Cannot evaluate virtual IK landmark '${spec.name}': missing $what")
        ))
    }

    /**
     * Converting Double to Float here loses precision, because JOML vectors hold floats.
     */
    private fun Vec3.toJomlVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())
    private fun Vector3f.toVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())
}
