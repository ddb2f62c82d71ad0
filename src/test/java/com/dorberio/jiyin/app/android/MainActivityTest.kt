/*
 * Drives MainActivity under Robolectric with ACTION_VIEW intents whose content URIs name files
 * served by the SharedFileProvider stub, then asks it over the open_file method channel as Dart
 * would. Host starts the activity on the first open and passes later ones through newIntent, so
 * all opens in a test share one activity. After each open it waits for the native log to show
 * every copy finished.
 */
package com.dorberio.jiyin.app.android

import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.util.Log
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import sharing.SharedFileProvider

@RunWith(RobolectricTestRunner::class)
abstract class Host {
    private var controller: ActivityController<MainActivity>? = null

    init {
        // Registers the stub under the authority sharing.files, which the URIs built in open use.
        Robolectric.setupContentProvider(SharedFileProvider::class.java, "sharing.files")
    }

    /** Views [file] in MainActivity, launching it if needed. */
    fun open(file: File?) {
        val intent = Intent(Intent.ACTION_VIEW, file?.let { Uri.parse("content://sharing.files" + Uri.encode(it.absolutePath, "/")) })
        // The first open runs the activity through setup. Later opens reach the running activity
        // through newIntent.
        controller?.newIntent(intent) ?: run { controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
        repeat(1000) { // Until each copy ends.
            shadowOf(Looper.getMainLooper()).idle()
            val logs = ShadowLog.getLogsForTag("JIYIN/native")
            // Stops once each "Launch..." entry is matched by a "...copied" entry or an error
            // entry. That allows 1000 rounds with 10 ms sleeps, at least 10 s, before failing.
            if (logs.count { it.msg == "Launch..." } == logs.count { it.msg.startsWith("...copied") || it.type == Log.ERROR }) return
            Thread.sleep(10)
        }
        error("a copy did not end")
    }

    /**
     * Returns the reply at once through the stub messenger. Call it only after open, because
     * controller is null until then.
     */
    fun call(method: String) =
        controller!!.get().flutterEngine.dartExecutor.binaryMessenger.send("com.dorberio.jiyin.app/open_file", method)
}

class OpenFileExample : Host() {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // An empty property still yields one empty entry, so one open with no data.
        for (path in System.getProperty("files", "").split(",")) {
            open(if (path.isEmpty()) null else File(path))
            println("getOpenFileUrl: ${call("getOpenFileUrl")}")
        }
        for (method in listOf("clearOpenFileUrl", "getOpenFileUrl")) println("$method: ${call(method)}")
    }
}

class MainActivityTest : Host() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each call makes a new folder, so equal names within one test do not overwrite each other.
     */
    private fun shared(name: String, text: String) = folder.newFolder().resolve(name).apply { writeText(text) }

    private fun opened() = File(call("getOpenFileUrl") as String)

    @Test
    fun startsAndAnswersTheDartSide() {
        open(null)
        assertNull(call("getOpenFileUrl"))
        assertThrows(UnsupportedOperationException::class.java) { call("openFile") }
    }

    @Test
    fun copiesFileSharedAtLaunchUnderSafeName() {
        open(shared("a:b*c?d\"e<f>g|h[i]j\\k.txt", "one"))
        // Each of : * ? " < > | [ ] \ becomes an underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_j_k.txt", opened().name)
        assertEquals("ok", call("clearOpenFileUrl"))
        assertNull(call("getOpenFileUrl"))
    }

    @Test
    fun copiesNewestFileSharedWhileRunning() {
        open(shared("same.txt", "first"))
        open(shared("same.txt", "second"))
        assertEquals("second", opened().readText())
    }

    @Test
    fun noDataOrFailedCopyKeepsPreviousPath() {
        open(shared("kept.txt", "kept"))
        open(null)
        // The file does not exist, so the copy fails.
        open(File(folder.root, "gone.txt"))
        // From here "/denied" throws SecurityException and any other path gets a row without
        // columns, so no display name.
        ShadowContentResolver.registerProviderInternal("sharing.files", object : SharedFileProvider() {
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
                if (uri.path == "/denied") throw SecurityException() else MatrixCursor(arrayOf<String>()).apply { newRow() }
        })
        open(File("/denied"))
        open(File("/unnamed"))
        assertEquals("kept", opened().readText())
        // The failed copies must leave an error as the last native entry.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("JIYIN/native").last().type)
    }
}
