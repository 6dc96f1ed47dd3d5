package cn.velvatec.npc.client.camera

import cn.velvatec.npc.camera.TargetLockSwitchDirection

// Tab key (258) pressed (action 1); Shift modifier (bit 1) switches left.
fun targetLockTabDirection(key: Int, action: Int, modifiers: Int): TargetLockSwitchDirection? =
  if (key == 258 && action == 1) {
    // Tab press with the Shift bit set picks LEFT, otherwise RIGHT.
    if (modifiers and 1 != 0) TargetLockSwitchDirection.LEFT else TargetLockSwitchDirection.RIGHT
  } else {
    // Other keys, releases and repeats give no switch.
    null
  }
