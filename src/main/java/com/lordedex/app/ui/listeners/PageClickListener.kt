package com.lordedex.app.ui.listeners

import android.view.View
import app.player.ui.PlayerUiController

/** Click on a page chip of the player's episode grid (kind 1): shows that page of 50 episodes. */
class PageClickListener(private val page: Int, private val kind: Int, private val controller: PlayerUiController) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        controller.episodeAdapter.showPage(page)
    }
}
