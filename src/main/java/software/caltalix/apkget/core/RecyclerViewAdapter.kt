/*
 * Shows a list of nullable App entries in a RecyclerView, with one of three row layouts per
 * position. A non-null entry gets an app details row; a null entry gets a not-found row while
 * isSearching is true, and an animated loading row otherwise. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. Tapping an app
 * row's button copies that app's APK into app-specific external storage on an IO coroutine, then
 * opens a share chooser for the copy from the UI thread.
 */
package software.caltalix.apkget.core

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import software.caltalix.apkget.R
import software.caltalix.apkget.model.App

class RecyclerViewAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each index is one row, since getItemCount returns apps.size; a null entry is a placeholder
     * row rather than an app.
     */
    var apps = ArrayList<App?>()
    private var activity: Activity? = activity

    companion object {
        private const val PROGRESS_VIEW = 0
        private const val APP_VIEW = 1
        private const val NOT_FOUND_VIEW = 2
    }

    /**
     * This flag only decides how null entries look; it has no effect on rows with an app.
     */
    var isSearching = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PROGRESS_VIEW -> ProgressViewHolder(inflate(parent, R.layout.progress_recyclerview_item))
            NOT_FOUND_VIEW -> NotFoundViewHolder(inflate(parent, R.layout.not_found_recyclerview_item))
            else -> AppViewHolder(inflate(parent, R.layout.app_recyclerview_item))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows get the box drawable through Glide; their entry is null, so the rest of the
        // bind does nothing for them.
        if (holder is ProgressViewHolder) {
            Glide.with(activity!!)
                .load(R.drawable.box)
                .into(holder.gif)
        }

        val app: App? = apps[position]

        if (app != null) {
            if (holder is AppViewHolder) {
                holder.icon.setImageBitmap(app.icon)
                holder.label.text = app.label
                holder.packageName.text = app.packageName
                holder.targetSdk.text = "SDK " + app.targetSdk
                holder.version.text = activity?.getString(R.string.v) + app.version

                // Sizes above 1024 are divided by 1024 and shown with the MB label, and the rest
                // keep the KB label; a size of exactly 1024 still shows as 1024 with KB.
                val size = app.size!!

                if (size > 1024) {
                    holder.size.text = (size / 1024).toString() + " " + activity?.getString(R.string.mb)
                } else {
                    holder.size.text = size.toString() + " " + activity?.getString(R.string.kb)
                }

                holder.button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val view = activity?.findViewById<View>(android.R.id.content)
                        // The snackbar is anchored to the first child of the content view and is
                        // skipped if that child does not exist.
                        val firstChild = (view as? ViewGroup)?.getChildAt(0)

                        if (firstChild != null) {
                            Snackbar.make(firstChild, activity!!.getString(R.string.fetching_apk), Snackbar.LENGTH_SHORT).show()
                        }

                        // The copy goes under the app's external files directory in the
                        // Core.APKS_DIRECTORY folder. It is named after the package, so tapping
                        // the same app again writes to the same file.
                        val outputDir = File(activity!!.getExternalFilesDir(null)!!, Core.APKS_DIRECTORY)

                        if (!outputDir.exists()) {
                            outputDir.mkdirs()
                        }

                        val outputFile = File(outputDir, "${app.packageName}.apk")

                        if (!outputFile.exists()) {
                            outputFile.createNewFile()
                        }

                        // Copies the installed APK into app storage, then offers it for sharing
                        GlobalScope.launch(Dispatchers.IO) {
                            // The copy reads the source in chunks of up to 64 KiB while
                            // available() reports bytes left, and it stops early if a read returns
                            // zero or less.
                            FileInputStream(app.apkFile).use { fileInputStream ->
                                FileOutputStream(outputFile).use { fileOutputStream ->
                                    while (fileInputStream.available() > 0) {
                                        val buffer = ByteArray(64 * 1024)
                                        val chunk = fileInputStream.read(buffer)

                                        if (chunk > 0) {
                                            fileOutputStream.write(buffer, 0, chunk)
                                        } else {
                                            break
                                        }
                                    }
                                }
                            }

                            // The share step must run on the UI thread; if activity is null by
                            // then, the let block below skips starting the chooser.
                            activity?.runOnUiThread {
                                val intent = Intent()

                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    "${app.label} [${app.packageName}]"
                                )
                                intent.putExtra(
                                    Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                        activity!!,
                                        "${activity?.packageName}.files.provider",
                                        outputFile
                                    )
                                )
                                intent.type = "*/*"
                                // This flag lets the app picked in the chooser read the content
                                // URI of the copied APK.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                activity?.let {
                                    it.startActivity(Intent.createChooser(intent, activity!!.resources.getString(R.string.send_to)))
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val app = apps[position]

        // Rows with an app always use APP_VIEW; only null rows depend on isSearching.
        return if (app != null) {
            APP_VIEW
        } else {
            if (isSearching) {
                NOT_FOUND_VIEW
            } else {
                PROGRESS_VIEW
            }
        }
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    /**
     * Each holder looks up its child views once so that binding only sets their values.
     */
    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.label)
        val packageName: TextView = view.findViewById(R.id.packageName)
        val icon: ImageView = view.findViewById(R.id.icon)
        val size: TextView = view.findViewById(R.id.size)
        val targetSdk: TextView = view.findViewById(R.id.targetSdk)
        val version: TextView = view.findViewById(R.id.version)
        val button: Button = view.findViewById(R.id.button)
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gif: ImageView = view.findViewById(R.id.gif)
    }

    inner class NotFoundViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
