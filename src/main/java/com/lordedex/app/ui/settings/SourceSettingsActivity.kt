/*
 * Settings screen that lists sources in a RecyclerView and closes with a back button. onCreate
 * builds the binding and sets up OptionListAdapter with two SourceSettingsListener callbacks, told
 * apart by 0 and 1, plus a SelectionLambda. It then loads the list from ServerRepository in a
 * lifecycle-bound coroutine while a progress bar is shown. onResume rebinds the rows each time the
 * screen comes back.
 */
package com.lordedex.app.ui.settings

import app.ui.listeners.OptionListAdapter
import android.animation.AnimatorInflater
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import base.AppCompatActivityBase
import app.work2.SourceSettingsBinding
import y6.SourceSettingsListener
import com.lordedex.app.R
import kotlinx.coroutines.launch
import app.player.ui.SelectionLambda
import app.playback.AppPreferences
import app.download.ServerRepository

class SourceSettingsActivity : AppCompatActivityBase() {

    lateinit var binding: SourceSettingsBinding
    lateinit var preferenceManager: AppPreferences
    /**
     * Each instance of this activity creates its own repository.
     */
    val sourceItems = ServerRepository()
    /**
     * Null until onCreate assigns it; the ?. calls skip the work while it is null.
     */
    var adapter: OptionListAdapter? = null

    companion object {
        const val INITIAL_INDEX = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_source_settings, null, false)
        val btnBack = ViewBindings.findChildViewById<ImageButton>(view, R.id.btn_back)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btn_back))
        val loadingIndicator = ViewBindings.findChildViewById<ProgressBar>(view, R.id.loading_indicator)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.loading_indicator))
        val rvSources = ViewBindings.findChildViewById<RecyclerView>(view, R.id.rv_sources)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.rv_sources))
        val toolbar = ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.toolbar))
        // The title view is only checked for presence and is not kept.
        ViewBindings.findChildViewById<TextView>(view, R.id.tv_title)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tv_title))
        val root = view as ConstraintLayout
        binding = SourceSettingsBinding(root, btnBack, loadingIndicator, rvSources, toolbar)
        setContentView(root)

        preferenceManager = AppPreferences(this)

        binding.btnBack.setOnClickListener { finish() }

        // Ensure toolbar is on top
        binding.toolbar.bringToFront()
        
        // Scale the back button when it gets focus
        binding.btnBack.stateListAnimator = AnimatorInflater.loadStateListAnimator(this, R.animator.button_focus_scale)

        // The two listeners differ only in the integer passed to them, 0 or 1.
        adapter = OptionListAdapter(
            SourceSettingsListener(this, 0),
            SourceSettingsListener(this, 1),
            SelectionLambda(3, this)
        )
        binding.rvSources.layoutManager = LinearLayoutManager(this)
        binding.rvSources.adapter = adapter

        // Shown before the load starts and hidden only in the coroutine, after the items are set.
        binding.loadingIndicator.visibility = View.VISIBLE
        
        // Loads the source list and fills the adapter
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed first,
            // and the views are not touched after that.
            val sources = sourceItems.loadSources()
            adapter?.setItems(sources)
            binding.loadingIndicator.visibility = View.GONE
        }
        // Requested right away, before the list has loaded, so the back button has focus first.
        binding.btnBack.requestFocus()
    }

    public override fun onResume() {
        super.onResume()
        // Rebinds every row whenever the screen returns to the foreground, including the first
        // resume after onCreate.
        adapter?.notifyDataSetChanged()
    }
}
