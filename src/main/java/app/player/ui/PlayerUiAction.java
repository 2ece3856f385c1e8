/*
 * Kotlin no-argument function whose kind code picks one player UI action on a shared
 * PlayerUiController and returns Unit. Kind 0 toggles auto-next. Kind 1 rebuilds the row of
 * episode page chips. Kind 2 focuses the current episode in the TV panel. Any other kind toggles
 * the description between collapsed and expanded. The chip branch reads paging state from the
 * controller's episode adapter and wires each chip to a PageClickListener for its page index.
 */
package app.player.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import databinding.ActivityPlayerBinding;
import com.lordedex.app.player.PageScrollRunnable;
import com.lordedex.app.ui.player.PlayerActivity;
import com.lordedex.app.ui.listeners.PageClickListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerUiAction implements Function0 {
    public final int $kind;
    public final PlayerUiController this$0;

    public PlayerUiAction(PlayerUiController controller, int i) {
        this.$kind = i;
        this.this$0 = controller;
    }

    @Override
    public final Object invoke() {
        switch ($kind) {
            case 0:
                this.this$0.toggleAutoNext();
                return Unit.INSTANCE;

            case 1:
                PlayerUiController controller = this.this$0;
                PlayerActivity activity = controller.activity;
                ActivityPlayerBinding binding = controller.binding;
                ViewGroup pager = binding.episodePageChips;
                if (pager != null) {
                    View ll = binding.episodePageScroll;
                    if (ll != null) {
                        EpisodeListAdapter adapter = controller.getEpisodeAdapter();
                        // The page strip shows only when paging is in force: with showAll set, or
                        // with 50 or fewer episodes, it is hidden and any existing chips are left
                        // as they are.
                        if (adapter.getShowAll() || adapter.getEpisodes().size() <= 50) {
                            ll.setVisibility(View.GONE);
                        } else {
                            ll.setVisibility(View.VISIBLE);
                            // Old chips are removed so a rebuild does not append a second set.
                            pager.removeAllViews();
                            float dp = activity.getResources().getDisplayMetrics().density;
                            final int totalPages = controller.getEpisodeAdapter().getPageCount();
                            final int selectedPage = controller.getEpisodeAdapter().getPageIndex();
                            // One chip per page of 50 episodes, labelled with its episode range.
                            for (int p = 0; p < totalPages; p++) {
                                // Chip p covers episodes p*50+1 up to the smaller of (p+1)*50 and
                                // the list size; with 120 episodes and 3 reported pages, the chips
                                // read 1-50, 51-100 and 101-120.
                                int start = (p * 50) + 1;
                                int end = Math.min((p + 1) * 50, controller.getEpisodeAdapter().getEpisodes().size());
                                String label = start + "-" + end;
                                TextView chip = new TextView(activity);
                                chip.setText(label);
                                chip.setTextSize(13f);
                                // 17 is Gravity.CENTER; sizes are dp values scaled by density, so
                                // a 34 dp tall chip with 17 dp corners gets fully rounded ends.
                                chip.setGravity(17);
                                int hPad = (int) (16 * dp);
                                int vPad = (int) (6 * dp);
                                chip.setPadding(hPad, vPad, hPad, vPad);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, (int) (34 * dp));
                                params.setMargins(0, 0, (int) (8 * dp), 0);
                                chip.setLayoutParams(params);
                                GradientDrawable bg = new GradientDrawable();
                                bg.setCornerRadius(17 * dp);
                                // Only the adapter's current page gets the highlight fill and
                                // white bold text; other pages get a different fill, a 1 dp
                                // outline and plain text.
                                if (p == selectedPage) {
                                    bg.setColor(Color.parseColor("#1A6FA7"));
                                    chip.setTextColor(-1);
                                    chip.setTypeface(null, Typeface.BOLD);
                                } else {
                                    bg.setColor(Color.parseColor("#121A25"));
                                    bg.setStroke((int) (1 * dp), Color.parseColor("#233E52"));
                                    chip.setTextColor(Color.parseColor("#89A6BF"));
                                    chip.setTypeface(null, Typeface.NORMAL);
                                }
                                chip.setBackground(bg);
                                chip.setClickable(true);
                                chip.setFocusable(true);
                                chip.setOnClickListener(new PageClickListener(p, 1, controller));
                                pager.addView(chip);
                            }
                            // Scrolling to the selected chip is posted, so it runs on the UI
                            // thread after this method returns and the new chips have been added.
                            ll.post(new PageScrollRunnable(pager, selectedPage, ll, 4));
                        }
                    }
                }
                return Unit.INSTANCE;

            case 2:
                PlayerUiController controller2 = this.this$0;
                // Acts only on TV, and only while the TV episode panel is VISIBLE (0).
                if (controller2.isTv && controller2.binding.tvEpisodePanel.getVisibility() == 0) {
                    controller2.focusCurrentEpisode();
                }
                return Unit.INSTANCE;

            default:
                PlayerUiController controller3 = this.this$0;
                boolean wasExpanded = controller3.descriptionExpanded;
                ActivityPlayerBinding binding2 = controller3.binding;
                // The flag flips first, then the old value picks the branch: collapsed goes to
                // unlimited lines, expanded goes back to 3, and the prompt text swaps to match.
                controller3.descriptionExpanded = !wasExpanded;
                if (!wasExpanded) {
                    binding2.descriptionText.setMaxLines(Integer.MAX_VALUE);
                    binding2.nextPrompt.setText("Sembunyikan");
                } else {
                    binding2.descriptionText.setMaxLines(3);
                    binding2.nextPrompt.setText("Selengkapnya");
                }
                return Unit.INSTANCE;
        }
    }
}
