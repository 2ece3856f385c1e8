package com.lordedex.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import app.account.AccountFragment
import app.auth.AppForegroundObserver2
import app.auth.DonationDialogs
import app.backnav.TaskFunction
import app.binding.ActivityMainBinding
import app.dispatch.DispatchTask
import app.playback.AppPreferences
import app.tv.ui.ActivityHolder
import app.tv.ui.HomeFragment
import app.tv.ui.MainActivityAccessor
import app.tv.ui.MainActivityAction
import app.tv.ui.NavClickListener
import app.tv.ui.StreamingViewModel
import app.ui.listeners2.TaggedTouchListener
import com.lordedex.app.R
import com.lordedex.app.ui.premium.PremiumPackagesActivity
import h6.DownloadManager

/**
 * Phone main screen: home, downloads and account in the bottom navigation, search, history and
 * favorites from the top bar; the same destinations as the TV sidebar of TvMainActivity.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var preferenceManager: AppPreferences

    val viewModel: StreamingViewModel by viewModels()

    /** Asks for the notification permission that the notification prompt offers. */
    val launcher = registerForActivityResult(RequestPermission()) { }

    /** The notification prompt's permission request goes through this launcher. */
    val searchBinding get() = launcher

    /** While set, bottom-navigation taps are ignored. */
    var navigationLocked = false
    var lastSelectedId = R.id.nav_home
    var skipInitialRefresh = false

    /** Set while the exit hint shows; a second Back within that time closes the app. */
    var exitHintShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_main, null, false)
        binding = ActivityMainBinding.bind(root)
        setContentView(binding.root)
        preferenceManager = AppPreferences(this)
        skipInitialRefresh = intent.getBooleanExtra("skip_initial_model_refresh", false)
        if (redirectToTvIfNeeded()) {
            return
        }

        AppForegroundObserver2.init(applicationContext)
        DownloadManager.init(this)

        val navListener = ActivityHolder(this)
        binding.bottomNav.setOnItemSelectedListener(navListener)
        binding.bottomNav.setOnItemReselectedListener(navListener)
        binding.bottomNav.setOnTouchListener(TaggedTouchListener(2, this))
        binding.btnSearch.setOnClickListener(NavClickListener(this, 1))
        binding.btnHistory.setOnClickListener(NavClickListener(this, 2))
        binding.btnFavorite.setOnClickListener(NavClickListener(this, 3))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })

        if (savedInstanceState == null) {
            showFragment(HomeFragment(), "HOME_FRAGMENT")
        } else {
            lastSelectedId = binding.bottomNav.selectedItemId
        }
        binding.root.post(MainActivityAction(this, 1))

        val notificationPrompt = TaskFunction(3, this)
        val onDismissed: () -> Unit = { notificationPrompt.invoke() }
        if (!DonationDialogs.maybeShowDonationReminder(this, preferenceManager, onDismissed)) {
            // Without the reminder, the notification prompt follows directly.
            onDismissed.invoke()
        }
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (redirectToTvIfNeeded()) {
            return
        }
        // The first resume after the launch screen skips the refresh and the reminder.
        if (skipInitialRefresh) {
            skipInitialRefresh = false
            return
        }
        viewModel.refresh(true)
        DonationDialogs.maybeShowDonationReminder(this, preferenceManager, null)
    }

    /** The display mode was switched to TV in the settings: continue on the TV screen. */
    fun redirectToTvIfNeeded(): Boolean {
        if (preferenceManager.getDisplayMode() != "tv") {
            return false
        }
        startActivity(Intent(this, TvMainActivity::class.java).putExtra("skip_initial_model_refresh", skipInitialRefresh))
        finish()
        return true
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.getBooleanExtra(EXTRA_OPEN_PACKAGES, false)) {
            intent.removeExtra(EXTRA_OPEN_PACKAGES)
            startActivity(Intent(this, PremiumPackagesActivity::class.java))
        }
        val link = intent.dataString
        if (!link.isNullOrBlank()) {
            binding.root.post(DispatchTask(this, 10, link))
        }
    }

    /** A device-link address (TV pairing) opens the account screen, which approves it. */
    fun handleUri(uri: String) {
        if (binding.bottomNav.selectedItemId != R.id.nav_account) {
            binding.bottomNav.selectedItemId = R.id.nav_account
        }
        supportFragmentManager.executePendingTransactions()
        (supportFragmentManager.findFragmentByTag("ACCOUNT_FRAGMENT") as? AccountFragment)?.linkTvFromCode(uri)
    }

    /** Shows the destination under tag, hiding the others; an existing fragment is reused. */
    fun showFragment(fragment: Fragment, tag: String) {
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing?.isVisible == true) return
        supportFragmentManager.commit {
            for (visible in supportFragmentManager.fragments.toList()) {
                if (visible.isVisible) hide(visible)
            }
            if (existing == null) {
                add(R.id.fragment_container, fragment, tag)
            } else {
                show(existing)
            }
        }
    }

    /** Brings the existing home back; false when there is none yet. */
    fun restoreHome(): Boolean {
        val home = supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") ?: return false
        if (!home.isVisible) showFragment(home, "HOME_FRAGMENT")
        return true
    }

    fun onNavigationSelected(itemId: Int): Boolean {
        if (navigationLocked) return false
        when (itemId) {
            R.id.nav_home -> if (!restoreHome()) showFragment(HomeFragment(), "HOME_FRAGMENT")
            R.id.nav_download -> showFragment(app.tv.ui.DownloadFragment(), "DOWNLOAD_FRAGMENT")
            R.id.nav_account -> showFragment(AccountFragment(), "ACCOUNT_FRAGMENT")
            else -> return false
        }
        lastSelectedId = itemId
        return true
    }

    fun scrollHomeToTop() {
        (supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as? HomeFragment)?.onReselectTab()
    }

    /** A tap on Home while home is shown scrolls it to the top. */
    fun onHomeTabTapped(): Boolean {
        val home = supportFragmentManager.findFragmentByTag("HOME_FRAGMENT") as? HomeFragment ?: return false
        if (!home.isVisible) return false
        scrollHomeToTop()
        return true
    }

    /** Tag of the visible destination, null while none is shown. */
    fun currentDestination(): String? = supportFragmentManager.fragments.firstOrNull { it.isVisible }?.tag

    fun lastSelectedItemId(): Int = lastSelectedId

    fun defaultDestination(): Int = R.id.nav_home

    /**
     * Back from another destination returns home. On home, the first Back shows the exit hint
     * for two seconds and a second one closes the app.
     */
    fun handleBack() {
        val default = MainActivityAccessor(this, 2).invoke() as Int
        if (MainActivityAccessor(this, 0).invoke() != "HOME_FRAGMENT" || MainActivityAccessor(this, 1).invoke() != default) {
            binding.bottomNav.selectedItemId = default
            return
        }
        if (exitHintShown) {
            finish()
            return
        }
        exitHintShown = true
        val card = binding.exitHintCard
        card.animate().cancel()
        card.alpha = 1f
        card.visibility = View.VISIBLE
        card.postDelayed(MainActivityAction(this, 0), 2000L)
        card.postDelayed({ exitHintShown = false }, 2160L)
    }

    companion object {
        /** Set by the account screen to open the premium packages on arrival. */
        const val EXTRA_OPEN_PACKAGES = "extra_open_packages"
    }
}
