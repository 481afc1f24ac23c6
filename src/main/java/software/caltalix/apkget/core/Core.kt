/*
 * Holds app-wide state in a singleton: the installed-app list, a loading flag shared with
 * LoadAppsAsyncTask, and settings kept in sharedPreferences. getApps builds each App inside app(),
 * so a package whose reading throws is logged and left out. sharedPreferences must be assigned
 * before any preference property is read, because the getters use !!. A setter called while it is
 * null stores nothing.
 */
package software.caltalix.apkget.core

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.edit
import java.io.File
import java.util.Currency
import software.caltalix.apkget.model.App

object Core {
    private const val KILOBYTE_IN_BYTES = 1024

    const val PREMIUM_SKU_ID = "premium"

    const val APKS_DIRECTORY = "apks"
    const val APP_TAG = "APKget"

    private const val IS_PREMIUM_PURCHASED = "is_premium_purchased"

    private const val REWARDED_VIDEO_WATCH_TIME = "rewarded_video_watch_time"
    private const val REWARD_TIME = 60 * 60 * 1000L // 1 hour

    private const val LAUNCHES_COUNT_THRESHOLD = "launches_count_threshold"
    private const val LAUNCHES_COUNT = "launches_count"

    val PRICE = 1.usd()
    val USD: Currency = Currency.getInstance("USD")

    var isLoading = false
    /**
     * Replaced by LoadAppsAsyncTask after each load with the label-sorted list, with nulls
     * removed.
     */
    var apps = arrayListOf<App>()

    var sharedPreferences: SharedPreferences? = null

    fun getApps(packageManager: PackageManager,
                loadAppsAsyncTask: LoadAppsAsyncTask): List<App> {
        val apps = mutableListOf<App>()

        for (packageInfo in packageManager.getInstalledPackages(0)) {
            // Checked before each package, so a cancelled task returns the apps gathered so far.
            if (loadAppsAsyncTask.isCancelled)
                break

            // Any failure while reading a package skips it
            val app = app {
                apkFile = File(packageInfo.applicationInfo.publicSourceDir)
                path = packageInfo.applicationInfo.publicSourceDir
                label = packageInfo.applicationInfo.loadLabel(packageManager) as String
                packageName = packageInfo.packageName
                // Integer division, so a 1,500,000-byte APK gets a size of 1464.
                size = apkFile!!.length() / KILOBYTE_IN_BYTES
                targetSdk = packageInfo.applicationInfo.targetSdkVersion
                icon = getBitmapFromDrawable(packageInfo.applicationInfo.loadIcon(packageManager))
                        .apply {
                            setHasAlpha(true)
                        }
                version = packageInfo.versionName
            }

            app?.let { apps.add(it) }
        }

        return apps
    }

    var isPremiumPurchased: Boolean
        get() = sharedPreferences!!.getBoolean(IS_PREMIUM_PURCHASED, false)
        set(newValue) {
            sharedPreferences?.edit {
                putBoolean(IS_PREMIUM_PURCHASED, newValue)
            }
        }

    var rewardedVideoWatchTime: Long
        get() = sharedPreferences!!.getLong(REWARDED_VIDEO_WATCH_TIME, 0)
        set(newValue) {
            sharedPreferences?.edit {
                putLong(REWARDED_VIDEO_WATCH_TIME, newValue)
            }
        }

    var launchesCount: Int
        get() = sharedPreferences!!.getInt(LAUNCHES_COUNT, 0)
        set(newValue) {
            sharedPreferences?.edit {
                putInt(LAUNCHES_COUNT, newValue)
            }
        }

    var launchesCountThreshold: Int
        get() = sharedPreferences!!.getInt(LAUNCHES_COUNT_THRESHOLD, 15)
        set(newValue) {
            sharedPreferences?.edit {
                putInt(LAUNCHES_COUNT_THRESHOLD, newValue)
            }
        }

    /**
     * A video watched 30 minutes ago gives 1,800,000 ms, which is under 3,600,000, so this is
     * true. With the default watch time of 0, the difference is the whole current epoch time, so
     * it is false.
     */
    val isRewardActive get() = System.currentTimeMillis() - rewardedVideoWatchTime < REWARD_TIME

    /**
     * Renders the drawable at its intrinsic size into a new ARGB bitmap. A drawable without an
     * intrinsic size reports -1, which makes createBitmap throw; inside getApps that drops the
     * package.
     */
    internal fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }
}
