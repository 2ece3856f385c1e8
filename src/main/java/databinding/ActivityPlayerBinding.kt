/*
 * Collects the player screen's views once, after activity_player is inflated, so player code reads
 * fields instead of calling findViewById again. The only way to build it is inflate, which
 * inflates the layout with no parent and passes the root to the private constructor. Each field
 * initializer then searches that root's view tree for its id, in declaration order. Fields typed
 * non-null must exist in every variant of the layout the device may pick, while the nullable ones
 * simply stay null where an id is absent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R
import com.lordedex.app.ui.widget.OutlineTextView

/**
 * Views of the player screen (layout activity_player). Nullable fields are the views a layout may
 * leave out; the others must be present.
 */
class ActivityPlayerBinding private constructor(@JvmField val root: ConstraintLayout) {
    /**
     * Kotlin checks the platform-typed lookup result against the non-null type here, so a missing
     * id throws while the binding is being built rather than at first use.
     */
    @JvmField val playerContainer: ConstraintLayout = root.findViewById(R.id.player_container)
    @JvmField val playerView: PlayerView = root.findViewById(R.id.player_view)
    @JvmField val subtitleOverlay: OutlineTextView = root.findViewById(R.id.subtitle_overlay)
    /**
     * Nullable fields such as this one need a null check at every use, and the layout can leave
     * them out without breaking construction.
     */
    @JvmField val seekBackIndicator: OutlineTextView? = root.findViewById(R.id.seek_back_indicator)
    @JvmField val seekForwardIndicator: OutlineTextView? = root.findViewById(R.id.seek_forward_indicator)
    @JvmField val btnUnlock: ImageButton? = root.findViewById(R.id.btn_unlock)
    @JvmField val loadingOverlay: View = root.findViewById(R.id.loading_overlay)
    @JvmField val loadingProgress: ProgressBar = root.findViewById(R.id.loading_progress)
    @JvmField val errorOverlay: LinearLayout = root.findViewById(R.id.error_overlay)
    @JvmField val errorPoster: ImageView = root.findViewById(R.id.error_poster)
    @JvmField val errorMessage: TextView = root.findViewById(R.id.error_message)
    @JvmField val btnErrorRetry: LinearLayout = root.findViewById(R.id.btn_error_retry)
    @JvmField val btnErrorSecondary: LinearLayout = root.findViewById(R.id.btn_error_secondary)

    // Details below the player (phone, not fullscreen)
    @JvmField val detailsContainer: View = root.findViewById(R.id.details_container)
    /**
     * The phone details views are all non-null, so they must be present even in a layout variant
     * meant for TV.
     */
    @JvmField val titleText: TextView = root.findViewById(R.id.title_text)
    @JvmField val descriptionText: TextView = root.findViewById(R.id.description_text)
    @JvmField val nextPrompt: TextView = root.findViewById(R.id.next_prompt)
    @JvmField val seasonLabel: TextView = root.findViewById(R.id.season_label)
    @JvmField val episodePageScroll: HorizontalScrollView? = root.findViewById(R.id.episode_page_scroll)
    @JvmField val episodePageChips: LinearLayout? = root.findViewById(R.id.episode_page_chips)
    @JvmField val episodeList: RecyclerView = root.findViewById(R.id.episode_list)

    // Side episode panel (phone fullscreen)
    @JvmField val episodePanelScrim: View? = root.findViewById(R.id.episode_panel_scrim)
    /**
     * Every view of the fullscreen side panel is nullable, so code that opens the panel has to
     * cope with any of them being absent.
     */
    @JvmField val episodePanel: LinearLayout? = root.findViewById(R.id.episode_panel)
    @JvmField val episodePanelTitle: TextView? = root.findViewById(R.id.episode_panel_title)
    @JvmField val episodePanelListHost: FrameLayout? = root.findViewById(R.id.episode_panel_list_host)
    @JvmField val btnEpisodePanelClose: View? = root.findViewById(R.id.btn_episode_panel_close)

    // TV control bar, episode panel and D-pad tutorial
    @JvmField val tvControlBar: LinearLayout = root.findViewById(R.id.tv_control_bar)
    /**
     * Most TV control views are non-null, so even a phone layout variant must contain them; only
     * the seek area, the back button and the D-pad tutorial views may be left out.
     */
    @JvmField val tvTitle: TextView = root.findViewById(R.id.tv_title)
    @JvmField val tvNextPrompt: TextView = root.findViewById(R.id.tv_next_prompt)
    @JvmField val tvSeekArea: ConstraintLayout? = root.findViewById(R.id.tv_seek_area)
    @JvmField val tvPosition: TextView = root.findViewById(R.id.tv_position)
    @JvmField val tvSeekProgress: ProgressBar = root.findViewById(R.id.tv_seek_progress)
    @JvmField val tvDuration: TextView = root.findViewById(R.id.tv_duration)
    @JvmField val btnTvBack: View? = root.findViewById(R.id.btn_tv_back)
    @JvmField val btnTvPrevious: View = root.findViewById(R.id.btn_tv_previous)
    @JvmField val btnTvNext: View = root.findViewById(R.id.btn_tv_next)
    @JvmField val btnTvSettings: View = root.findViewById(R.id.btn_tv_settings)
    @JvmField val btnTvServer: View = root.findViewById(R.id.btn_tv_server)
    @JvmField val tvQuality: TextView = root.findViewById(R.id.tv_quality)
    @JvmField val btnTvAutoNext: View = root.findViewById(R.id.btn_tv_auto_next)
    @JvmField val btnTvSubtitleSync: View = root.findViewById(R.id.btn_tv_subtitle_sync)
    @JvmField val btnTvEpisodes: View = root.findViewById(R.id.btn_tv_episodes)
    @JvmField val btnTvAudio: View = root.findViewById(R.id.btn_tv_audio)
    @JvmField val tvEpisodePanel: LinearLayout = root.findViewById(R.id.tv_episode_panel)
    @JvmField val tvEpisodePanelTitle: TextView = root.findViewById(R.id.tv_episode_panel_title)
    /**
     * The tutorial view and its OK button are separate lookups, so one can be present without the
     * other.
     */
    @JvmField val dpadTutorial: View? = root.findViewById(R.id.dpad_tutorial)
    @JvmField val btnDpadTutorialOk: View? = root.findViewById(R.id.btn_dpad_tutorial_ok)

    companion object {
        // Inflates with a null parent and no attach, so the root comes back unattached and the
        // caller must set it as content. The cast throws ClassCastException if the layout's root
        // is not a ConstraintLayout. @JvmStatic lets Java call it without going through Companion.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPlayerBinding =
            ActivityPlayerBinding(inflater.inflate(R.layout.activity_player, null, false) as ConstraintLayout)
    }
}
