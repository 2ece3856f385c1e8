/*
 * Handles taps on the feedback screen's buttons: kind 0 validates the typed message, picks the
 * category shown in the spinner, switches the screen to loading and hands both to
 * ActivityCoroutine.submitFeedback in a coroutine tied to the activity's lifecycle.
 */
package r6

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui.coroutines.ActivityCoroutine
import com.lordedex.app.R
import com.lordedex.app.ui.feedback.FeedbackActivity
import kotlinx.coroutines.launch

/**
 * Kind 0 sends the feedback form, any other kind closes the screen.
 */
class FeedbackClickListener(
    private val activity: FeedbackActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (kind != 0) {
            activity.finish()
            return
        }
        // A null text becomes "", and trimming makes a message of only spaces count as empty.
        val message = activity.binding.etMessage.text?.toString()?.trim().orEmpty()
        // An empty message is not sent; the status line asks for one.
        if (message.isEmpty()) {
            activity.binding.tvStatus.text = activity.getString(R.string.feedback_message_required)
            activity.binding.tvStatus.visibility = View.VISIBLE
            activity.binding.etMessage.requestFocus()
            return
        }
        // When nothing is selected the spinner reports -1, which is raised to 0, so the first
        // category is used and categories must not be empty.
        val category = activity.categories[activity.binding.spinnerCategory.selectedItemPosition.coerceAtLeast(0)]
        // This listener only turns loading on and never turns it off.
        activity.setLoading(true)
        activity.lifecycleScope.launch {
            ActivityCoroutine.submitFeedback(activity, category, message)
        }
    }
}
