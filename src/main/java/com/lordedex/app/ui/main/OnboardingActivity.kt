/*
 * Shows a three-page intro pager with indicator dots, then records that setup is done and opens
 * the main screen. onCreate takes the startup home snapshot waiting in StartupCache, clears it,
 * and reads each model's enabled flag from AppPreferences. Pressing Next, or starting with no
 * models, leads to completeOnboarding. completeOnboarding puts a copied snapshot back into
 * StartupCache, forwards the skip_initial_model_refresh extra, and starts the TV or phone main
 * activity depending on the display mode. The dots and the Up focus target of the Next button are
 * adjusted through two public methods that change the bound views directly.
 */
package com.lordedex.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import app.auth.AppForegroundObserver2 as AppForegroundObserver
import androidx.appcompat.app.AppCompatActivity as AppCompatActivityBase
import app.work2.OnboardingBinding
import com.lordedex.app.R
import com.lordedex.app.data.model.StreamingModel
import app.tv.ui.EmptyIntroPage
import app.tv.ui.IntroPage
import app.tv.ui.SourceDrawerAdapter as MixedRowAdapter
import app.tv.ui.OnboardingItem
import app.tv.ui.OnboardingPageListener
import app.playback.AppPreferences
import app.download.StartupHomeSnapshot
import com.lordedex.app.startup.StartupCache as AppState

class OnboardingActivity : AppCompatActivityBase() {

    lateinit var binding: OnboardingBinding
    lateinit var preferenceManager: AppPreferences
    
    /**
     * Read from the launching intent and passed on unchanged to the main screen in
     * completeOnboarding.
     */
    var skipInitialModelRefresh = false
    /**
     * Snapshot taken from StartupCache in onCreate; when it is null, completeOnboarding leaves the
     * cache empty.
     */
    var pendingState: StartupHomeSnapshot? = null
    var sources = emptyList<StreamingModel>()
    /**
     * Maps model id to its enabled flag in the order of sources; a repeated id keeps the last
     * value read.
     */
    val modelEnabled = LinkedHashMap<String, Boolean>()

    companion object {
        const val INITIAL_INDEX = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_onboarding, null, false)
        val btnNext = ViewBindings.findChildViewById<TextView>(view, R.id.btnNext)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnNext))
        // Checked only so that a missing bar fails at once; the bar itself is not kept in the
        // binding.
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.layoutBottomBar)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.layoutBottomBar))
        val layoutDots = ViewBindings.findChildViewById<LinearLayout>(view, R.id.layoutDots)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.layoutDots))
        val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.viewPagerOnboarding)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.viewPagerOnboarding))
        val root = view as ConstraintLayout
        binding = OnboardingBinding(root, btnNext, layoutDots, viewPager)
        setContentView(root)
        
        AppForegroundObserver.init(this.applicationContext)
        preferenceManager = AppPreferences(this)
        skipInitialModelRefresh = intent.getBooleanExtra("skip_initial_model_refresh", false)

        // The snapshot is handed over only once
        val snapshot = AppState.pendingSnapshot
        // Because the cache is cleared right after reading, a later onCreate sees null unless
        // completeOnboarding has stored a new copy.
        AppState.pendingSnapshot = null
        pendingState = snapshot
        
        sources = pendingState?.models ?: emptyList()
        // With no models there is nothing to set up, so a toast is shown and the user is sent
        // straight on to the main screen.
        if (sources.isEmpty()) {
            Toast.makeText(this, "Failed to load sources", Toast.LENGTH_SHORT).show()
            completeOnboarding()
        }
        
        sources.forEach { model ->
            modelEnabled[model.id] = preferenceManager.isModelEnabled(model.id)
        }

        // Two text pages and a final empty page; the dot count below follows the size of this
        // list, here three.
        val items = listOf<OnboardingItem>(
            IntroPage(R.string.welcome_onboarding_title, R.string.welcome_onboarding_message),
            IntroPage(R.string.welcome_onboarding_feature_two_title, R.string.welcome_onboarding_feature_two_message),
            EmptyIntroPage.INSTANCE
        )
        
        binding.viewPager.adapter = MixedRowAdapter(this, items)
        binding.viewPager.registerOnPageChangeCallback(OnboardingPageListener(this, items))

        // One indicator dot per page
        binding.viewPager.adapter?.let {
            for (i in 0 until it.itemCount) {
                val dot = View(this)
                // Each dot is an 8 dp square, for example 16 px on a density 2.0 screen; the side
                // margins are plain pixels.
                val params = LinearLayout.LayoutParams(8.toPx(), 8.toPx())
                params.setMargins(8, 0, 8, 0)
                dot.layoutParams = params
                dot.background = ContextCompat.getDrawable(this, R.drawable.selector_chip_background)
                dot.alpha = 0.5f
                binding.layoutDots.addView(dot)
            }
            // Page 0 is shown first, so its dot starts at full opacity.
            updateIndicators(0)
        }
        binding.btnNext.setOnClickListener { completeOnboarding() }
        
        if (preferenceManager.getDisplayMode() == "tv") {
            // Posted so that focus is requested after the view has been attached and laid out.
            binding.btnNext.post {
                binding.btnNext.requestFocus()
            }
        }
    }

    /**
     * Converts dp to px by screen density and drops the fraction: 8 at density 1.5 gives 12, and
     * at 2.625 gives 21.
     */
    private fun Int.toPx(): Int = (this * resources.displayMetrics.density).toInt()

    fun completeOnboarding() {
        // Written with apply, so the save is asynchronous; the flag is queued before the next
        // activity starts.
        preferenceManager.videoPrefs.edit().putBoolean("initial_setup_completed", true).apply()

        // Only the exact value "tv" picks the TV screen; any other mode goes to MainActivity.
        val target = if (preferenceManager.getDisplayMode() == "tv") {
            TvMainActivity::class.java
        } else {
            MainActivity::class.java
        }

        // Hand a copy of the home snapshot on to the main screen
        val currentSnapshot = pendingState
        if (currentSnapshot != null) {
            // The lists are copied with toList, so the main screen gets its own list objects,
            // while the selections and the page number pass as they are.
            AppState.pendingSnapshot = StartupHomeSnapshot(
                currentSnapshot.models.toList(),
                currentSnapshot.selectedModel,
                currentSnapshot.categories.toList(),
                currentSnapshot.selectedCategory,
                currentSnapshot.videos.toList(),
                currentSnapshot.bannerVideos.toList(),
                currentSnapshot.currentPage
            )
        }

        val intent = Intent(this, target)
        intent.putExtra("skip_initial_model_refresh", skipInitialModelRefresh)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes onboarding from the back stack, so Back on the main screen does not
        // return here.
        finish()
    }

    /**
     * With three dots, position 2 brightens only the last one; a position outside 0 until the dot
     * count dims every dot.
     */
    fun updateIndicators(position: Int) {
        for (i in 0 until binding.layoutDots.childCount) {
            binding.layoutDots.getChildAt(i).alpha = if (i == position) 1f else 0.5f
        }
    }

    /**
     * -1 means no view id is remembered; any other value is the id that Up from Next moves to.
     */
    var focusedIndex = -1

    /**
     * When there is no usable target, Up from Next points at the button itself, so focus stays
     * where it is.
     */
    fun updateNextFocus(canFocus: Boolean) {
        if (!canFocus) {
            binding.btnNext.nextFocusUpId = binding.btnNext.id
        } else {
            binding.btnNext.nextFocusUpId = if (focusedIndex != -1) focusedIndex else binding.btnNext.id
        }
    }
}
