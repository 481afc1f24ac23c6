/*
 * Small helpers used across the app: app() builds an App and turns any exception into a logged
 * null, plus View and MenuItem visibility shortcuts, a list-item inflater, BigDecimal money
 * arithmetic and a dialog builder.
 */
package software.caltalix.apkget.core

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import software.caltalix.apkget.MyAndroidAlertBuilder
import software.caltalix.apkget.R
import software.caltalix.apkget.model.App

val logger: AnkoLogger = AnkoLogger(Core.APP_TAG)

/**
 * Catches Throwable, so even errors thrown by the block yield null instead of a half-filled App.
 */
fun app(block: App.() -> Unit): App? {
    return try {
        val app = App()
        app.block()
        app
    } catch (e: Throwable) {
        logger.error("failed to get the app: ${e.message}")
        null
    }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also gives up the view's layout space, unlike INVISIBLE.
    visibility = View.GONE
}

fun MenuItem.visible() = isVisible

fun MenuItem.show() {
    isVisible = true
}

fun MenuItem.hide() {
    isVisible = false
}

/**
 * Passes the parent so its layout params apply, but attachToRoot false leaves adding the view to
 * the caller.
 */
fun inflate(parent: ViewGroup, resourceId: Int): View =
        LayoutInflater.from(parent.context).inflate(resourceId, parent, false)

fun Int.usd(): BigDecimal = BigDecimal.valueOf(toLong())

/**
 * The quotient keeps the scale of value times this. For example, 15 percentOf 1.99 gives 29.85 /
 * 100 = 0.2985, which rounds to 0.30.
 */
infix fun Int.percentOf(value: BigDecimal): BigDecimal =
        value
                .multiply(BigDecimal.valueOf(toLong()))
                .divide(BigDecimal.valueOf(100), RoundingMode.HALF_EVEN)

/**
 * init runs after the title and message are set, so it may override them. The builder is returned
 * without being shown.
 */
fun Context.alert(messageResource: Int,
                  titleResource: Int? = null,
                  init: (AlertBuilder<out DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    val builder = MyAndroidAlertBuilder(this)
    titleResource?.let { builder.setTitleResource(it) }
    builder.setMessageResource(messageResource)
    init?.invoke(builder)
    return builder
}

fun AlertBuilder<*>.laterButton(handler: (DialogInterface) -> Unit) {
    negativeButton(R.string.later, handler)
}
