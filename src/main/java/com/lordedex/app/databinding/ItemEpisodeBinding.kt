package com.lordedex.app.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lordedex.app.R

/** View binding of layout/item_episode (one cell of the player's episode grid). */
class ItemEpisodeBinding private constructor(@JvmField val root: LinearLayout) {
    @JvmField val tvEpisodeNumber: TextView = root.findViewById(R.id.tvEpisodeNumber)
    @JvmField val tvEpisodeLabel: TextView = root.findViewById(R.id.tvEpisodeLabel)
    @JvmField val ivEpisodeLock: ImageView = root.findViewById(R.id.ivEpisodeLock)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemEpisodeBinding =
            ItemEpisodeBinding(inflater.inflate(R.layout.item_episode, parent, attachToParent) as LinearLayout)
    }
}
