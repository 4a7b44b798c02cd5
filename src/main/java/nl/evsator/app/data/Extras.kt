/*
 * Holds app-wide settings as StateFlows mirrored into a private SharedPreferences file, plus a
 * per-calendar-month byte counter split into mobile and wifi. init must run first: it binds the
 * application context, loads every setting and then the counter. Setters publish the new value to
 * the flow and then save it. addBytes buffers streamed bytes per network type, and flush adds that
 * buffer to the stored totals, resetting them first when the month has changed. Both methods lock
 * on the object, so they share the pending counters safely across threads.
 */
package nl.evsator.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extra instellingen: lettergrootte, alleen-wifi, data-waarschuwing,
 * beperkt dataverbruik, Bluetooth-autokies, geluid en een
 * benaderende data-teller (mobiel / wifi).
 */
object Extras {
    private const val PREFS = "extras"
    /**
     * Any prefs() call before init throws, which is why pushToken, addBytes and flush check
     * isInitialized first.
     */
    private lateinit var app: Context

    private val _fontScale = MutableStateFlow(1f)
    val fontScale: StateFlow<Float> = _fontScale

    private val _wifiOnly = MutableStateFlow(false)
    val wifiOnly: StateFlow<Boolean> = _wifiOnly

    private val _dataWarn = MutableStateFlow(true)
    val dataWarn: StateFlow<Boolean> = _dataWarn

    private val _lowData = MutableStateFlow(false)
    val lowData: StateFlow<Boolean> = _lowData

    private val _btAuto = MutableStateFlow(false)
    val btAuto: StateFlow<Boolean> = _btAuto

    private val _sound = MutableStateFlow("normal")
    val sound: StateFlow<String> = _sound

    /** (mobiel, wifi) bytes deze maand. */
    private val _usage = MutableStateFlow(0L to 0L)
    val usage: StateFlow<Pair<Long, Long>> = _usage

    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(context: Context) {
        // The application context is kept because this object lives for the whole process and must
        // not hold an Activity.
        app = context.applicationContext
        prefs().apply {
            _fontScale.value = getFloat("font_scale", 1f)
            _wifiOnly.value = getBoolean("wifi_only", false)
            _dataWarn.value = getBoolean("data_warn", true)
            _btAuto.value = getBoolean("bt_auto", false)
            _lowData.value = getBoolean("low_data", false)
            // getString is declared nullable, so the default is applied a second time.
            _sound.value = getString("sound", "normal") ?: "normal"
        }
        loadUsage()
    }

    /**
     * apply() saves in the background without blocking the caller.
     */
    fun setFontScale(v: Float) { _fontScale.value = v; prefs().edit().putFloat("font_scale", v).apply() }
    fun setWifiOnly(v: Boolean) { _wifiOnly.value = v; prefs().edit().putBoolean("wifi_only", v).apply() }
    fun setDataWarn(v: Boolean) { _dataWarn.value = v; prefs().edit().putBoolean("data_warn", v).apply() }
    fun setLowData(v: Boolean) { _lowData.value = v; prefs().edit().putBoolean("low_data", v).apply() }
    fun setBtAuto(v: Boolean) { _btAuto.value = v; prefs().edit().putBoolean("bt_auto", v).apply() }
    fun setSound(v: String) { _sound.value = v; prefs().edit().putString("sound", v).apply() }

    /** Push-token; alleen beschikbaar na init. */
    var pushToken: String?
        get() = if (::app.isInitialized) prefs().getString("push_token", null) else null
        set(v) { if (::app.isInitialized) prefs().edit().putString("push_token", v).apply() }
    /**
     * JvmName keeps this from clashing on the JVM with the property's generated setter, which has
     * the same name.
     */
    @JvmName("storePushToken") fun setPushToken(token: String) { pushToken = token }

    /** True als de standaard-verbinding mobiele data is (geen wifi/ethernet). */
    fun onMobileData(context: Context = app): Boolean {
        // Without a ConnectivityManager or an active network, the result is false, so addBytes
        // counts the bytes as wifi.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Cellular must be present and neither wifi nor ethernet, so a network reporting both
        // cellular and wifi gives false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Geschat dataverbruik bij de gegeven bitrate (kbps), in MB per uur. */
    fun mbPerHour(kbps: Int): Int = ((kbps * 3600L) / 8 / 1000).toInt()

    // ---- data-teller (persisteert tussen herstarts, per kalendermaand) ----
    private fun month(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    /**
     * A stored month differing from the current "yyyy-MM" text, including none at first launch,
     * zeroes both totals; Locale.US keeps the digits ASCII.
     */
    private fun loadUsage() {
        val p = prefs()
        if (p.getString("usage_month", null) != month()) {
            p.edit().putString("usage_month", month()).putLong("usage_mobile", 0L).putLong("usage_wifi", 0L).apply()
        }
        _usage.value = p.getLong("usage_mobile", 0L) to p.getLong("usage_wifi", 0L)
    }

    // Schrijf niet per buffer naar prefs: cache het netwerktype en batch kleine
    // bytesstroom-updates.
    private var lastMobile = false
    private var pendingMobile = 0L
    private var pendingWifi = 0L
    /**
     * Starting at 0 makes the first addBytes always check the network.
     */
    private var netCheckedAt = 0L

    /** Telt gestreamde bytes; flush naar prefs zodra er ~512 KB is opgespaard. */
    @Synchronized
    fun addBytes(bytes: Long) {
        // Calls before init and zero or negative counts are ignored.
        if (!::app.isInitialized || bytes <= 0) return
        val now = System.currentTimeMillis()
        // The network type is rechecked at most every 15 seconds, and bytes in between go to the
        // cached type.
        if (now - netCheckedAt > 15_000) { lastMobile = onMobileData(); netCheckedAt = now }
        if (lastMobile) pendingMobile += bytes else pendingWifi += bytes
        // The threshold is 524288 bytes: 300 KB then 250 KB gives 550 KB, so flush writes both
        // buckets.
        if (pendingMobile + pendingWifi >= 512 * 1024) flush()
    }

    @Synchronized
    fun flush() {
        if (!::app.isInitialized) return
        val total = pendingMobile + pendingWifi
        if (total == 0L) return
        // This may zero the stored totals, so pending bytes are added to the new month.
        loadUsage() // controleer maandreset
        val p = prefs()
        // apply() updates the in-memory preferences at once, so these reads already see any reset.
        val m = p.getLong("usage_mobile", 0L) + pendingMobile
        val w = p.getLong("usage_wifi", 0L) + pendingWifi
        p.edit().putLong("usage_mobile", m).putLong("usage_wifi", w).apply()
        // Pending counts are cleared only after the new totals are queued for writing.
        pendingMobile = 0L; pendingWifi = 0L
        _usage.value = m to w
    }
}
