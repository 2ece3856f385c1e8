/*
 * Hosts the TV home screen: a sidebar of navigation tabs beside one fragment container, whose
 * screens are hidden and shown by tag rather than replaced. D-pad Left moves focus into the
 * sidebar and Right leaves it, and while the sidebar is expanded it animates between two widths
 * and fades its labels. Leaving the sidebar returns focus to the last remembered spot of the
 * active screen. That spot comes from two maps keyed by nav tab id, which this class only reads
 * and clears. A stored display mode of "mobile" hands over to MainActivity from both onCreate and
 * onResume, before any other work.
 */
package com.lordedex.app.ui.main

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import app.account.AccountFragment
import app.account.TvNavClickListener
import app.auth.AppForegroundObserver2 as AppLifecycleManager
import app.auth.DonationDialogs
import app.binding.TvMainBinding
import app.dispatch.DispatchTask
import h6.DownloadManager
import app.ui.favorite.FavoriteFragment
import app.history.HistoryFragment
import app.ui.listeners.AnimationUpdateListener
import app.playback.AppPreferences
import app.playback.PlaybackCache
import app.tv.ui.DownloadFragment
import app.tv.ui.FocusRequestRunnable
import app.tv.ui.FocusRetryRunnable
import app.tv.ui.FocusRetryRunnable2
import app.tv.ui.FocusTrackerListener
import app.tv.ui.FocusSection as HomeFocusSection
import app.tv.ui.HomeFragment
import app.tv.ui.HomeHeaderFocusMemory as HomeFocusMemory
import app.tv.ui.TvMainActivityAction as MainActivityCallback
import app.tv.ui.MultiFocusListener
import app.tv.ui.StreamingViewModel
import app.tv.ui.DeferredFocusRestore as TextFocusFilter
import app.tv.ui.TvMainFocusRunnable

import com.lordedex.app.R
import com.lordedex.app.ui.feedback.FeedbackActivity
import com.lordedex.app.ui.premium.DonationActivity
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import com.lordedex.app.ui.settings.SettingsActivity

import com.google.android.material.tabs.TabLayout

class TvMainActivity : AppCompatActivity() {
    lateinit var binding: TvMainBinding
    lateinit var preferenceManager: AppPreferences

    /**
     * Guards the Left and Right key branches in dispatchKeyEvent; setSidebarExpanded does nothing
     * when asked for the state it already holds.
     */
    @JvmField
    var sidebarExpanded = false
    /**
     * Kept so a new toggle can cancel a running width animation before starting its own, leaving
     * one animator writing the width.
     */
    var widthAnimator: ValueAnimator? = null
    /**
     * Read from the launch intent; the first onResume consumes it, and a redirect to MainActivity
     * passes it on.
     */
    var skipInitialRefresh = false
    var dialog: Dialog? = null
    @JvmField
    var pendingCollapse: TextFocusFilter? = null
    /**
     * The delayed label reveal posted on expand; every toggle removes it from the handler, so a
     * quick collapse cannot bring the labels back.
     */
    var pendingFocusRunnable: TextFocusFilter? = null

    val viewModel: StreamingViewModel by viewModels()

    /** Asks for the notification permission that the notification prompt offers. */
    val launcher = registerForActivityResult(RequestPermission()) { }

    /** A scanned TV-link code goes to the account screen, which approves it. */
    val scanLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        val code = result.data?.getStringExtra("SCAN_RESULT")
        if (!code.isNullOrBlank()) {
            (supportFragmentManager.findFragmentByTag("ACCOUNT_FRAGMENT") as? AccountFragment)?.linkTvFromCode(code)
        }
    }

    /**
     * Keyed by nav tab view id: adapter position, scroll offset and the RecyclerView to restore
     * into; a negative position is treated as no memory.
     */
    val focusPositions = LinkedHashMap<Int, Triple<Int, Int, RecyclerView>>()
    /**
     * Keyed by nav tab view id: a home header section and an index in it, tried before
     * focusPositions when focus leaves the sidebar.
     */
    val focusAnchors = LinkedHashMap<Int, HomeFocusMemory>()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The same Handler as mainHandler, exposed as a JVM field.
     */
    @JvmField
    val handler = mainHandler

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getActiveNavView() function,
     * whose name the default getter would also take.
     */
    val activeNavView: LinearLayout
        @JvmName("activeNavViewShown") get() = getActiveNavView()

    /** True while the sidebar is expanded, so collapsing labels are hidden at the end of their fade. */
    val isTvLayout: Boolean get() = sidebarExpanded

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Inflated without a parent; the root becomes the content view as it is.
        val rootView = layoutInflater.inflate(R.layout.activity_tv_sidebar, null, false)

        // Every view of the layout is required; the first missing one is reported by its resource name.
        fun <T : View> findRequiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(rootView, id)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        val navSearch = findRequiredView<LinearLayout>(R.id.btn_search)
        // Looked up only so a layout without this container fails here; the binding does not take
        // it.
        findRequiredView<LinearLayout>(R.id.btn_search_container)
        val fragmentContainer = findRequiredView<FrameLayout>(R.id.fragment_container)
        val navAccount = findRequiredView<LinearLayout>(R.id.nav_account)
        val navDownload = findRequiredView<LinearLayout>(R.id.nav_download)
        val navFavorite = findRequiredView<LinearLayout>(R.id.nav_favorite)
        val navHistory = findRequiredView<LinearLayout>(R.id.nav_history)
        val navHome = findRequiredView<LinearLayout>(R.id.nav_home)
        val sidebar = findRequiredView<LinearLayout>(R.id.sidebar)
        val tvAppTitle = findRequiredView<TextView>(R.id.tv_app_title)
        val tvNavAccount = findRequiredView<TextView>(R.id.tv_nav_account)
        val tvNavDownload = findRequiredView<TextView>(R.id.tv_nav_download)
        val tvNavFavorite = findRequiredView<TextView>(R.id.tv_nav_favorite)
        val tvNavHistory = findRequiredView<TextView>(R.id.tv_nav_history)
        val tvNavHome = findRequiredView<TextView>(R.id.tv_nav_home)
        val tvNavSearch = findRequiredView<TextView>(R.id.tv_nav_search)
        val root = rootView as ConstraintLayout
        binding = TvMainBinding(
            root, navSearch, fragmentContainer, navAccount, navDownload, navFavorite, navHistory, navHome,
            sidebar, tvAppTitle, tvNavAccount, tvNavDownload, tvNavFavorite, tvNavHistory, tvNavHome, tvNavSearch
        )
        setContentView(root)
        // A collapsed sidebar blocks its children, so ordinary D-pad search cannot land in it;
        // only the Left branch of dispatchKeyEvent and handleBack open it to focus.
        binding.sidebar.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        preferenceManager = AppPreferences(this)
        skipInitialRefresh = intent.getBooleanExtra("skip_initial_model_refresh", false)
        // Runs after binding and preferences exist because the redirect reads the display mode; on
        // redirect none of the listeners, fragments or the download manager below are set up.
        if (redirectToMobileIfNeeded()) {
            return
        }

        AppLifecycleManager.setForegroundObserver(applicationContext)
        
        // Focus tracking for the sidebar tabs
        val mainNavTabs = listOf(binding.navHome, binding.navDownload, binding.navHistory, binding.navFavorite, binding.navAccount, binding.navSearch)
        val navTextViews = listOf(binding.tvNavHome, binding.tvNavDownload, binding.tvNavHistory, binding.tvNavFavorite, binding.tvNavAccount, binding.tvNavSearch, binding.tvAppTitle)
        // Each tab gets its own listener, but all of them share the full label list, app title
        // included.
        for (view in mainNavTabs) {
            view.onFocusChangeListener = MultiFocusListener(this, 0, navTextViews)
        }

        binding.navHome.setOnClickListener(TvNavClickListener(this, 3))
        binding.navDownload.setOnClickListener(TvNavClickListener(this, 4))
        binding.navHistory.setOnClickListener(TvNavClickListener(this, 5))
        binding.navFavorite.setOnClickListener(TvNavClickListener(this, 6))
        binding.navAccount.setOnClickListener(TvNavClickListener(this, 1))
        binding.navSearch.setOnClickListener(TvNavClickListener(this, 2))

        // When handleBack declines, disabling this callback for one re-dispatch lets the next
        // handler or the default back action run; enabling it again keeps later presses routed
        // here.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!handleBack()) {
                    // Back on the home screen with the sidebar open leaves the app.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        val globalFocusMemoryTracker = FocusTrackerListener(2, this)
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusMemoryTracker)

        DownloadManager.init(this)
        // Only a fresh start adds home; after recreation the fragment manager restores the
        // fragments by itself, so adding one here would give a second home.
        if (savedState == null) {
            showFragment(HomeFragment(), "HOME_FRAGMENT")
            binding.fragmentContainer.post(TvMainFocusRunnable(this, 4))
        }

        // When the reminder call returns false, the focus runnable is posted 180 ms later; when it
        // returns true, nothing is posted here.
        val handledReminder = DonationDialogs.maybeShowDonationReminder(this, preferenceManager, MainActivityCallback(this, 1))
        if (!handledReminder) {
            binding.root.postDelayed(TvMainFocusRunnable(this, 3), 180)
        }
    }

    /**
     * Mode "mobile" starts MainActivity with the skip flag copied over, finishes this activity and
     * returns true. Any other value, null included, returns false and changes nothing.
     */
    fun redirectToMobileIfNeeded(): Boolean {
        val checkoutInfo = preferenceManager.currentDisplayMode
        if (checkoutInfo != "mobile") {
            return false
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("skip_initial_model_refresh", skipInitialRefresh)
        }
        startActivity(intent)
        finish()
        return true
    }


    /**
     * The dialog is dismissed before super so its window is gone by the time the activity is. The
     * playback cache is reset only on a real finish, not on a configuration change, and is left
     * alone when the mode is "mobile", the case where a redirect finished this activity.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
        if (isFinishing && !isChangingConfigurations) {
            val changeFromName = preferenceManager.currentDisplayMode
            if (changeFromName != "mobile") {
                PlaybackCache.reset(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on every resume, so a mode changed on another screen takes effect on
        // return.
        if (redirectToMobileIfNeeded()) {
            return
        }
        // Launched with the extra set to true, the first resume skips both the refresh and the
        // reminder, and every later resume does both.
        if (skipInitialRefresh) {
            skipInitialRefresh = false
            return
        }
        viewModel.refresh(true)
        DonationDialogs.maybeShowDonationReminder(this, preferenceManager, null)
    }

    /**
     * Drops both kinds of memory for one tab, so the next Right press from that tab falls back to
     * its other memory or to the container.
     */
    fun clearFocusMemory(viewId: Int) {
        focusPositions.remove(viewId)
        focusAnchors.remove(viewId)
        // getResourceEntryName throws Resources.NotFoundException for an id without a resource
        // name, so callers pass view ids from the layout.
        android.util.Log.d("TvMainActivity", "Focus Tracker: CLEARED memory for ${resources.getResourceEntryName(viewId)}")
    }

    /**
     * The given fragment is used only when no fragment holds the tag; otherwise the existing one
     * is shown and the new instance is dropped. A screen that is already visible returns at once,
     * so no transaction is made.
     */
    fun showFragment(fragment: Fragment, tag: String) {
        val existingResultPublisher = supportFragmentManager.findFragmentByTag(tag)
        if (existingResultPublisher?.isVisible == true) return

        supportFragmentManager.commit {
            val indexedValue = supportFragmentManager.fragments
            // Iterates over a copy of the fragment list and hides every visible fragment before
            // the target is added or shown.
            for (index in indexedValue.toList()) {
                if (index.isVisible) {
                    hide(index)
                }
            }
            if (existingResultPublisher == null) {
                add(R.id.fragment_container, fragment, tag)
            } else {
                show(existingResultPublisher)
            }
        }
    }

    fun returnToHome() {
        val homeFragment = supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as? HomeFragment
        // Reselecting a home that is already visible also forgets home's focus memory, so leaving
        // the sidebar afterwards cannot jump back to an old position.
        if (homeFragment != null && homeFragment.isVisible) {
            clearFocusMemory(binding.navHome.id)
            homeFragment.onReselectTab()
        } else {
            showFragment(HomeFragment(), "HOME_FRAGMENT")
        }
        // Posted so the focus request runs after the fragment transaction has been applied.
        binding.fragmentContainer.post(TvMainFocusRunnable(this, 2))
    }

    /** The account screen's back badge: home again. */
    fun closeAccountScreen() = returnToHome()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Action 0 is ACTION_DOWN and key code 4 is KEYCODE_BACK; an open drawer on a visible
        // TV-mode home is closed here and the press is consumed before the back dispatcher sees
        // it.
        if (event.action == 0 && event.keyCode == 4) {
            val currentDownload = supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as? HomeFragment
            if (currentDownload != null && currentDownload.isVisible && currentDownload.isTvMode() && currentDownload.binding != null && currentDownload.drawerOpen) {
                HomeFragment.closeDrawer(currentDownload, 2)
                return true
            }
        }
        
        // Key code 21 is KEYCODE_DPAD_LEFT. With the sidebar collapsed and focus outside it, the
        // sidebar is entered only when the left search finds nothing or a view inside the sidebar.
        if (event.action == 0 && event.keyCode == 21 && !sidebarExpanded) {
            val currentFocus = currentFocus
            if (currentFocus != null && !isInSidebar(currentFocus)) {
                // A throwing focus search is treated the same as finding nothing, so Left still
                // opens the sidebar.
                val foundSibling = try {
                    currentFocus.focusSearch(View.FOCUS_LEFT)
                } catch (e: Exception) {
                    null
                }
                if (foundSibling == null || isInSidebar(foundSibling)) {
                    binding.sidebar.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    val activeFocus = getActiveNavView()
                    if (activeFocus.requestFocus()) {
                        return true
                    }
                    // The focus request failed, so the sidebar is blocked again and the key falls
                    // through to normal handling.
                    binding.sidebar.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
            }
        }
        // Key code 22 is KEYCODE_DPAD_RIGHT, taken only while the sidebar is expanded and focus is
        // inside it; once this branch starts, the press is always consumed.
        if (event.action == 0 && event.keyCode == 22 && sidebarExpanded) {
            val currentFocus = currentFocus
            if (currentFocus != null && isInSidebar(currentFocus)) {
                val selectionValue = getActiveNavView()
                val selectionValueId = selectionValue.id
                val anchor = focusAnchors[selectionValueId]
                if (anchor != null) {
                    val block1 = MainActivityCallback(this, 0)
                    var focusSet = false
                    // A section anchor is only used for the home tab; for other tabs focusSet
                    // stays false and position memory is tried next.
                    if (selectionValueId == binding.navHome.id) {
                        val width = supportFragmentManager.findFragmentByTag("HOME_FRAGMENT")
                        if (width != null) {
                            val charSeqVal = width.view
                            if (charSeqVal != null) {
                                focusSet = when (anchor.section) {
                                    HomeFocusSection.BANNER -> requestFocusAt(charSeqVal.findViewById(R.id.rv_banner), anchor.position, null, block1)
                                    HomeFocusSection.CATEGORY -> requestFocusAt(charSeqVal.findViewById(R.id.rv_category_chips), anchor.position, R.id.tv_category_chip, block1)
                                    HomeFocusSection.SOURCE -> {
                                        val layout = charSeqVal.findViewById<TabLayout>(R.id.tab_layout)
                                        if (layout != null) {
                                            val viewGroup = layout.getChildAt(0) as? ViewGroup
                                            if (viewGroup != null && viewGroup.childCount != 0) {
                                                // A stored index past the end is clamped to the last
                                                // tab, e.g. index 5 with 3 tabs becomes 2.
                                                val coerceIn = anchor.position.coerceIn(0, viewGroup.childCount - 1)
                                                val focusView = viewGroup.getChildAt(coerceIn)
                                                if (focusView == null || !focusView.requestFocus()) {
                                                    // When the tab cannot take focus yet, a retry is
                                                    // posted and the branch still reports success, so
                                                    // the anchor path ends here.
                                                    layout.post(FocusRetryRunnable(viewGroup, coerceIn, block1, this))
                                                } else block1.invoke()
                                                true
                                            } else false
                                        } else false
                                    }
                                }
                            }
                        }
                    }
                    if (focusSet) return true
                }
                
                val model = focusPositions[selectionValueId]
                if (model != null) {
                    val firstAware = model.first
                    val secondAware = model.second
                    val relaunchableRecyclerView = model.third
                    // Restores only into a list still attached and shown; a hidden screen's list
                    // falls through to the container fallback.
                    if (firstAware >= 0 && relaunchableRecyclerView.isAttachedToWindow && relaunchableRecyclerView.isShown()) {
                        android.util.Log.d("TvMainActivity", "Focus Tracker: RESTORING for ${resources.getResourceEntryName(selectionValueId)} - Pos: $firstAware, Offset: $secondAware")
                        val layoutName = relaunchableRecyclerView.layoutManager
                        if (layoutName is GridLayoutManager) {
                            // The stored offset is reduced by the top padding, e.g. offset 120
                            // with paddingTop 20 scrolls the item to 100.
                            layoutName.scrollToPositionWithOffset(firstAware, secondAware - relaunchableRecyclerView.paddingTop)
                        }
                        // Focus is requested in a post, after the scroll has been laid out,
                        // because the item view may not exist before then.
                        relaunchableRecyclerView.post(FocusRequestRunnable(relaunchableRecyclerView, firstAware, 1))
                        setSidebarExpanded(listOf(binding.tvNavHome, binding.tvNavDownload, binding.tvNavHistory, binding.tvNavFavorite, binding.tvNavAccount, binding.tvNavSearch, binding.tvAppTitle), false)
                        return true
                    }
                }
                android.util.Log.d("TvMainActivity", "Focus Tracker: No memory for ${resources.getResourceEntryName(selectionValueId)}, fallback to container")
                // Without usable memory the sidebar collapses and the container decides which
                // child takes focus.
                setSidebarExpanded(listOf(binding.tvNavHome, binding.tvNavDownload, binding.tvNavHistory, binding.tvNavFavorite, binding.tvNavAccount, binding.tvNavSearch, binding.tvAppTitle), false)
                binding.fragmentContainer.requestFocus()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Switches the focus rule, animates width and handles labels. Target width is 228 dp expanded
     * or 96 dp collapsed, e.g. 456 px or 192 px at density 2. The animation starts from the
     * current width, so a toggle during a running animation continues from where it stopped.
     */
    fun setSidebarExpanded(list: List<TextView>, expandedValue: Boolean) {
        if (sidebarExpanded == expandedValue) return
        sidebarExpanded = expandedValue
        widthAnimator?.cancel()
        pendingFocusRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingFocusRunnable = null
        binding.sidebar.pivotX = 0f
        val startWidth = binding.sidebar.width
        val endWidth = ((if (expandedValue) 228f else 96f) * resources.displayMetrics.density).toInt()
        if (expandedValue) binding.sidebar.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        else binding.sidebar.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        widthAnimator = ValueAnimator.ofInt(startWidth, endWidth).apply {
            addUpdateListener(AnimationUpdateListener(4, this@TvMainActivity))
            interpolator = DecelerateInterpolator()
            duration = 220
            start()
        }

        // Expanding hides labels at once and reveals them 70 ms in; collapsing fades them over 140
        // ms and runs an end action per label.
        if (expandedValue) {
            list.forEach { textView ->
                textView.animate().cancel()
                textView.alpha = 0f
                textView.visibility = View.GONE
            }
            // The labels are brought back shortly after the width animation starts
            pendingFocusRunnable = TextFocusFilter(this, list, 0).apply {
                mainHandler.postDelayed(this, 70)
            }
        } else {
            list.forEach { textView ->
                textView.animate().cancel()
                textView.animate().alpha(0f).setDuration(140).withEndAction(DispatchTask(this, 11, textView)).start()
            }
        }
    }

    /**
     * Maps the first visible fragment to its tab. When no fragment is visible, or the visible one
     * is of a type not listed, the home tab is returned, so the search tab is never returned.
     */
    fun getActiveNavView(): LinearLayout {
        val item = supportFragmentManager.fragments.find { it.isVisible }
        return when (item) {
            is HomeFragment -> binding.navHome
            is DownloadFragment -> binding.navDownload
            is HistoryFragment -> binding.navHistory
            is FavoriteFragment -> binding.navFavorite
            is AccountFragment -> binding.navAccount
            else -> binding.navHome
        }
    }

    /**
     * Walks the parent chain up to the sidebar; null, or a view detached from it, gives false.
     */
    fun isInSidebar(view: View?): Boolean {
        var currentView = view
        while (currentView != null) {
            if (currentView == binding.sidebar) return true
            currentView = currentView.parent as? View
        }
        return false
    }

    /**
     * Returns false only for a null list or a position outside 0 until itemCount, e.g. position 10
     * with 10 items, or any position with no adapter. Otherwise it scrolls, tries the item or its
     * child with viewId, and posts a retry when the holder is not laid out yet, returning true
     * either way.
     */
    fun requestFocusAt(
        recyclerView: RecyclerView?,
        pos: Int,
        viewId: Int?,
        callback: MainActivityCallback
    ): Boolean {
        if (recyclerView == null || pos < 0 || pos >= (recyclerView.adapter?.itemCount ?: 0)) return false
        recyclerView.scrollToPosition(pos)
        val holder = recyclerView.findViewHolderForAdapterPosition(pos)
        val staticBehavior = if (viewId != null) holder?.itemView?.findViewById<View>(viewId) else null
        val focusTarget = staticBehavior ?: holder?.itemView
        if (requestFocusAndRun(callback, focusTarget)) return true
        recyclerView.post(FocusRetryRunnable2(recyclerView, pos, viewId, callback, this))
        return true
    }

    /**
     * Back outside home returns home; on home it opens the sidebar first. False once the sidebar
     * is open on home, so the app closes.
     */
    fun handleBack(): Boolean {
        // Back on any screen other than home goes home and is consumed.
        if (getActiveNavView() != binding.navHome) {
            returnToHome()
            return true
        }
        // On home with the sidebar collapsed, the sidebar is opened to focus and the home tab is
        // focused; the result of that focus request is what gets returned.
        if (!sidebarExpanded) {
            binding.sidebar.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            return binding.navHome.requestFocus()
        }
        return false
    }

    fun openDownloadsScreen() {
        // An existing download screen is shown again, and the new instance is dropped.
        showFragment(DownloadFragment(), "DOWNLOAD_FRAGMENT")
        binding.fragmentContainer.post(TvMainFocusRunnable(this, 2))
    }

    fun openFavoritesScreen() {
        // Like downloads: an existing favorites screen is reused, and the new instance is only
        // added the first time.
        showFragment(FavoriteFragment(), "FAVORITE_FRAGMENT")
        binding.fragmentContainer.post(TvMainFocusRunnable(this, 2))
    }

    fun openPremiumPackagesScreen() {
        startActivity(Intent(this, PremiumPackagesActivity::class.java))
    }

    fun openSettingsScreen() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    fun openDonationScreen() {
        startActivity(Intent(this, DonationActivity::class.java))
    }

    fun openFeedbackScreen() {
        startActivity(Intent(this, FeedbackActivity::class.java))
    }

    /**
     * Opens the QR scanner for a TV-link code (SCAN intent of the ZXing capture screen). Without a
     * scanner on the device a toast says so and the manual code entry stays the way in.
     */
    fun showQrAuthScreen(isLoginFlow: Boolean) {
        // Without an app that handles this action, launch throws ActivityNotFoundException, which
        // is caught.
        val scan = Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE")
        try {
            scanLauncher.launch(scan)
        } catch (e: android.content.ActivityNotFoundException) {
            android.widget.Toast.makeText(this, R.string.tv_qr_scanner_missing, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /** Read by listeners to make sure this class is loaded; the values themselves are unused. */
        const val STABLE = 0
        const val DEFAULT_VALUE = 0

        // Walks up the parent chain of view looking for ancestor.
        @JvmStatic
        fun isDescendantOf(view: View?, ancestor: View?): Boolean {
            // Same walk as isInSidebar, but against any ancestor; a null ancestor gives false.
            var currentView = view
            while (currentView != null) {
                if (currentView == ancestor) return true
                currentView = currentView.parent as? View
            }
            return false
        }

        @JvmStatic
        fun requestFocusAndRun(callback: MainActivityCallback, view: View?): Boolean {
            // The callback runs only after focus was actually taken; a null view or a refused
            // request skips it and returns false.
            val focused = view != null && view.requestFocus()
            if (focused) {
                callback.invoke()
            }
            return focused
        }
    }
}

// First-commit names of the calls above.
private fun AppLifecycleManager.setForegroundObserver(context: android.content.Context) = init(context)
