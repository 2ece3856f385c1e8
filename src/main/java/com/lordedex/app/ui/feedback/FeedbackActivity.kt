/*
 * Builds the feedback screen. It gets its views from activity_feedback, fills a category spinner
 * and a read-only block of app, device and context details, and optionally prefills the message
 * and category from intent extras. onCreate must run first: it sets binding and preferenceManager,
 * and getSourceId and setLoading both read them. Taps on the submit and back buttons go to
 * FeedbackClickListener, and setLoading toggles the inputs while a submission is in progress.
 */
package com.lordedex.app.ui.feedback

import app.auth.PlatformCompat
import android.animation.AnimatorInflater
import android.os.Build
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.appcompat.app.AppCompatActivity as AppCompatActivityBase
import androidx.core.content.pm.PackageInfoCompat
import androidx.viewbinding.ViewBindings
import c2.FeedbackBinding
import com.lordedex.app.R
import app.bridge.DelegateWrapper
import app.playback.AppPreferences
import r6.CategoryOption
import r6.FeedbackClickListener

class FeedbackActivity : AppCompatActivityBase() {

    /**
     * Set only in onCreate after every required view is found. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FeedbackBinding
    /**
     * Created in onCreate before getSourceId and getDisplayMode are called, because both read it.
     */
    lateinit var preferenceManager: AppPreferences

    /**
     * Created once per activity instance. feedbackRepository returns this same object on every
     * read.
     */
    private val buffer = DelegateWrapper(24)

    /** The feedback API (ServerApiClient.feedbackInstance) that FeedbackTask sends through. */
    val feedbackRepository: DelegateWrapper
        get() = buffer

    /**
     * List order sets the spinner positions, so an index here is also an adapter position. The
     * keys are what extra_prefill_category is matched against.
     */
    val categories = listOf(
        CategoryOption("bug", R.string.feedback_category_bug),
        CategoryOption("feature_request", R.string.feedback_category_feature_request),
        CategoryOption("player_streaming", R.string.feedback_category_player_streaming),
        CategoryOption("download", R.string.feedback_category_download),
        CategoryOption("source_provider", R.string.feedback_category_source_provider),
        CategoryOption("other", R.string.feedback_category_other)
    )

    /**
     * Throws NullPointerException naming the first required view that is absent from the layout.
     * Otherwise it binds the views, wires the listeners, applies the prefill extras, writes the
     * metadata text and picks the focused view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent. setContentView attaches the root only after every lookup
        // succeeds.
        val view = layoutInflater.inflate(R.layout.activity_feedback, null, false)
        // Each required child view is looked up in turn; missingId names the one reported if absent.
        var missingId = R.id.btn_back
        val button = a_2.y(view, R.id.btn_back) as ImageButton?
        if (button != null) {
            missingId = R.id.btn_submit
            val appCompatButton = a_2.y(view, R.id.btn_submit) as AppCompatButton?
            if (appCompatButton != null) {
                missingId = R.id.btn_test_crash
                // btn_test_crash is required to exist but is not passed into the binding.
                if ((a_2.y(view, R.id.btn_test_crash) as AppCompatButton?) != null) {
                    missingId = R.id.et_message
                    val editText = a_2.y(view, R.id.et_message) as EditText?
                    if (editText != null) {
                        missingId = R.id.guideline_feedback_end
                        // Both guidelines are only checked for presence and are never kept.
                        if ((a_2.y(view, R.id.guideline_feedback_end) as Guideline?) != null) {
                            missingId = R.id.guideline_feedback_start
                            if ((a_2.y(view, R.id.guideline_feedback_start) as Guideline?) != null) {
                                missingId = R.id.layout_admin_crash_tools
                                val linearLayout = a_2.y(view, R.id.layout_admin_crash_tools) as LinearLayout?
                                if (linearLayout != null) {
                                    missingId = R.id.progress_submit
                                    val progressBar = a_2.y(view, R.id.progress_submit) as ProgressBar?
                                    if (progressBar != null) {
                                        missingId = R.id.spinner_category
                                        val appCompatSpinner = a_2.y(view, R.id.spinner_category) as AppCompatSpinner?
                                        if (appCompatSpinner != null) {
                                            missingId = R.id.tv_metadata
                                            val metadataTextView = a_2.y(view, R.id.tv_metadata) as TextView?
                                            if (metadataTextView != null) {
                                                missingId = R.id.tv_status
                                                val statusTextView = a_2.y(view, R.id.tv_status) as TextView?
                                                if (statusTextView != null) {
                                                    // The root must be a ConstraintLayout, or this cast
                                                    // throws ClassCastException.
                                                    val root = view as ConstraintLayout
                                                    this.binding = FeedbackBinding(root, button, appCompatButton, editText, linearLayout, progressBar, appCompatSpinner, metadataTextView, statusTextView)
                                                    setContentView(root)
                                                    this.preferenceManager = AppPreferences(this)
                                                    (this.binding.btnBack as ImageButton).setOnClickListener(FeedbackClickListener(this, 1))
                                                    (this.binding.btnBack as ImageButton).setStateListAnimator(AnimatorInflater.loadStateListAnimator(this, R.animator.button_focus_scale))
                                                    // Labels are built in categories order, which keeps
                                                    // spinner position i tied to categories[i].
                                                    val labels = this.categories.map { getString(it.labelResId) }
                                                    val arrayAdapter = ArrayAdapter(this, R.layout.item_spinner_selected, labels)
                                                    arrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
                                                    (this.binding.spinnerCategory as AppCompatSpinner).setAdapter(arrayAdapter)
                                                    // Both prefill extras are trimmed, so a
                                                    // whitespace-only value counts as empty and is
                                                    // ignored.
                                                    val prefillCategory = intent.getStringExtra("extra_prefill_category")?.trim()
                                                    val prefillMessage = intent.getStringExtra("extra_prefill_message")?.trim()
                                                    // The message is prefilled only when the field is
                                                    // blank, so text already in the field is never
                                                    // overwritten.
                                                    if (!prefillMessage.isNullOrEmpty()) {
                                                        val currentText = (this.binding.etMessage as EditText).getText()
                                                        if (currentText.isNullOrBlank()) {
                                                            (this.binding.etMessage as EditText).setText(prefillMessage)
                                                            val messageInput = this.binding.etMessage as EditText
                                                            val text = messageInput.getText()
                                                            // Puts the cursor after the prefilled text. For
                                                            // "crash on start" (14 characters) the cursor goes
                                                            // to 14.
                                                            messageInput.setSelection(text?.length ?: 0)
                                                        }
                                                    }
                                                    if (!prefillCategory.isNullOrEmpty()) {
                                                        // The match ignores case, so "BUG" selects index 0.
                                                        // An unknown key gives -1 and leaves the adapter's
                                                        // default selection.
                                                        val categoryIndex = this.categories.indexOfFirst { it.key.equals(prefillCategory, ignoreCase = true) }
                                                        if (categoryIndex >= 0) {
                                                            (this.binding.spinnerCategory as AppCompatSpinner).setSelection(categoryIndex)
                                                        }
                                                    }
                                                    val displayMode = this.preferenceManager.getDisplayMode()
                                                    // Only "tv" and "mobile" map to localized labels.
                                                    // Any other mode string is shown as it is.
                                                    val displayName = if (displayMode == "tv") getString(R.string.feedback_mode_tv) else if (displayMode == "mobile") getString(R.string.feedback_mode_mobile) else displayMode
                                                    // Falls back to "-" when neither the extra nor the
                                                    // stored last source gives an id.
                                                    val lastSourceKey = getSourceId() ?: "-"
                                                    // A missing or blank screen extra becomes "-".
                                                    val currentScreen = intent.getStringExtra("extra_current_screen")?.trim()?.takeIf { it.isNotEmpty() } ?: "-"
                                                    val sb = StringBuilder()
                                                    // Any exception from the package lookup, such as a
                                                    // name-not-found, turns into null instead of
                                                    // crashing onCreate. On API 33 and above the flags
                                                    // overload is used through PlatformCompat.
                                                    val packageInfo = runCatching {
                                                        if (Build.VERSION.SDK_INT >= 33) {
                                                            getPackageManager().getPackageInfo(getPackageName(), PlatformCompat.getDefaultPackageInfoFlags())
                                                        } else {
                                                            getPackageManager().getPackageInfo(getPackageName(), 0)
                                                        }
                                                    }.getOrNull()
                                                    var versionName = packageInfo?.versionName
                                                    // A null or blank versionName is shown as "unknown".
                                                    if (versionName == null || versionName.isBlank()) {
                                                        versionName = "unknown"
                                                    }
                                                    val packageInfo2 = runCatching {
                                                        if (Build.VERSION.SDK_INT >= 33) {
                                                            getPackageManager().getPackageInfo(getPackageName(), PlatformCompat.getDefaultPackageInfoFlags())
                                                        } else {
                                                            getPackageManager().getPackageInfo(getPackageName(), 0)
                                                        }
                                                    }.getOrNull()
                                                    // The long version code is narrowed with toInt, so
                                                    // values beyond Int range lose their high bits. When
                                                    // the lookup failed, 1 is shown.
                                                    val versionCode = if (packageInfo2 != null) a_2.D(packageInfo2).toInt() else 1
                                                    // Six lines joined by '\n' with no trailing newline:
                                                    // app, Android, device, mode, screen and source.
                                                    val metadata = sb.append(getString(R.string.feedback_metadata_app, versionName, versionCode)).append('\n').append(getString(R.string.feedback_metadata_android, Build.VERSION.RELEASE ?: "-", Build.VERSION.SDK_INT)).append('\n').append(getString(R.string.feedback_metadata_device, Build.MANUFACTURER, Build.MODEL)).append('\n').append(getString(R.string.feedback_metadata_mode, displayName)).append('\n').append(getString(R.string.feedback_metadata_screen, currentScreen)).append('\n').append(getString(R.string.feedback_metadata_source, lastSourceKey)).toString()
                                                    (this.binding.tvMetadata as TextView).setText(metadata)
                                                    (this.binding.layoutAdminCrashTools as LinearLayout).setVisibility(8)
                                                    (this.binding.btnSubmit as AppCompatButton).setOnClickListener(FeedbackClickListener(this, 0))
                                                    // In "tv" mode the category spinner gets the first
                                                    // focus. In every other mode the message field does.
                                                    if (this.preferenceManager.getDisplayMode() == "tv") {
                                                        (this.binding.spinnerCategory as AppCompatSpinner).requestFocus()
                                                    } else {
                                                        (this.binding.etMessage as EditText).requestFocus()
                                                    }
                                                    // Returning here skips the throw below, which runs
                                                    // only when a lookup returned null.
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // missingId holds the id of the lookup that failed, and getResourceName turns it into a
        // readable name for the message.
        throw NullPointerException("Missing required view with ID: ".plus(view.getResources().getResourceName(missingId)))
    }

    /** versionName of the installed package, or "unknown" when it can't be read. */
    fun appVersionName(): String {
        // Uses flags 0 on every API level, and any exception from the lookup becomes null.
        val packageInfo = runCatching { getPackageManager().getPackageInfo(getPackageName(), 0) }.getOrNull()
        return packageInfo?.versionName?.takeIf { it.isNotBlank() } ?: "unknown"
    }

    /**
     * A non-blank extra_source_id wins and is passed through normalizeSource. A missing or blank
     * extra falls back to the stored last source key, which may itself be null.
     */
    fun getSourceId(): String? {
        val rawSourceId = intent.getStringExtra("extra_source_id")?.trim()?.takeIf { it.isNotEmpty() }
        if (rawSourceId != null) {
            return this.preferenceManager.normalizeSource(rawSourceId)
        }
        return this.preferenceManager.lastSourceKey()
    }

    /**
     * setLoading(true) disables the spinner, the message field and the submit button, and shows
     * the progress bar (0 is View.VISIBLE) with the loading label. setLoading(false) reverses
     * this, with 8 being View.GONE. The status text is hidden in both states, so any status must
     * be shown after this call.
     */
    fun setLoading(loading: Boolean) {
        (this.binding.spinnerCategory as AppCompatSpinner).setEnabled(!loading)
        (this.binding.etMessage as EditText).setEnabled(!loading)
        (this.binding.btnSubmit as AppCompatButton).setEnabled(!loading)
        (this.binding.progressSubmit as ProgressBar).setVisibility(if (loading) 0 else 8)
        (this.binding.tvStatus as TextView).setVisibility(8)
        (this.binding.btnSubmit as AppCompatButton).setText(if (loading) getString(R.string.feedback_submit_loading) else getString(R.string.feedback_submit))
    }
}

// The view lookup and version helpers under the names this file calls them by.
private object a_2 {
    /**
     * Returns null instead of throwing when no descendant of view has the id, and every
     * required-view check in onCreate relies on that.
     */
    fun y(view: View, id: Int): View? = ViewBindings.findChildViewById(view, id)

    /**
     * Combines the major and minor version code into one long on every API level.
     */
    fun D(info: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(info)
}
