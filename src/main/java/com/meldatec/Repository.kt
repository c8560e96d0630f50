/*
 * Runs one screen that lists themes in a three-column grid, shows a strip of preview screenshots,
 * and offers apply, rate, share, privacy and uninstall actions. After construction, create() must
 * run before onLoad(): it sets the layout that every lazy view lookup needs and computes the
 * rating flag that onLoad hands to load(). Loading goes through DataRepository.jsonLoader, whose
 * success or error callback fills or stops MainAdapter. The adapter's first row holds the
 * screenshot strip; tapping a shot opens the full-screen pager in the detail view, and backPressed
 * closes it. Timestamps and a counter kept in private shared preferences decide when the rating
 * dialog appears.
 */
package com.meldatec

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences

/**
 * Holds the activity for its whole life and uses it for every view lookup, preference read and
 * dialog.
 */
class Repository(val activity: Activity) {
    companion object {
        /**
         * Name of the private preferences file; the four keys below are read in loadListeners and
         * written by the dialog, rating and apply paths.
         */
        const val Preferences   = "p_a"
        const val KEY_RATE_MILLIS  = "a"
        const val KEY_RATE_COUNT   = "b"
        const val KEY_THEME_APPLY_MILLIS   = "c"
        const val KEY_POPUP_TIME  = "d"
    }

    /**
     * Set by create(), passed back through load(), and cleared by showReviewAlert, so one computed
     * flag shows at most one dialog.
     */
    private var shouldRate  = false

    /**
     * Each lookup runs once and its result is kept, so none of these may be read before create()
     * has called setContentView.
     */
    private val recyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recycler_main) }
    private val adapter by lazy { MainAdapter(this) }
    private val downloads by lazy { activity.findViewById<TextView>(R.id.downloads) }
    private val pager2 by lazy { activity.findViewById<ViewPager2>(R.id.viewpager2) }
    private val detail by lazy { activity.findViewById<View>(R.id.detail) }
    private val moreOptions by lazy { activity.findViewById<View>(R.id.more_layout) }
    private val content by lazy { activity.findViewById<View>(R.id.content) }

    init {
        // Initialized at construction so the SDK is ready before onLoad shows the splash ad.
        StartAppSDK.init(activity, BuildConfig.StartappId)
    }

    fun onLoad(savedInstanceState: Bundle?) {
        StartAppAd.showSplash(
                activity,
                savedInstanceState,
                SplashConfig.getDefaultSplashConfig().apply {
                    setCustomScreen(R.layout.splash)
                    setTheme(SplashConfig.Theme.USER_DEFINED)
                },
                AdPreferences()
        ) { }
        // Re-passes the flag that create() computed; if create() has not run, the flag is still
        // false.
        load(shouldRate)
    }

    fun create() {
        activity.setContentView(R.layout.main)
        // Three columns; the span lookup below lets header, loader and empty rows take the full
        // width.
        val manager = GridLayoutManager(activity, 3)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                // Theme cells take one of the three spans; every other view type takes all three.
                return if (adapter.getItemViewType(position) == MainAdapter.VTYPE_VIEW) 1 else 3
            }
        }
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        // The detail pager uses a fullscreen adapter, so a tap there hides the detail view instead
        // of reopening it.
        pager2.adapter = ScreenPager(true, onPreviewTap)
        shouldRate = loadListeners()
    }

    private fun loadListeners(): Boolean {
        val preferences = activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        val lastApplied = preferences.getLong(KEY_THEME_APPLY_MILLIS, 0)
        val lastRated = preferences.getLong(KEY_RATE_MILLIS, 0)
        val lastPopup = preferences.getLong(KEY_POPUP_TIME, 0)
        val rateCount = preferences.getInt(KEY_RATE_COUNT, 0)
        // The rating prompt is due only after a theme was applied since the last prompt
        val shouldRate = if (lastApplied > lastPopup) {
            val rateWindow = when {
                // With more than three ratings the wait grows with the count: 4 gives 4 × 5 ×
                // 3,600,000 = 72,000,000 ms, or 20 hours; counts 0 to 3 wait 15 minutes.
                rateCount > 3 -> rateCount * 5 * (60 * 60 * 1000L)
                else -> 15 * 60 * 1000L
            }
            (System.currentTimeMillis() - lastRated > rateWindow) && System.currentTimeMillis() - lastPopup > 5 * 60 * 1000
        } else false
        activity.findViewById<Button>(R.id.apply).setOnClickListener {
            applyAction()
        }
        val more = activity.findViewById<ImageButton>(R.id.more)
        more.setOnClickListener {
            if (moreOptions.visibility == View.VISIBLE) {
                moreOptions.visibility = View.GONE
                more.setImageResource(R.drawable.more)
            } else {
                moreOptions.visibility = View.VISIBLE
                more.setImageResource(R.drawable.close)
            }
        }
        activity.findViewById<ImageButton>(R.id.policy).setOnClickListener {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy")))
                // Clicking more toggles the options panel, so an open panel closes, and this
                // happens only if startActivity did not throw.
                more.performClick()
            } catch (ignored: Exception) {}
        }
        activity.findViewById<ImageButton>(R.id.rate).setOnClickListener {
            showReviewAlert()
            // The dialog is shown first, then the panel is toggled closed.
            more.performClick()
        }
        activity.findViewById<ImageButton>(R.id.share).setOnClickListener {
            try {
                // Builds the invite text by filling the string template with this app's store page
                // address.
                val share = activity.getString(
                        R.string.invite_template,
                        "https://play.google.com/store/apps/details?id=${activity.packageName}"
                )
                activity.startActivity(
                        Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                                        Intent.EXTRA_TEXT,
                                        share
                                ),
                                "Share via..."
                        )
                )
                more.performClick()
            } catch (ignored: Exception) {}
        }
        activity.findViewById<ImageButton>(R.id.delete).setOnClickListener {
            try {
                // Asks the system to uninstall this app's own package.
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
                more.performClick()
            } catch (ignored: Exception) {}
        }
        return shouldRate
    }

    private fun load(should: Boolean) {
        shouldRate = should
        // The callbacks are fields, so this call must come after construction has finished.
        DataRepository.jsonLoader(activity, onThemeSuccess, onLoadError)
    }

    /**
     * Returns true when the back press was used to hide the open detail view, and false so the
     * caller can handle it otherwise.
     */
    fun backPressed() = if (detail.visibility == View.VISIBLE) {
        detail.visibility = View.INVISIBLE
        true
    } else false

    private fun openGooglePlay(activity: Activity, appPackageName: String) {
        try {
            // Tries the store app scheme first; if no activity handles it, the catch opens the web
            // page for the same package.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (ex: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun showReviewAlert() {
        // Clearing the flag and recording the prompt time makes lastPopup newer than lastApplied,
        // so no new prompt is due until another apply.
        shouldRate = false
        activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit().putLong(KEY_POPUP_TIME, System.currentTimeMillis()).apply()
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_rate_theme)
                .setMessage(R.string.message_rate_theme)
                .setPositiveButton(R.string.button_yes) { _, _ ->
                    rateFromPopup()
                }
                .setNegativeButton(R.string.button_not_now, null)
                .create()
        // Showing goes through the UI thread, so the dialog can be built from any thread.
        activity.runOnUiThread {
            dialog.show()
        }
    }

    private fun rateFromPopup(){
        activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE).run {
            // The count is read back and incremented in the same edit; it sets the growing wait in
            // loadListeners.
            edit().putLong(KEY_RATE_MILLIS, System.currentTimeMillis())
                    .putInt(KEY_RATE_COUNT, getInt(KEY_RATE_COUNT, 0) + 1)
                    .apply()
        }
        openGooglePlay(activity, activity.packageName)
    }

    private fun applyAction(){
        val packageName = DataRepository.PACKAGENAME
        // A blank PACKAGENAME gives an error dialog: with a connection an unknown-error message,
        // without one a refresh button that reloads with the rating flag off.
        if (packageName.isBlank()) {
            if (DataRepository.checkConnection(activity.applicationContext)) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.message_unknown)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show()
            } else AlertDialog.Builder(activity)
                    .setTitle(R.string.title_error)
                    .setMessage(R.string.message_no_connection)
                    .setPositiveButton(R.string.button_refresh) { _, _-> load(false) }
                    .setNegativeButton(R.string.button_not_now, null)
                    .create().show()
        } else {
            // Below API level R a missing target package gets the install prompt at once; from R
            // on the launch is tried and a failure lands in the catch with the same prompt.
            if (!DataRepository.isInstalled(activity, packageName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_install_launcher)
                        .setMessage(R.string.message_install_launcher)
                        .setPositiveButton(R.string.button_yes) { _, _ ->
                            openGooglePlay(activity, packageName)
                        }
                        .setNegativeButton(R.string.button_no, null)
                        .create().show()
            } else {

                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The new-task flag starts the target in its own task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // An empty component class fails inside the try and ends in the install prompt.
                    intent.setClassName(packageName, DataRepository.COMPONENTCLASS)
                    // Sends this app's package name to the target under the "package" extra.
                    intent.putExtra("package", activity.packageName)
                    activity.startActivity(intent)
                    // The apply time is saved only after startActivity returns, and a newer apply
                    // time is what makes the next rating prompt possible.
                    val preferences = activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
                    preferences.edit()
                            .putLong(KEY_THEME_APPLY_MILLIS, System.currentTimeMillis())
                            .apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.title_install_launcher)
                            .setMessage(R.string.message_install_launcher)
                            .setPositiveButton(R.string.button_yes) { _, _ ->
                                openGooglePlay(activity, packageName)
                            }
                            .setNegativeButton(R.string.button_no, null)
                            .create().show()
                }
            }
        }
    }

    /**
     * Success callback from jsonLoader: a count of 1200 shows as "1200+", and the apply label gets
     * an "(Ad)" suffix while the target package is not installed.
     */
    private val onThemeSuccess = { themes: List<Theme>, downloadCount: Int ->
        downloads.text = "$downloadCount+"
        adapter.submit(themes)
        activity.findViewById<Button>(R.id.apply).text = activity.getString(R.string.apply_theme) +
                if (!DataRepository.isInstalled(activity, DataRepository.PACKAGENAME)) "(Ad)" else ""
        if (shouldRate)
            showReviewAlert()
    }

    /**
     * Ends the loading state, so the grid shows the empty row if no themes were submitted.
     */
    private val onLoadError: () -> Unit = {
        adapter.stopLoading()
    }

    /**
     * A tapped theme opens the store page of its pack.
     */
    private val onThemeTap: (Theme) -> Unit = { theme ->
        openGooglePlay(activity, theme.pack)
    }
    /**
     * A tap in the fullscreen pager hides the detail view; a tap in the strip moves the pager to
     * that page and then shows the detail view.
     */
    internal val onPreviewTap: (position: Int, full: Boolean) -> Unit = { position, full ->
        if (full) {
            detail.visibility = View.INVISIBLE
        } else {
            pager2.currentItem = position
            detail.visibility = View.VISIBLE
        }
    }

    /**
     * Every field has a default, so a Theme can be built with no arguments.
     */
    data class Theme(
            val name: String = "",
            val pack: String = "",
            val thumb: String = "",
            val downloads: Int = 500,
            val time: Long = 0L
    )

    class ScreenPager(
            private val fullscreen: Boolean = false,
            private val onPreviewTap: (position: Int, full: Boolean) -> Unit
    ): RecyclerView.Adapter<ScreenPager.Companion.ScreenHolder>(){

        companion object{
            /**
             * Asset paths, loaded by Coil under the android_asset file root; the list size sets
             * the pager's item count.
             */
            val list: List<String> = listOf(
                    "images/scr_1.webp",
                    "images/scr_2.webp",
                    "images/scr_3.webp",
                    "images/scr_4.webp",
                    "images/scr_5.webp"
            )

            open class ScreenHolder(
                    itemView: View,
                    fullscreen: Boolean
            ): RecyclerView.ViewHolder(itemView){
                init {
                    // The height is 275.toPx(), and the width is that divided by 1.63: 550 gives
                    // 337.
                    val scrHeight = 275.toPx()
                    val stripParams = FrameLayout.LayoutParams(
                            (scrHeight / 1.63F).toInt(),
                            scrHeight,
                            Gravity.CENTER_HORIZONTAL
                    )
                    // Only strip holders get the fixed size; fullscreen holders keep the inflated
                    // layout's own parameters.
                    if (!fullscreen)
                        itemView.layoutParams = stripParams
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenHolder {
            return ScreenHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.screen_main, parent, false),
                    fullscreen
            )
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ScreenHolder, position: Int) {
            holder.itemView.findViewById<ImageView>(R.id.screen)
                    .apply {
                        val request = ImageRequest.Builder(context)
                                .data(Uri.parse("file:///android_asset/" + list[position]))
                                .target(this)
                                .build()
                        Coil.imageLoader(context).enqueue(request)
                    }
            // Passes this adapter's fullscreen mode, which onPreviewTap uses to choose between
            // hiding and showing the detail view.
            holder.itemView.setOnClickListener { onPreviewTap(position, fullscreen) }
        }
    }

    class MainAdapter(
            private val repository: Repository
    ): RecyclerView.Adapter<MainAdapter.Companion.Holder>(){

        private val layoutInflater = repository.activity.layoutInflater
        private val displayMetrics = repository.activity.resources.displayMetrics
        private val screenWidth = displayMetrics.widthPixels
        private val screenHeight = displayMetrics.heightPixels
        /**
         * Theme cover height is a third of the screen width times 1.2: a width of 1080 gives 360 ×
         * 1.2 = 432.
         */
        private val coverImageHeight = ((screenWidth / 3F) * 1.2F).toInt()
        /**
         * Height given to loader and empty rows: with a screen height of 2400 and a density of 3,
         * 2400 − 1341 = 1059.
         */
        private val availableHeight =  screenHeight - (displayMetrics.density * 447).toInt()
        private val themeList = mutableListOf<Theme>()
        /**
         * True until the first submit or stopLoading call, so row 1 starts as the loader.
         */
        private var loading = true

        internal fun stopLoading(){
            loading = false
            notifyDataSetChanged()
        }

        internal fun submit(themes: List<Theme>){
            loading = false
            // Clearing and refilling replaces the list, and notifyDataSetChanged then rebuilds
            // every row, including the header.
            themeList.clear()
            themeList.addAll(themes)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return when(viewType){
                VTYPE_LOADER -> {
                    val view = layoutInflater.inflate(R.layout.loading, parent, false)
                    OtherHolder(view, this)
                }
                VTYPE_EMPTY -> {
                    val view = layoutInflater.inflate(R.layout.empty, parent, false)
                    OtherHolder(view, this)
                }
                VTYPE_TOP ->{
                    val view = layoutInflater.inflate(R.layout.topbar, parent, false)
                    TopHolder(view, repository)
                }
                else -> {
                    val view = layoutInflater.inflate(R.layout.rvia_theme, parent, false)
                    ViewHolder(view, this)
                }
            }
        }

        override fun getItemCount() = when {
            // An empty list still yields two rows: the header and then a loader or empty row.
            themeList.isEmpty() -> 2
            else -> themeList.size + 1
        }

        /**
         * Row 0 is always the header; with a list of 3 themes, rows 1 to 3 are theme cells.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> VTYPE_TOP
                loading -> VTYPE_LOADER
                themeList.isEmpty() -> VTYPE_EMPTY
                else -> VTYPE_VIEW
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Subtracts one because row 0 holds the header, not a theme.
            if (holder is ViewHolder) holder.bind(themeList[position - 1], repository.onThemeTap)
            else if (holder is TopHolder) holder.bind()
        }

        companion object {
            const val VTYPE_LOADER  = 1
            const val VTYPE_EMPTY   = 2
            const val VTYPE_VIEW    = 3
            const val VTYPE_TOP     = 4

            open class Holder(itemView: View): RecyclerView.ViewHolder(itemView)

            class OtherHolder(itemView: View, adapter: MainAdapter)
                : Holder(itemView) {
                init {
                    // Stretches the loader or empty row to the adapter's computed available
                    // height.
                    itemView.layoutParams.height = adapter.availableHeight
                }
            }

            class TopHolder(
                    itemView: View,
                    repository: Repository
            ): Holder(itemView){
                private val pagerContainer : RecyclerView = itemView.findViewById(R.id.pager_container)
                /**
                 * Uses the non-fullscreen default, so taps in this strip open the detail view.
                 */
                private val pagerAdapter by lazy { ScreenPager(onPreviewTap =  repository.onPreviewTap) }

                init {
                    pagerContainer.adapter = pagerAdapter
                }

                fun bind(){
                    // Rebinding the header refreshes the nested strip's screenshots.
                    pagerAdapter.notifyDataSetChanged()
                }
            }

            class ViewHolder(itemView: View, adapter: MainAdapter)
                : Holder(itemView) {
                private val textView = itemView.findViewById<TextView>(R.id.textview)
                private val image = itemView.findViewById<ImageView>(R.id.image)

                init {
                    // Fixes the cover height once per holder; the width comes from the grid cell.
                    image.layoutParams.height = adapter.coverImageHeight
                }

                fun bind(
                        theme: Theme,
                        onThemeTap: (Theme) -> Unit
                ){
                    textView.text = theme.name
                    image.apply {
                        // Loads the thumbnail address asynchronously into this image view through
                        // Coil.
                        val request = ImageRequest.Builder(context)
                                .data(theme.thumb)
                                .target(this)
                                .build()
                        Coil.imageLoader(context).enqueue(request)
                    }
                    // Replaces the listener on each bind, so a reused holder opens the theme it
                    // now shows.
                    itemView.setOnClickListener { onThemeTap(theme) }
                }
            }
        }
    }
}
