package software.caltalix.apkget

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import software.caltalix.apkget.core.RecyclerViewAdapter

/** A bitmap icon of this size; 0 gives one with no intrinsic size. */
fun icon(size: Int): Drawable =
        if (size == 0) ColorDrawable(0xFF3366CC.toInt())
        else BitmapDrawable(null, Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888))

/** Writes an APK file of the given size into [dir] and installs it in the device's package manager. */
fun installApp(dir: File, label: String, packageName: String, bytes: Int, targetSdk: Int, version: String,
               icon: Drawable = icon(48)): File {
    val apk = File(dir, "$packageName.apk")
    apk.writeBytes(ByteArray(bytes) { (it * 31).toByte() })
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    shadowOf(packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        versionName = version
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            sourceDir = apk.path
            publicSourceDir = apk.path
            targetSdkVersion = targetSdk
        }
    })
    shadowOf(packageManager).setUnbadgedApplicationIcon(packageName, icon)
    return apk
}

/** Runs the main looper until [done], as the host does while background work goes on. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Launches MainActivity as Android does and waits for the app list to load. */
fun launch(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idleUntil { (recycler(controller.get()).adapter as RecyclerViewAdapter).isSearching }
    return controller
}

fun recycler(activity: MainActivity): RecyclerView = activity.findViewById(R.id.apps_recycler_view)

/** Each row as shown: label, package, SDK, version and size, or the row's only text. */
fun rows(activity: MainActivity): List<String> {
    val recycler = recycler(activity)
    recycler.measure(0, 0)
    recycler.layout(0, 0, 1080, 100_000)
    val ids = listOf(R.id.label, R.id.packageName, R.id.targetSdk, R.id.version, R.id.size)
    return (0 until recycler.childCount).map { index ->
        val row = recycler.getChildAt(index)
        if (row.findViewById<TextView>(R.id.label) == null) (row as? TextView)?.text.toString()
        else ids.joinToString(" | ") { row.findViewById<TextView>(it).text }
    }
}
