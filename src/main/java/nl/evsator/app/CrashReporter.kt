/*
 * Saves the stack trace of an uncaught exception to a file in the app's files directory, and on a
 * later call to install uploads that file as a form post to the server. install replaces the
 * default handler but still passes each crash on to the handler it replaced. The file is the only
 * shared state: the crash handler writes it, and sendPending reads it and deletes it after a
 * successful response or once it is over a week old.
 */
package nl.evsator.app

import android.content.Context
import nl.evsator.app.data.StreamTopApi
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Onderschept onverwachte crashes en bewaart de stacktrace lokaal; bij de
 * volgende installatie van de handler wordt die naar de server gestuurd.
 */
object CrashReporter {
    private fun file(c: Context) = File(c.filesDir, "last_crash.txt")

    fun install(c: Context) {
        val appCtx = c.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // The trace is capped at 6000 characters, and writeText overwrites any earlier
                // crash that was never sent.
                file(appCtx).writeText(sw.toString().take(6000))
            }
            // Passing the crash on after the write keeps the earlier handler's behaviour, such as
            // ending the process.
            previous?.uncaughtException(thread, throwable)
        }
        // Any file found here comes from an earlier crash, because the new handler has only just
        // been set.
        sendPending(appCtx)
    }

    private fun sendPending(c: Context) {
        val f = file(c)
        if (!f.exists()) return
        // The blocking execute call runs on its own thread so install returns at once.
        Thread {
            runCatching {
                val trace = f.readText()
                val body = FormBody.Builder()
                    .add("version", "2.5.2")
                    .add("android", Build.VERSION.RELEASE ?: "")
                    .add("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                    .add("trace", trace)
                    .build()
                val req = Request.Builder()
                    .url("${StreamTopApi.get(c).baseUrl}/admin_app?a=crash")
                    .header("X-EvsaTor-App", "1")
                    .post(body)
                    .build()
                // The file is deleted only on a 2xx response, so a failed upload is tried again on
                // the next install.
                OkHttpClient().newCall(req).execute().use { if (it.isSuccessful) f.delete() }
            }
            // Ruim oude rommel op (ouder dan een week) ongeacht het resultaat
            if (f.exists() && System.currentTimeMillis() - f.lastModified() > 7L * 24 * 3600 * 1000) f.delete()
        }.start()
    }
}
