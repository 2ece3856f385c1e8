/*
 * Handles focus changes for two header widgets, chosen by type. Type 0 rebinds a content-type chip
 * and runs the adapter's focus action. Any other type syncs a frame's selected state and turns off
 * header focus.
 */
package app.tv.ui;

import android.view.View;
import android.widget.FrameLayout;

public final class ViewFocusListener implements View.OnFocusChangeListener {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public ViewFocusListener(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            case 0: {
                ContentTypeChipHolder holder = (ContentTypeChipHolder) this.first;
                HomeTvContentTypeItem item = (HomeTvContentTypeItem) this.second;
                ContentTypeChipAdapter adapter = (ContentTypeChipAdapter) this.third;
                // The chip is rebound both when it gains and when it loses focus, so its look
                // tracks focus. It counts as selected when its value equals the adapter's selected
                // id. A null value throws NullPointerException.
                holder.bind(item, item.getValue().equals(adapter.getSelectedId()), hasFocus);
                if (hasFocus) {
                    // The adapter's onClick action runs on focus gain, not on a click.
                    CollapseAction onFocused = adapter.getOnClick();
                    if (onFocused != null) {
                        onFocused.invoke();
                    }
                }
                return;
            }
            default: {
                FrameLayout frame = (FrameLayout) this.first;
                HomeHeaderAdapter adapter = (HomeHeaderAdapter) this.second;
                HomeHeaderViewHolder holder = (HomeHeaderViewHolder) this.third;
                // The frame's selected state follows the source-rail state on every focus change,
                // whether focus is gained or lost.
                frame.setSelected(adapter.getState().getSourceRailSelected());
                if (hasFocus) {
                    holder.setFocusEnabled(false);
                }
                return;
            }
        }
    }
}
