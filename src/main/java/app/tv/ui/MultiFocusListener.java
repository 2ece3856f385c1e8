/*
 * Handles focus changes for three unrelated screens, chosen by type. Type 0 expands or collapses
 * the TV sidebar with a short delay, type 1 marks a focused episode as selected, and any other
 * type restarts the auto-hide timer of the player control bar.
 */
package app.tv.ui;

import android.os.Handler;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import databinding.ActivityPlayerBinding;
import com.lordedex.app.data.model.UnifiedEpisode;
import com.lordedex.app.ui.main.TvMainActivity;
import app.player.ui.EpisodeListAdapter;
import app.player.ui.PlayerUiController;
import app.player.ui.PlayerUiTask;

import java.util.List;

public final class MultiFocusListener implements View.OnFocusChangeListener {
    public final int type;
    public final Object first;
    public final Object second;

    public MultiFocusListener(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            case 0: {
                TvMainActivity activity = (TvMainActivity) this.first;
                Handler handler = activity.handler;
                List views = (List) this.second;
                if (hasFocus) {
                    // Cancelling the pending collapse keeps the sidebar open while focus moves
                    // between its items. For example, if item A loses focus and posts a collapse,
                    // and item B gains focus within 150 ms, that collapse is removed before it
                    // runs.
                    DeferredFocusRestore pending = activity.pendingCollapse;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    activity.pendingCollapse = null;
                    activity.setSidebarExpanded(views, true);
                } else {
                    // Collapse a little later, unless focus comes back to the sidebar.
                    DeferredFocusRestore collapse = new DeferredFocusRestore(activity, views, 1);
                    // Only the latest pending collapse is stored. An overwritten one can still
                    // run, but it checks the current focus before collapsing.
                    activity.pendingCollapse = collapse;
                    handler.postDelayed(collapse, 150L);
                }
                return;
            }
            case 1: {
                EpisodeListAdapter adapter = (EpisodeListAdapter) this.first;
                UnifiedEpisode episode = (UnifiedEpisode) this.second;
                if (hasFocus) {
                    // Only gaining focus changes the selection. Losing focus leaves the selected
                    // key as it was.
                    adapter.setSelectedKey(EpisodeListAdapter.Companion.episodeKey(episode));
                }
                return;
            }
            default: {
                ConstraintLayout layout = (ConstraintLayout) this.first;
                PlayerUiController controller = (PlayerUiController) this.second;
                ActivityPlayerBinding binding = controller.binding;
                // The layout's activated state mirrors focus.
                layout.setActivated(hasFocus);
                if (hasFocus) {
                    PlayerUiTask hideTask = controller.tvControlsHideRunnable;
                    // Removing and then re-posting the hide task restarts the delay, so each focus
                    // gain pushes hiding back by tvControlsHideDelayMs.
                    binding.tvControlBar.removeCallbacks(hideTask);
                    binding.tvControlBar.postDelayed(hideTask, controller.tvControlsHideDelayMs);
                    controller.updateTvProgress(controller.getSeekTargetMs(), null);
                } else {
                    // Losing focus calls applySeekTotal instead of updating the progress display.
                    controller.applySeekTotal();
                }
                return;
            }
        }
    }
}
