/*
 * Keeps the onboarding screen in step with the pager. On each page change it updates the
 * indicators and relabels the next button in upper case. In tv display mode it also adjusts focus
 * depending on whether the last page is showing.
 */
package app.tv.ui

import androidx.viewpager2.widget.ViewPager2
import com.lordedex.app.R
import com.lordedex.app.ui.main.OnboardingActivity

class OnboardingPageListener(
    val activity: OnboardingActivity,
    val items: List<*>
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.updateIndicators(position)
        // With three items, position 2 is the last page and gets the confirm label. An empty list
        // never matches.
        val isLastPage = position == items.size - 1
        val nextButton = activity.binding.btnNext
        val nextText = if (isLastPage) {
            activity.getString(R.string.initial_setup_confirm)
        } else {
            activity.getString(R.string.welcome_onboarding_continue)
        }
        nextButton.text = nextText.uppercase()
        if (activity.preferenceManager.getDisplayMode() == "tv") {
            activity.updateNextFocus(isLastPage)
        }
    }
}
