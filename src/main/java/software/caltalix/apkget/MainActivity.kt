/*
 * Runs the app's main screen: a navigation drawer, a searchable list of installed apps filled by a
 * background load task, banner and rewarded-video ads, a premium in-app purchase and a delayed
 * rating prompt. onCreate wires the list adapter and stores shared preferences into Core before
 * reading any Core flag. It then either loads ads or hides the banner, and starts billing and the
 * load task. Search text from the toolbar or from a search intent goes through doSearch, which
 * rebuilds the adapter's list from Core.apps. Premium and reward state live in Core;
 * premiumPurchased and onRewarded update that state and hide the banner, and onResume reapplies
 * banner visibility from it on each return.
 */
package software.caltalix.apkget

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.UiThread
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.RatingEvent
import com.crashlytics.android.answers.ShareEvent
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.browse
import org.jetbrains.anko.debug
import org.jetbrains.anko.share

import software.caltalix.apkget.billing.BillingManager
import software.caltalix.apkget.billing.BillingProvider
import software.caltalix.apkget.billing.MainViewController
import software.caltalix.apkget.core.Core
import software.caltalix.apkget.core.LoadAppsAsyncTask
import software.caltalix.apkget.core.RecyclerViewAdapter
import software.caltalix.apkget.core.alert
import software.caltalix.apkget.core.hide
import software.caltalix.apkget.core.laterButton
import software.caltalix.apkget.core.percentOf
import software.caltalix.apkget.core.show
import software.caltalix.apkget.model.App

/**
 * Acts as its own listener for drawer items, billing and rewarded-video events, so this activity
 * instance is passed to each of those components.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, AnkoLogger,
        BillingProvider, RewardedVideoAdListener {

    /**
     * Assigned in onCreate together with viewController; the billing manager receives the
     * controller's update listener.
     */
    private var billingManager: BillingManager? = null
    private var viewController: MainViewController? = null
    private var adapter: RecyclerViewAdapter? = null
    private var loadTask: LoadAppsAsyncTask? = null
    /**
     * Stays null when premium was already purchased at creation, so every use goes through a safe
     * call.
     */
    private var rewardedVideoAd: RewardedVideoAd? = null
    /**
     * Holds the delayed rating prompt; onDestroy clears its queue so the prompt never fires after
     * the activity is gone.
     */
    private val handler = Handler()
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawerLayout.setDrawerListener(toggle)
        toggle.syncState()

        val navigationView: NavigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        val appsRecyclerView = findViewById<RecyclerView>(R.id.apps_recycler_view)
        appsRecyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)
        appsRecyclerView.layoutManager = layoutManager

        adapter = RecyclerViewAdapter(this)
        appsRecyclerView.adapter = adapter

        // Set ahead of every Core flag and counter this method reads.
        Core.sharedPreferences = getSharedPreferences("APKget", Context.MODE_PRIVATE)

        // Without premium, the banner and a rewarded video are requested; with premium, no ad SDK
        // setup happens and the banner is only hidden.
        if (!Core.isPremiumPurchased) {
            MobileAds.initialize(this, getString(R.string.admob_app_id))
            val adRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(adRequest)

            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
            rewardedVideoAd?.setRewardedVideoAdListener(this)
            // First request; later requests come from onRewardedVideoAdClosed after each viewing.
            loadRewardedVideoAd()
        }
        else {
            findViewById<AdView>(R.id.adView).hide()
        }

        viewController = MainViewController(this)
        // viewController is non-null here because it was assigned on the line above.
        billingManager = BillingManager(this, viewController!!.updateListener)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        Fabric.with(this, Crashlytics())

        // The task fills the adapter created above; onDestroy cancels it if it is still running.
        loadTask = LoadAppsAsyncTask(adapter!!, this)
        loadTask?.execute()

        // Counted once per onCreate, so a recreated activity also counts as a launch. With a
        // threshold of 10, the tenth launch shows the prompt. "Later" resets the count to 0 and
        // raises the threshold to 25, so the prompt returns 25 launches later.
        ++Core.launchesCount
        // The rate prompt appears 10000 ms after launch once the count reaches the threshold,
        // unless the activity is destroyed first.
        if (Core.launchesCount >= Core.launchesCountThreshold) {
            handler.postDelayed({
                runOnUiThread {
                    alert(R.string.rate_message) {
                        positiveButton(android.R.string.ok) {
                            // Raising the threshold to Int.MAX_VALUE keeps later launches from
                            // reaching it, so the user is not asked again after agreeing.
                            Core.launchesCountThreshold = Int.MAX_VALUE
                            browse("https://play.google.com/store/apps/details?id=$packageName")
                            Answers.getInstance().logRating(RatingEvent()
                                    .putContentName("Rating of the app in Google Play (dialog).")
                                    .putContentType("app")
                                    .putContentId(packageName))
                        }
                        laterButton {
                            Core.launchesCount = 0
                            Core.launchesCountThreshold += 15
                        }
                    }.show()
                }
            }, 10000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Forwards the pause to the rewarded ad; it is a no-op when premium skipped ad setup.
        rewardedVideoAd?.pause(this)
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoAd?.resume(this)

        // Premium takes priority, then an active reward; the banner is shown only when neither
        // applies. This runs on every resume, so a purchase or reward made elsewhere is picked up.
        if (Core.isPremiumPurchased) { findViewById<AdView>(R.id.adView).hide() }
        else if (Core.isRewardActive) { findViewById<AdView>(R.id.adView).hide() }
        else { findViewById<AdView>(R.id.adView).show() }
    }

    private fun loadRewardedVideoAd() {
        rewardedVideoAd?.loadAd(getString(R.string.banner_rewarded_video_id), AdRequest.Builder().build())
    }

    /**
     * A back press closes an open drawer first and only leaves the activity when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Filtering happens on every text change. Returning false on submit leaves the submission to
     * SearchView's default handling.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setIconifiedByDefault(true)
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                doSearch(newText)
                return true
            }
        })
        return true
    }

    /**
     * Only the clear-cache item is handled, yet true is returned for any item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clear_cache) {
            GlobalScope.launch(Dispatchers.Main) {
                // Targets the APK folder inside the app's external files directory. A missing
                // folder leaves isSuccess true, so the "cleared" message is shown.
                val externalFolder = File(getExternalFilesDir(null)!!, Core.APKS_DIRECTORY)
                var isSuccess = true
                if (externalFolder.exists())
                    for (file in externalFolder.listFiles())
                        // isSuccess becomes false as soon as one delete fails.
                        isSuccess = isSuccess && file.delete()

                snack(if (isSuccess) R.string.cache_cleared
                else R.string.cache_not_cleared)
            }
        }

        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_buy -> {
                if (!Core.isPremiumPurchased) {
                    // The purchase flow starts only after the billing manager reports a response
                    // code above -1. Otherwise the tap just closes the drawer.
                    if (billingManager != null && billingManager!!.billingClientResponseCode > -1) {
                        billingManager?.initiatePurchaseFlow("premium", BillingClient.SkuType.INAPP)
                        // The add-to-cart event logs the full Core.PRICE, unlike the purchase
                        // event in premiumPurchased.
                        Answers.getInstance().logAddToCart(AddToCartEvent()
                                .putItemPrice(Core.PRICE)
                                .putCurrency(Core.USD)
                                .putItemName("Premium")
                                .putItemType("In-App Purchases")
                                .putItemId("premium"))
                    }
                }
                else { snack(R.string.premium_purchased) }
            }
            R.id.nav_watch_video -> {
                // The video is offered only to non-premium users without an active reward, and
                // only once the SDK reports it as loaded.
                if (!Core.isPremiumPurchased) {
                    if (Core.isRewardActive) {
                        snack(R.string.reward_is_active)
                    }
                    else {
                        if (rewardedVideoAd?.isLoaded == true) { rewardedVideoAd?.show() }
                        else { snack(R.string.reward_video_isnt_loaded) }
                    }
                }
                else { snack(R.string.premium_purchased) }
            }
            R.id.nav_share -> {
                share("Google Play: https://play.google.com/store/apps/details?id=$packageName", getString(R.string.app_name))
                Answers.getInstance().logShare(ShareEvent()
                        .putContentName("Link to the app in Google Play.")
                        .putContentType("link")
                        .putContentId(packageName))
            }
            R.id.nav_rate -> {
                browse("https://play.google.com/store/apps/details?id=$packageName")
                Answers.getInstance().logRating(RatingEvent()
                        .putContentName("Rating of the app in Google Play.")
                        .putContentType("app")
                        .putContentId(packageName))
            }
            R.id.nav_other_apps -> {
                browse("https://play.google.com/store/apps/dev?id=0000000000000000000")
                Answers.getInstance().logCustom(CustomEvent("Developer's page visited."))
            }
            R.id.nav_privacy_policy -> {
                browse("https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/edit?usp=sharing")
                Answers.getInstance().logContentView(ContentViewEvent()
                        .putContentName("Privacy policy.")
                        .putContentType("privacy")
                        .putContentId(packageName))
            }
        }
        // Runs for every drawer item, including ones that only showed a snackbar.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    // Shows a short snackbar on the first child of the content view, if there is one
    private fun snack(messageId: Int) {
        val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        if (view != null) {
            Snackbar.make(view, getString(messageId), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Delegates to the view controller, so it must not be called before onCreate assigns
     * viewController.
     */
    override fun isPremiumPurchased(): Boolean = viewController!!.isPremiumPurchased()

    /**
     * Only logs; no UI changes wait on billing setup.
     */
    fun onBillingManagerSetupFinished() {
        debug("In-App Billing client is configured")
    }

    /**
     * The banner is hidden on every call. The Core flag and the purchase event change only on the
     * first transition, so repeated callbacks log one purchase.
     */
    @UiThread
    fun premiumPurchased() {
        findViewById<AdView>(R.id.adView).hide()
        if (!Core.isPremiumPurchased) {
            Core.isPremiumPurchased = true
            // The logged price is 70 percentOf Core.PRICE, not the full price used for the
            // add-to-cart event.
            Answers.getInstance().logPurchase(PurchaseEvent()
                    .putItemPrice(70 percentOf Core.PRICE)
                    .putCurrency(Core.USD)
                    .putItemName("Premium")
                    .putItemType("In-App Purchases")
                    .putItemId("premium")
                    .putSuccess(true)
            )
        }
    }

    /**
     * Only ACTION_SEARCH intents with a query are handled; any other intent is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (Intent.ACTION_SEARCH == action) {
                val query = intent.getStringExtra(SearchManager.QUERY)
                if (query != null) {
                    doSearch(query)
                }
            }
        }
    }

    /**
     * Rebuilds adapter.apps in place from Core.apps. A null or empty query restores the full list.
     * Otherwise matching is case-insensitive on the label, package name, target SDK as text, or
     * version, and null fields never match. For example, "28" matches an app whose targetSdk is 28
     * and one whose version is "1.0.28".
     */
    private fun doSearch(query: String?) {
        adapter?.apps?.clear()
        if (query.isNullOrEmpty())
            adapter?.apps?.addAll(Core.apps)
        else {
            Core.apps
                    .filter { it.label?.contains(query, true) == true
                            || it.packageName?.contains(query, true) == true
                            || it.targetSdk?.toString()?.contains(query, true) == true
                            || it.version?.contains(query, true) == true }
                    .forEach { adapter?.apps?.add(it) }
        }

        // When nothing matches, a single null entry is added, so the adapter always receives at
        // least one item.
        if (adapter!!.apps.isNullOrEmpty()) adapter?.apps?.add(null)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Stores the reward time in milliseconds in Core, where isRewardActive is consulted by
     * onResume and the drawer.
     */
    override fun onRewarded(reward: RewardItem) {
        findViewById<AdView>(R.id.adView).hide()
        Core.rewardedVideoWatchTime = System.currentTimeMillis()
        Answers.getInstance().logContentView(ContentViewEvent()
                .putContentName("Video for the banner ads removal.")
                .putContentType("Ad")
                .putContentId("video_ad")
        )
    }

    override fun onRewardedVideoAdLoaded() {}
    override fun onRewardedVideoAdOpened() {}
    override fun onRewardedVideoStarted() {
        Answers.getInstance().logCustom(CustomEvent("The rewarded video is started."))
    }

    /**
     * Requests the next video as soon as one is closed, so a later tap can find it loaded.
     */
    override fun onRewardedVideoAdClosed() { loadRewardedVideoAd() }
    override fun onRewardedVideoAdLeftApplication() {}
    /**
     * A failed load is only logged; no new request is made here.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        debug("failed to load the rewarded video: error code is $errorCode")
    }

    override fun onRewardedVideoCompleted() {}

    /**
     * Cancels the load task with interruption, clears pending callbacks such as the rating prompt,
     * then releases the rewarded ad after the superclass call.
     */
    override fun onDestroy() {
        loadTask?.let {
            if (!it.isCancelled) it.cancel(true)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        rewardedVideoAd?.destroy(this)
    }
}
