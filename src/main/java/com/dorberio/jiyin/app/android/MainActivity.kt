/*
 * Takes a file URI from the launching or a new intent, copies it into the app cache under its
 * cleaned display name, and hands the resulting path to Flutter over a method channel. Intent
 * handling resolves the name through a content query. A coroutine then copies the bytes on the IO
 * dispatcher and stores the path in openPath on the main thread. Because the copy is asynchronous,
 * a getOpenFileUrl call made before it finishes returns the earlier value, often null.
 */
package com.dorberio.jiyin.app.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val LOG_TAG = "JIYIN/native"

class MainActivity : FlutterActivity() {
    /**
     * Set by the copy coroutine, reset by clearOpenFileUrl and read by the channel handler.
     */
    var openPath: String? = null

    private val CHANNEL = "com.dorberio.jiyin.app/open_file"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "getOpenFileUrl" -> {
                    result.success(openPath)
                }
                "clearOpenFileUrl" -> {
                    openPath = null
                    result.success("ok")
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleOpenFileUrl(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleOpenFileUrl(intent)
    }

    private fun handleOpenFileUrl(intent: Intent?) {
        // Only intents whose data URI has a path are handled; any other intent leaves openPath as
        // it was.
        intent?.data?.path?.let {
            val sourceFileUri = intent.data
            val destinationFileName = getFileNameFromPickedDocumentUri(sourceFileUri)

            // Without a name no copy starts, and openPath keeps its earlier value.
            if (destinationFileName != null) {
                copyFileToCacheDirOnBackground(activity, sourceFileUri!!, destinationFileName)
            }
        }
    }

    private fun copyFileToCacheDirOnBackground(context: Context, sourceFileUri: Uri, destinationFileName: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // A failed copy is only logged and leaves openPath unchanged.
            try {
                Log.d(LOG_TAG, "Launch...")

                Log.d(LOG_TAG, "Copy on background...")
                val result = withContext(Dispatchers.IO) {
                    copyFileToCacheDir(context, sourceFileUri, destinationFileName)
                }

                Log.d(LOG_TAG, "...copied on background, result: $result")
                openPath = result
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "copyFileToCacheDirOnBackground failed", ex)
            }
        }
    }

    private fun copyFileToCacheDir(context: Context, sourceFileUri: Uri, destinationFileName: String): String {
        val destinationFile = File(context.cacheDir.path, destinationFileName)

        // A file of the same name from an earlier open is removed first, so reopening one document
        // reuses its cache path.
        if (destinationFile.exists()) {
            Log.d(LOG_TAG, "Deleting existing destination file '${destinationFile.path}'")
            destinationFile.delete()
        }

        Log.d(LOG_TAG, "Copying '$sourceFileUri' to '${destinationFile.path}'")
        // copyTo returns the byte count that is logged below. If the resolver gives no stream, the
        // non-null assertion throws, and the caller catches that.
        val bytes = context.contentResolver.openInputStream(sourceFileUri).use { input ->
            FileOutputStream(destinationFile).use { output ->
                input!!.copyTo(output)
            }
        }
        Log.d(LOG_TAG, "Successfully copied file to '${destinationFile.absolutePath}, bytes=$bytes'")
        return destinationFile.absolutePath
    }

    private fun getFileNameFromPickedDocumentUri(uri: Uri?): String? {
        uri ?: return null
        var fileName: String? = null
        // A SecurityException for an unreadable URI gives a null cursor, so the name comes out
        // null.
        val cursor = try { activity.contentResolver.query(uri, null, null, null, null, null) } catch (ex: SecurityException) { null }
        cursor?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // The index is -1 when the provider has no DISPLAY_NAME column, and moveToFirst fails
            // on an empty result.
            if (it.moveToFirst() && index >= 0) {
                fileName = it.getString(index)
            }
        }

        // Returns null unless the query gives a display name.
        return fileName?.cleanupFileName()
    }

    private fun String.cleanupFileName(): String {
        // Replaces slashes, colons, asterisks, quotes, pipes, brackets and similar characters with
        // underscores, so "a/b:c.txt" becomes "a_b_c.txt" and the file lands directly in the cache
        // directory.
        val regex = "[\\\\/:*?\"<>|\\[\\]]".toRegex() // Invalid characters
        return replace(regex, "_")
    }
}
