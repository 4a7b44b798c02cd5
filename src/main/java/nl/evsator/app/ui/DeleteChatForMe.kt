/*
 * Same engine delete by message id, but with block set to false.
 */
package nl.evsator.app.ui

import nl.evsator.app.cam.CamEngine

internal suspend fun deleteChatForMe(msg: CamEngine.ChatMsg) {
  CamEngine.chatDelete(msg.id, block = false)
}
