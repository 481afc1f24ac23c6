// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it logs the kits it is
// started with.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    fun with(context: Context, vararg kits: Any): Fabric {
        Log.i("Fabric", "started in ${context.packageName} with ${kits.map { it.javaClass.simpleName }}")
        return this
    }
}
