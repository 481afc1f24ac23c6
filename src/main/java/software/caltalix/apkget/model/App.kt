/*
 * Holds one app's details: label, package name, APK file and path, icon, size and version.
 */
package software.caltalix.apkget.model

import android.graphics.Bitmap
import java.io.File

/**
 * Every field is nullable, mutable and defaults to null, so an instance can be filled in
 * gradually.
 */
data class App(
    var label: String? = null,
    var path: String? = null,
    var apkFile: File? = null,
    var packageName: String? = null,
    var icon: Bitmap? = null,
    var size: Long? = null,
    var targetSdk: Int? = null,
    var version: String? = null
)
