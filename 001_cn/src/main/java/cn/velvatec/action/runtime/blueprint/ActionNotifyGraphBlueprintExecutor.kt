package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.ActionWindowExitReason

/**
 * 判断 window runtime 是否应在 exit 前回收 window authority：
 * 仅在 EXIT 阶段且退出原因不是自然结束时成立。
 */
internal fun shouldRetireWindowAuthorityBeforeExit(
    phase: ActionNotifyGraphPhase,
    exitReason: ActionWindowExitReason?
): Boolean =
    phase == ActionNotifyGraphPhase.EXIT &&
        exitReason != ActionWindowExitReason.NATURAL
