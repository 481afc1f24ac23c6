/*
 * Loads installed apps off the main thread through Core.getApps and fills the adapter with them
 * sorted by label, then publishes a copy to Core.apps. Core.isLoading is set in the background
 * step and cleared in onPostExecute or onCancelled, which keeps a second task from loading at the
 * same time.
 */
package software.caltalix.apkget.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import software.caltalix.apkget.model.App

@SuppressLint("StaticFieldLeak")
class LoadAppsAsyncTask(private val adapter: RecyclerViewAdapter,
                        private val context: Context)
    : AsyncTask<Int, Void, List<App>>() {

    private var isSkipped = false

    override fun onPreExecute() {
        // An empty list gets a single null entry while loading, and the clear in onPostExecute
        // removes it.
        if (adapter.apps.isEmpty()) {
            adapter.apps.add(null)
            adapter.notifyDataSetChanged()
        }
    }

    override fun doInBackground(vararg params: Int?): List<App> {
        // Only one load runs at a time. A task started during another load loads nothing and leaves
        // the list, Core.apps and Core.isLoading to that load.
        if (Core.isLoading) {
            isSkipped = true
            return emptyList()
        }

        Core.isLoading = true

        val packageManager = context.packageManager

        return Core.getApps(packageManager, this)
    }

    override fun onPostExecute(apps: List<App>) {
        if (isCancelled || isSkipped)
            return

        adapter.apps.clear()
        adapter.notifyDataSetChanged()

        // Entries equal to one already added are skipped, so duplicates are dropped.
        apps.sortedBy { it.label }.forEach { app ->
            if (!adapter.apps.contains(app))
                adapter.apps.add(app)
        }

        Core.apps = ArrayList(adapter.apps.filterNotNull())

        adapter.notifyDataSetChanged()

        Core.isLoading = false

        adapter.isSearching = true
    }

    /**
     * Runs instead of onPostExecute after cancellation, so the flag is reset here; otherwise every
     * later task would be skipped.
     */
    override fun onCancelled() {
        Core.isLoading = false
        super.onCancelled()
    }
}
