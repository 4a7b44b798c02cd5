package nl.evsator.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM tokens and messages and forwards them to [Push]. */
class PushService : FirebaseMessagingService() {
    /**
     * The token argument is not passed on; Push.sync receives only the context.
     */
    override fun onNewToken(token: String) = Push.sync(this)
    override fun onMessageReceived(message: RemoteMessage) = Push.handle(this, message.data)
}
