/*
 * Solves inverse kinematics for a Caliko FabrikChain3D by cyclic coordinate descent. It works on a
 * copied list of joint positions and writes them back into the chain at the end. On each pass,
 * solve visits every joint from the tip toward the base and rotates the rest of the chain so the
 * end effector swings toward the target. It can then clamp the bend between adjacent bones.
 * rotateChain performs the rotation for both steps, and the result is the final distance from the
 * tip to the target.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object CcdIkSolver {

    /**
     * Returns the remaining tip-to-target distance. A negative maxIterations counts as zero
     * passes. rotationLimitsDeg is indexed by joint, and its entry 0 is never read.
     */
    fun solve(
        chain: FabrikChain3D,
        target: Vec3f,
        maxIterations: Int,
        solveDistanceThreshold: Float,
        rotationLimitsDeg: List<Float> = emptyList()
    ): Float {
        val bones = chain.numBones
        if (bones <= 0) {
            // With no bones, the chain is left untouched and the distance is measured from the
            // base.
            return distance(chain.baseLocation, target)
        }

        // pivots[0] = base, pivots[i+1] = end of bone i
        val pivots = MutableList(bones + 1) { Vec3f() }
        // Copies keep the chain unchanged until the write-back. Bone lengths survive because every
        // later step is a rigid rotation about a pivot that stays fixed.
        pivots[0] = Vec3f(chain.getBone(0).startLocation)
        for (i in 0 until bones) {
            pivots[i + 1] = Vec3f(chain.getBone(i).endLocation)
        }

        val thresholdSq = solveDistanceThreshold * solveDistanceThreshold
        val iterCap = max(0, maxIterations)

        for (iter in 0 until iterCap) {
            // Checked before each pass, so a chain already close enough is written back without
            // any rotation.
            if (distanceSq(pivots[bones], target) <= thresholdSq) {
                break
            }

            // Each rotation moves only the pivots after jointIndex, and it mutates those Vec3f
            // objects in place. The effector is therefore re-read for every joint.
            for (jointIndex in bones - 1 downTo 0) {
                val joint = pivots[jointIndex]
                val effector = pivots[bones]

                val ex = effector.x - joint.x
                val ey = effector.y - joint.y
                val ez = effector.z - joint.z

                val tx = target.x - joint.x
                val ty = target.y - joint.y
                val tz = target.z - joint.z

                val eLenSq = ex * ex + ey * ey + ez * ez
                val tLenSq = tx * tx + ty * ty + tz * tz
                // No direction is defined when the effector or the target sits on the joint.
                if (eLenSq <= 1e-12f || tLenSq <= 1e-12f) continue

                val invELen = 1f / kotlin.math.sqrt(eLenSq)
                val invTLen = 1f / kotlin.math.sqrt(tLenSq)

                val enx = ex * invELen
                val eny = ey * invELen
                val enz = ez * invELen
                val tnx = tx * invTLen
                val tny = ty * invTLen
                val tnz = tz * invTLen

                val dot = (enx * tnx + eny * tny + enz * tnz).coerceIn(-1f, 1f)
                // Already aligned to within about 0.08 degrees.
                if (dot >= 0.999999f) continue

                var axX = eny * tnz - enz * tny
                var axY = enz * tnx - enx * tnz
                var axZ = enx * tny - eny * tnx
                var axLenSq = axX * axX + axY * axY + axZ * axZ
                // The cross product vanishes when the two directions are opposite, so any axis
                // perpendicular to e works. (enz, 0, -enx) is perpendicular to e, but it is zero
                // when e lies along y. For e = (0,1,0), the fallback gives (0,0,-1).
                if (axLenSq <= 1e-12f) {
                    val fx = enz
                    val fy = 0f
                    val fz = -enx
                    val fLenSq = fx * fx + fy * fy + fz * fz
                    if (fLenSq > 1e-12f) {
                        axX = fx
                        axY = fy
                        axZ = fz
                        axLenSq = fLenSq
                    } else {
                        axX = 0f
                        axY = enz
                        axZ = -eny
                        axLenSq = axX * axX + axY * axY + axZ * axZ
                    }
                }

                val invAxLen = 1f / kotlin.math.sqrt(axLenSq)
                axX *= invAxLen
                axY *= invAxLen
                axZ *= invAxLen

                // Rotating by this angle about the normalized e×t lands the effector direction on
                // the target direction. For example, e=(1,0,0) and t=(0,1,0) give axis (0,0,1) and
                // angle π/2.
                val angle = kotlin.math.acos(dot)
                rotateChain(
                    pivots = pivots,
                    startIndex = jointIndex + 1,
                    endIndex = bones,
                    origin = joint,
                    ax = axX,
                    ay = axY,
                    az = axZ,
                    angleRad = angle
                )

                // Joint 0 has no parent bone to measure an angle against.
                if (jointIndex > 0 && rotationLimitsDeg.isNotEmpty()) {
                    // A missing entry means 180, which is treated as no limit.
                    val limit = rotationLimitsDeg.getOrNull(jointIndex)?.coerceIn(0f, 180f) ?: 180f
                    if (limit < 179.999f) {
                        enforceAdjacentAngleLimit(
                            pivots = pivots,
                            jointIndex = jointIndex,
                            endIndex = bones,
                            limitDeg = limit
                        )
                    }
                }
            }
        }

        // The base is taken from bone 0's start pivot.
        chain.baseLocation = Vec3f(pivots[0])
        for (i in 0 until bones) {
            val bone = chain.getBone(i)
            bone.startLocation = Vec3f(pivots[i])
            bone.endLocation = Vec3f(pivots[i + 1])
        }

        return distance(pivots[bones], target)
    }

    /**
     * Measures the bend at jointIndex between the parent bone and the child bone. If it exceeds
     * limitDeg, it turns the child and every later pivot back by the excess, about the axis c×p,
     * which swings the child toward the parent direction. For example, a parent along x and a
     * child along y make 90°, so a 60° limit rotates the child 30° back.
     */
    private fun enforceAdjacentAngleLimit(
        pivots: List<Vec3f>,
        jointIndex: Int,
        endIndex: Int,
        limitDeg: Float
    ) {
        val parent = pivots[jointIndex - 1]
        val joint = pivots[jointIndex]
        val child = pivots[jointIndex + 1]

        val px = joint.x - parent.x
        val py = joint.y - parent.y
        val pz = joint.z - parent.z

        val cx = child.x - joint.x
        val cy = child.y - joint.y
        val cz = child.z - joint.z

        val pLenSq = px * px + py * py + pz * pz
        val cLenSq = cx * cx + cy * cy + cz * cz
        if (pLenSq <= 1e-12f || cLenSq <= 1e-12f) return

        val invPLen = 1f / kotlin.math.sqrt(pLenSq)
        val invCLen = 1f / kotlin.math.sqrt(cLenSq)
        val pnx = px * invPLen
        val pny = py * invPLen
        val pnz = pz * invPLen
        val cnx = cx * invCLen
        val cny = cy * invCLen
        val cnz = cz * invCLen

        val dot = (pnx * cnx + pny * cny + pnz * cnz).coerceIn(-1f, 1f)
        val currentDeg = Math.toDegrees(kotlin.math.acos(dot.toDouble())).toFloat()
        if (currentDeg <= limitDeg + 1e-4f) return

        var axX = cny * pnz - cnz * pny
        var axY = cnz * pnx - cnx * pnz
        var axZ = cnx * pny - cny * pnx
        val axLenSq = axX * axX + axY * axY + axZ * axZ
        // A bend of 0° never reaches this point. A bend of 180° leaves no unique axis, so it is
        // left as is.
        if (axLenSq <= 1e-12f) return

        val invAxLen = 1f / kotlin.math.sqrt(axLenSq)
        axX *= invAxLen
        axY *= invAxLen
        axZ *= invAxLen

        val correction = Math.toRadians((currentDeg - limitDeg).toDouble()).toFloat()
        rotateChain(
            pivots = pivots,
            startIndex = jointIndex + 1,
            endIndex = endIndex,
            origin = joint,
            ax = axX,
            ay = axY,
            az = axZ,
            angleRad = correction
        )
    }

    /**
     * Applies Rodrigues' formula, v·cos + (a×v)·sin + a(a·v)(1−cos), to pivots
     * startIndex..endIndex inclusive, in place. The axis must be unit length. Callers pass an
     * origin lying below startIndex, so the origin stays fixed during the loop.
     */
    private fun rotateChain(
        pivots: List<Vec3f>,
        startIndex: Int,
        endIndex: Int,
        origin: Vec3f,
        ax: Float,
        ay: Float,
        az: Float,
        angleRad: Float
    ) {
        if (startIndex > endIndex) return
        if (abs(angleRad) <= 1e-9f) return

        val c = cos(angleRad)
        val s = sin(angleRad)
        for (i in startIndex..endIndex) {
            val p = pivots[i]
            val vx = p.x - origin.x
            val vy = p.y - origin.y
            val vz = p.z - origin.z

            val dot = ax * vx + ay * vy + az * vz
            val cx = ay * vz - az * vy
            val cy = az * vx - ax * vz
            val cz = ax * vy - ay * vx

            val rx = vx * c + cx * s + ax * dot * (1f - c)
            val ry = vy * c + cy * s + ay * dot * (1f - c)
            val rz = vz * c + cz * s + az * dot * (1f - c)

            p.x = origin.x + rx
            p.y = origin.y + ry
            p.z = origin.z + rz
        }
    }

    private fun distance(a: Vec3f, b: Vec3f): Float = kotlin.math.sqrt(distanceSq(a, b))

    /**
     * Squared form lets the threshold test skip the square root.
     */
    private fun distanceSq(a: Vec3f, b: Vec3f): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        val dz = a.z - b.z
        return dx * dx + dy * dy + dz * dz
    }
}
