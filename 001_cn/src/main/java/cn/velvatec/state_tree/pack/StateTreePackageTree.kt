package cn.velvatec.state_tree.pack

import kotlinx.serialization.Serializable

/**
 * StateTreeProduct包树信息。-StateTreeProduct package tree information.
 * 记录包需要的SCSML树文件信息以及对数据流向的描述。-Records the SCSML tree file information required by the package along with descriptions of the data flow direction.
 */
@Serializable
data class StateTreePackageTree(
    // 引用的状态树ID。-Referenced state_tree ID.
    var id: String,
    // 展示名称。-Display name.
    var displayName: String = "",
    // 对于其他状态树，该状态树是扮演消费者还是生产者。-For other root nodes, whether this state tree plays a consumer or producer.
    // 有input说明需要外部传参，为消费者；有output说明导出给其他状态树，为生产者。-Having input means external parameters are required (consumer); having output means it exports to other state trees (producer).
    var role: String = ""
)
