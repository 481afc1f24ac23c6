// Stand-in for the Anko library (org.jetbrains.anko), which no registry serves: only the members this
// app calls, written from its callers.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName
}

fun AnkoLogger(tag: String): AnkoLogger = object : AnkoLogger {
    override val loggerTag = tag
}

fun AnkoLogger.debug(message: Any?) {
    Log.d(loggerTag, message.toString())
}

fun AnkoLogger.error(message: Any?) {
    Log.e(loggerTag, message.toString())
}

interface AlertBuilder<out D : DialogInterface> {
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

/** Starts the intent and tells whether an activity took it. */
private fun Context.start(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

fun Context.browse(url: String): Boolean = start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun Context.share(text: String, subject: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    return start(Intent.createChooser(intent, null))
}
