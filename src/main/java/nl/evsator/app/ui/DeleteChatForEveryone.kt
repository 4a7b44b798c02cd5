/*
 * Asks the engine to delete one chat message by id, with block set to true.
 */
package nl.evsator.app.ui

import nl.evsator.app.cam.CamEngine

internal suspend fun deleteChatForEveryone(msg: CamEngine.ChatMsg) {
  CamEngine.chatDelete(msg.id, block = true)
}
