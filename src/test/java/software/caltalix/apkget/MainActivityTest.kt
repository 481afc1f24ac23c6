/*
 * Robolectric tests of MainActivity as a user meets it: the app list and search, exporting an APK
 * and clearing the cache, buying premium, banner and rewarded-video rules, drawer links, the rate
 * prompt and the back button. Tests install example packages with installApp, start the activity
 * with launch, and read back rows, snackbars, started intents and shared preferences. Private
 * fields such as loadTask and billingManager are reached by reflection. Core.isLoading is put back
 * in a finally block because the flag lives in Core rather than in the activity.
 */
package software.caltalix.apkget

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import software.caltalix.apkget.billing.BillingManager
import software.caltalix.apkget.core.Core

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit 4 creates one instance per test method, so each test gets its own temp folder and APK
     * files never collide.
     */
    private val dir: File = Files.createTempDirectory("apks").toFile()
    /**
     * Expected rows in the format rows() uses. Beta's 2048 KB shows as 2 MB, while Delta's exactly
     * 1024 KB is still shown in KB.
     */
    private val beta = "Beta | com.example.beta | SDK 33 | v3.1 | 2 MB"
    private val delta = "Delta | com.example.delta | SDK 30 | v1.0 | 1024 KB"

    /**
     * Delta is installed first, so the Beta-before-Delta order must come from the app's sorting
     * and not from install order. Beta's APK is returned because the export test compares against
     * it.
     */
    private fun installBetaAndDelta(): File {
        installApp(dir, "Delta", "com.example.delta", 1024 * 1024, 30, "1.0")
        return installApp(dir, "Beta", "com.example.beta", 2048 * 1024, 33, "3.1")
    }

    /** The rows of the example packages, without the app's own. */
    private fun exampleRows(activity: MainActivity) = rows(activity).filter { "software.caltalix.apkget" !in it }

    /**
     * This is the preferences file where the app keeps launch counts, the reward time and the
     * premium flag. Tests both read it and pre-set it.
     */
    private fun prefs(activity: Activity) = activity.getSharedPreferences("APKget", Context.MODE_PRIVATE)

    /**
     * Advances the main looper 500 ms so the posted snackbar is shown. It then walks the whole
     * view tree depth-first and returns the last snackbar text found, or null if none is showing.
     */
    private fun lastSnackbar(activity: Activity): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        fun texts(view: View): List<String> = when {
            view.id == com.google.android.material.R.id.snackbar_text -> listOf((view as TextView).text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(activity.window.decorView).lastOrNull()
    }

    /**
     * performIdentifierAction runs the navigation item listener as a tap would. Idling then runs
     * anything that listener posted.
     */
    private fun selectDrawerItem(activity: MainActivity, id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun adView(activity: MainActivity) = activity.findViewById<View>(R.id.adView).visibility

    @Test
    fun launchListsReadableAppsSortedByLabelAndCountsTheLaunch() {
        installBetaAndDelta()
        // Gamma gets an icon with no intrinsic size, and it must be absent from the rows asserted
        // below.
        installApp(dir, "Gamma", "com.example.gamma", 4096, 30, "2.0", icon(0))
        val activity = launch().get()
        assertEquals(listOf(beta, delta), exampleRows(activity))
        // The app itself is installed as well and sorts first under its label APKget.
        assertTrue(rows(activity)[0].startsWith("APKget | software.caltalix.apkget"))
        // Child 1 is Beta. Its 48-pixel bitmap icon must reach the row at that size.
        val icon = recycler(activity).getChildAt(1).findViewById<android.widget.ImageView>(R.id.icon)
        assertEquals(48, icon.drawable.intrinsicWidth)
        assertEquals(1, prefs(activity).getInt("launches_count", 0))

        // A launch while another load is still going on leaves the loaded apps to that load.
        val loaded = ArrayList(Core.apps)
        // Pretends another load is running. The second activity's loadTask must then finish
        // without replacing Core.apps and without clearing the flag.
        Core.isLoading = true
        try {
            val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val task = MainActivity::class.java.getDeclaredField("loadTask").apply { isAccessible = true }
            idleUntil { (task.get(second) as AsyncTask<*, *, *>).status == AsyncTask.Status.FINISHED }
            assertEquals(loaded, Core.apps)
            assertTrue(Core.isLoading)
        } finally {
            Core.isLoading = false
        }
    }

    @Test
    fun searchFiltersOnEveryKeystrokeAndOnSearchIntent() {
        installBetaAndDelta()
        val controller = launch()
        val activity = controller.get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val searchView = toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        // A query with submit set to false still filters, so filtering follows every text change.
        // Matching ignores case and covers SDK and version: "30" hits only Delta's SDK 30, and
        // "3.1" hits only Beta's version.
        searchView.setQuery("BETA", false)
        assertEquals(listOf(beta), rows(activity))
        searchView.setQuery("30", false)
        assertEquals(listOf(delta), rows(activity))
        searchView.setQuery("3.1", false)
        assertEquals(listOf(beta), rows(activity))
        searchView.setQuery("no such app", false)
        // An empty result shows a single text row, which rows() returns as that text.
        assertEquals(listOf(activity.getString(R.string.not_found)), rows(activity))
        searchView.setQuery("", false)
        // An empty query brings back Beta, Delta and the app's own row.
        assertEquals(3, rows(activity).size)

        // newIntent delivers ACTION_SEARCH to the running activity. "example.DELTA" shows that
        // matching also works inside package names, ignoring case.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "example.DELTA"))
        assertEquals(listOf(delta), rows(activity))
    }

    @Test
    fun exportCopiesTheApkAndOffersItThenClearCacheDeletesTheCopies() {
        val apk = installBetaAndDelta()
        val activity = launch().get()
        // rows() lays out the recycler so its children exist. Child 1 is Beta.
        rows(activity)
        recycler(activity).getChildAt(1).findViewById<Button>(R.id.button).performClick()
        assertEquals(activity.getString(R.string.fetching_apk), lastSnackbar(activity))
        // The copy runs in the background. Waiting for a started activity is how the test waits
        // for the copy to finish.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Beta [com.example.beta]", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The read grant and the content URI from the app's FileProvider authority let the chosen
        // app open the private copy.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("software.caltalix.apkget.files.provider", uri.authority)
        val apks = File(activity.getExternalFilesDir(null), "apks")
        // The copy must match the installed APK byte for byte.
        assertArrayEquals(apk.readBytes(), File(apks, "com.example.beta.apk").readBytes())

        shadowOf(activity).clickMenuItem(R.id.action_clear_cache)
        assertEquals(activity.getString(R.string.cache_cleared), lastSnackbar(activity))
        // Clearing empties the apks folder but leaves the folder itself in place.
        assertEquals(0, apks.listFiles()!!.size)

        // A folder that still holds a file can't be deleted.
        File(apks, "folder/file").apply { parentFile!!.mkdirs(); writeText("x") }
        shadowOf(activity).clickMenuItem(R.id.action_clear_cache)
        assertEquals(activity.getString(R.string.cache_not_cleared), lastSnackbar(activity))
    }

    @Test
    fun buyPremiumStartsOnlyWhenBillingAnsweredAndAPurchaseRemovesTheBanner() {
        val activity = launch().get()
        // Billing has not answered in this test, so the tap must leave premium off.
        selectDrawerItem(activity, R.id.nav_buy)
        assertFalse(Core.isPremiumPurchased)
        assertFalse(activity.isPremiumPurchased())

        // Reflection reaches the manager so purchases can be fed straight into onPurchasesUpdated,
        // as the store's listener call would be.
        val field = MainActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }
        val billingManager = field.get(activity) as BillingManager
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The billing library reads this JSON state as PENDING, so MainViewController's PURCHASED
        // check turns it down.
        val pending = """{"productId":"premium","purchaseToken":"token","purchaseState":4}"""
        billingManager.onPurchasesUpdated(ok, listOf(Purchase(pending, "signature")))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Core.isPremiumPurchased)

        val purchased = """{"productId":"premium","purchaseToken":"token","purchaseState":0}"""
        billingManager.onPurchasesUpdated(ok, listOf(Purchase(purchased, "signature")))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Core.isPremiumPurchased)
        assertTrue(activity.isPremiumPurchased())
        assertEquals(View.GONE, adView(activity))
        // The Answers stub writes events to the Android log, where ShadowLog records them under
        // the "Answers" tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.startsWith("purchase") })
        selectDrawerItem(activity, R.id.nav_buy)
        // Once premium is held, buying again only reports that it is already owned.
        assertEquals(activity.getString(R.string.premium_purchased), lastSnackbar(activity))
    }

    @Test
    fun bannerShowsForFreeUsersAndHidesDuringARewardAndForPremium() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.VISIBLE, adView(activity))
        // A reward watched 59 minutes ago still hides the banner, and one watched 61 minutes ago
        // no longer does. pause().resume() makes the activity re-read the preference.
        prefs(activity).edit().putLong("rewarded_video_watch_time", System.currentTimeMillis() - 59 * 60_000).apply()
        controller.pause().resume()
        assertEquals(View.GONE, adView(activity))
        prefs(activity).edit().putLong("rewarded_video_watch_time", System.currentTimeMillis() - 61 * 60_000).apply()
        controller.pause().resume()
        assertEquals(View.VISIBLE, adView(activity))
        // The stored premium flag hides the banner even without a recent reward.
        prefs(activity).edit().putBoolean("is_premium_purchased", true).apply()
        controller.pause().resume()
        assertEquals(View.GONE, adView(activity))
    }

    @Test
    fun watchVideoNeedsALoadedVideoAndARewardHidesTheBanner() {
        val activity = launch().get()
        // No rewarded video has loaded in the test, so the app says so instead of playing one.
        selectDrawerItem(activity, R.id.nav_watch_video)
        assertEquals(activity.getString(R.string.reward_video_isnt_loaded), lastSnackbar(activity))

        val before = System.currentTimeMillis()
        // onRewarded is called directly, as the ad SDK would call it. It must store the watch time
        // and hide the banner at once.
        activity.onRewarded(object : RewardItem {
            override fun getType() = "banner"
            override fun getAmount() = 1
        })
        assertTrue(prefs(activity).getLong("rewarded_video_watch_time", 0) >= before)
        assertEquals(View.GONE, adView(activity))
        selectDrawerItem(activity, R.id.nav_watch_video)
        // While a reward is active, another video is not offered.
        assertEquals(activity.getString(R.string.reward_is_active), lastSnackbar(activity))
    }

    @Test
    fun shareOffersTheStoreLink() {
        val activity = launch().get()
        selectDrawerItem(activity, R.id.nav_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=software.caltalix.apkget"))
        assertEquals("APKget", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.startsWith("share") })
    }

    @Test
    fun rateOtherAppsAndPrivacyOpenTheirPages() {
        val activity = launch().get()
        // Each item starts one VIEW intent. nextStartedActivity removes it, so the next pass reads
        // that item's own intent.
        val pages = listOf(R.id.nav_rate, R.id.nav_other_apps, R.id.nav_privacy_policy).map {
            selectDrawerItem(activity, it)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            intent.dataString!!
        }
        assertEquals("https://play.google.com/store/apps/details?id=software.caltalix.apkget", pages[0])
        assertTrue(pages[1].startsWith("https://play.google.com/store/apps/dev?id="))
        assertTrue(pages[2].startsWith("https://docs.google.com/document/"))
    }

    /** The next launch's rate prompt, 10 s after it. */
    private fun ratePrompt(): AlertDialog {
        val activity = launch().get()
        // The prompt comes 10 s after launch, so the looper is advanced by exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.rate_message), shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun ratePromptAtTheThresholdLaterPostponesItAndOkOpensTheStore() {
        val first = launch().get()
        // With 14 stored, the next launch counts to 15, which is enough for the prompt to appear.
        prefs(first).edit().putInt("launches_count", 14).apply()
        ratePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // "Later" sets the count back to 0 and raises the threshold to 30.
        assertEquals(0, prefs(first).getInt("launches_count", -1))
        assertEquals(30, prefs(first).getInt("launches_count_threshold", -1))

        // With 29 stored, the next launch reaches the new threshold of 30.
        prefs(first).edit().putInt("launches_count", 29).apply()
        ratePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://play.google.com/store/apps/details?id=software.caltalix.apkget",
                shadowOf(first).nextStartedActivity.dataString)
        // After rating, the threshold is Int.MAX_VALUE, so the count never reaches it again.
        assertEquals(Int.MAX_VALUE, prefs(first).getInt("launches_count_threshold", -1))

        // A launch that is left before the 10 s are up shows no prompt afterwards.
        prefs(first).edit().putInt("launches_count_threshold", 15).putInt("launches_count", 14).apply()
        // This is the latest dialog before the short-lived launch. A prompt shown after that
        // launch was destroyed would replace it.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        launch().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun backClosesTheOpenDrawerElseLeaves() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // The frames in which the drawer slides shut.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each call advances the drawer's settling by one step. Thirty 20 ms frames give it
            // 600 ms to close.
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        // With the drawer shut, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
