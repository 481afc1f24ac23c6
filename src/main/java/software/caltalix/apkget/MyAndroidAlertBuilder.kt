/*
 * Adapts android.app.AlertDialog.Builder to Anko's AlertBuilder, so that Context.alert can set the
 * title, message and buttons by string resource id. Each setter forwards to one private builder,
 * and show() builds and displays the dialog from whatever was set before it.
 */
package software.caltalix.apkget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * The app's AlertBuilder over android.app.AlertDialog.Builder.
 */
class MyAndroidAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(context)

    fun setTitleResource(titleResource: Int) {
        builder.setTitle(titleResource)
    }

    fun setMessageResource(messageResource: Int) {
        builder.setMessage(messageResource)
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        // The button index that the framework passes is dropped, so the callback receives only the
        // dialog.
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}
