/*
 * Looks up the title, description and image views of one onboarding page by id when the holder is
 * built; the get-only aliases return those same three views and do not look them up again.
 */
package app.tv.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R

class OnboardingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvTitle: TextView = itemView.findViewById(R.id.tvOnboardingTitle)
    val tvDescription: TextView = itemView.findViewById(R.id.tvOnboardingDescription)
    val ivImage: ImageView = itemView.findViewById(R.id.ivOnboardingImage)

    // The same views under the names the pager adapter binds.
    val titleView: TextView get() = tvTitle
    val descriptionView: TextView get() = tvDescription
    val imageView: ImageView get() = ivImage
}
