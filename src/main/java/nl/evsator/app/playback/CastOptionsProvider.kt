/*
 * Supplies the Cast framework's options at startup: the receiver application to launch, with that
 * receiver app stopped whenever a session ends.
 */
package nl.evsator.app.playback

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Cast-opties: gebruik de standaard Default Media Receiver.
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845") // Default Media Receiver
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    /**
     * null means no session providers beyond the default Cast session.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
}
