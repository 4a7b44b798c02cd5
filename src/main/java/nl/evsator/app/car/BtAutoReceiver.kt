/*
 * Handles Bluetooth ACL-connect broadcasts. When the btAuto flag is on and the device passes the
 * audio check, the work moves to a background coroutine that goAsync keeps alive. That coroutine
 * reads the most recent stored entry, waiting at most 3 seconds. On API levels below 31 it also
 * sends a synthetic media-play key to MediaButtonReceiver. It then posts a notification whose tap
 * or action button opens MainActivity. Extras.init runs before btAuto is read.
 */
package nl.evsator.app.car

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaButtonReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.alerts.LiveAlerts
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.i18n.L

/** Auto-play bij verbinden van een Bluetooth-audioapparaat, alleen als BT-automatisering aanstaat. */
class BtAutoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        Extras.init(context.applicationContext)
        if (!Extras.btAuto.value) return
        if (!isAudioDevice(context, intent)) return
        // goAsync zodat de suspending read niet afgebroken wordt zodra onReceive terugkeert.
        val pending = goAsync()
        // The scope is tied to no lifecycle, so pending.finish in the finally block is what ends
        // the broadcast, whether the work succeeds, times out or throws.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Altijd melden; de Play-truc alleen op Android < 12.
                // laatst-gespeelde opzoeken (max 3s), niet ongelimiteerd wachten
                val last = withTimeoutOrNull(3000) {
                    // first() takes the first emission of recent and firstOrNull its first
                    // element; an empty list and a timeout both yield null.
                    LocalStore(context.applicationContext).recent.first().firstOrNull()
                }
                // Op Android <12: synthetische Play naar de geregistreerde player.
                // Play-only zodat pauze-toggle de lopende zender nooit kapotmaakt.
                if (Build.VERSION.SDK_INT < 31) pressPlay(context)
                // A null result becomes 0, and notifyPlay only adds play_station for ids above 0,
                // so no station is passed on.
                notifyPlay(context, last ?: 0)
            } finally {
                pending.finish()
            }
        }
    }

    /** Audio-check direct uit de intent; bij twijfel of zonder BLUETOOTH_CONNECT-toestemming toestaan. */
    private fun isAudioDevice(c: Context, intent: Intent): Boolean {
        // On API 31 and higher, the device class is not read without BLUETOOTH_CONNECT, so the
        // check simply passes.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(c, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) return true // geen toegang -> best-effort toestaan
        return runCatching {
            @Suppress("DEPRECATION")
            val dev: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // A missing device, a missing class, or a major class of AUDIO_VIDEO counts as audio;
            // for example, COMPUTER returns false, and any exception falls back to true.
            val cls = dev?.bluetoothClass?.majorDeviceClass
            cls == null || cls == BluetoothClass.Device.Major.AUDIO_VIDEO
        }.getOrDefault(true) // onzeker -> toestaan
    }

    /** Synthetische Play-KeyEvent (ACTION_DOWN+UP) naar MediaButtonReceiver. */
    private fun pressPlay(c: Context) {
        runCatching {
            val now = SystemClock.uptimeMillis()
            // Both events share one timestamp for down time and event time, with repeat count 0
            // and keycode MEDIA_PLAY.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                c.sendBroadcast(
                    Intent(Intent.ACTION_MEDIA_BUTTON)
                        .setComponent(ComponentName(c, MediaButtonReceiver::class.java))
                        .putExtra(Intent.EXTRA_KEY_EVENT,
                            KeyEvent(now, now, action, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun notifyPlay(c: Context, stationId: Int) {
        LiveAlerts.ensureChannel(c)
        val open = Intent(c, MainActivity::class.java).apply {
            if (stationId > 0) putExtra("play_station", stationId)
        }
        // Request code 70001 with FLAG_UPDATE_CURRENT makes a later connect overwrite the extras
        // of the existing PendingIntent rather than keep the old station.
        val pi = PendingIntent.getActivity(
            c, 70001, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The body tap and the action button share pi; the notification auto-cancels on tap and is
        // removed after 120 000 ms, which is 2 minutes. Reusing id 70001 replaces any earlier one.
        val n = NotificationCompat.Builder(c, "live")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.t("🚗 Bluetooth verbonden"))
            .setContentText(L.t("Tik om EvsaTor te laten spelen"))
            .setContentIntent(pi)
            .addAction(0, L.t("▶ Luisteren"), pi)
            .setAutoCancel(true).setTimeoutAfter(120_000)
            .build()
        // fouten bij het tonen (bv. ontbrekende toestemming) worden genegeerd
        runCatching { NotificationManagerCompat.from(c).notify(70001, n) }
    }
}
