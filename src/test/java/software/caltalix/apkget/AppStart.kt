package software.caltalix.apkget

import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of starting the app: three example packages on the device, then MainActivity as
 * Android launches it, and what its screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val dir = Files.createTempDirectory("apks").toFile()
        installApp(dir, "Notes", "com.example.notes", 300 * 1024, 33, "2.4.1")
        installApp(dir, "Camera", "com.example.camera", 5 * 1024 * 1024 + 4096, 34, "11.0")
        installApp(dir, "Weather", "com.example.weather", 900 * 1024, 30, "1.0.7")
        val activity = launch().get()
        println("=== " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Drawer: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })
        rows(activity).forEach { println(it) }
    }
}
