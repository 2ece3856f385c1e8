/*
 * Runs one action on a single view, chosen by an int kind: moving focus to the nearest usable
 * toolbar action, showing the soft keyboard, removing the view from layout, or requesting focus on
 * it. Screen positions are read when run() executes, not at construction, so the result depends on
 * the layout at that moment.
 */
package app.ui.favorite;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lordedex.app.R;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ViewActionRunnable implements Runnable {
    public final int kind;
    public final View target;

    public ViewActionRunnable(View view, int kind) {
        this.kind = kind;
        this.target = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        View view;
        int kind = this.kind;
        // Starts at the largest float so the first eligible candidate always becomes the closest.
        float bestDistance = Float.MAX_VALUE;
        View target = this.target;
        switch (kind) {
            case 0: {
                // focus the toolbar action horizontally closest to this view
                List ids = Arrays.asList(new Integer[]{Integer.valueOf(R.id.tvBack), Integer.valueOf(R.id.tvSelectAll), Integer.valueOf(R.id.tvDeleteSelected), Integer.valueOf(R.id.tvEditMode)});
                View closest = null;
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                // Horizontal centre in screen coordinates, so views in different containers can be
                // compared.
                float centerX = (target.getWidth() / 2.0f) + location[0];
                View rootView = target.getRootView();
                Iterator it = ids.iterator();
                while (it.hasNext()) {
                    int id = ((Number) it.next()).intValue();
                    View candidate = rootView.findViewById(id);
                    // Skips ids missing from the layout, views that are not shown or not
                    // focusable, and TextViews whose own visibility is not VISIBLE.
                    if (candidate == null || !candidate.isShown() || !candidate.isFocusable()
                            || (candidate instanceof TextView && ((TextView) candidate).getVisibility() != 0)) {
                        continue;
                    }
                    int[] candidateLocation = new int[2];
                    candidate.getLocationOnScreen(candidateLocation);
                    float distance = Math.abs(((candidate.getWidth() / 2.0f) + candidateLocation[0]) - centerX);
                    // Strict less-than keeps the earlier id on a tie. Example: with the target
                    // centred at 300 and candidates centred at 100 and 280, the distances are 200
                    // and 20, so the second candidate wins.
                    if (distance < bestDistance) {
                        closest = candidate;
                        bestDistance = distance;
                    }
                }
                view = closest;
                if (view != null) {
                    // The view is made focusable, including in touch mode, before requestFocus, so
                    // the request can succeed while the device is in touch mode.
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    return;
                }
                // With no eligible candidate, focus stays where it is.
                return;
            }
            case 1:
                ((InputMethodManager) target.getContext().getSystemService("input_method")).showSoftInput(target, 0);
                return;
            case 2: {
                // Runs the same nearest-toolbar search as kind 0.
                List ids = Arrays.asList(new Integer[]{Integer.valueOf(R.id.tvBack), Integer.valueOf(R.id.tvSelectAll), Integer.valueOf(R.id.tvDeleteSelected), Integer.valueOf(R.id.tvEditMode)});
                View closest = null;
                int[] location = new int[2];
                target.getLocationOnScreen(location);
                float centerX = (target.getWidth() / 2.0f) + location[0];
                View rootView = target.getRootView();
                Iterator it = ids.iterator();
                while (it.hasNext()) {
                    int id = ((Number) it.next()).intValue();
                    View candidate = rootView.findViewById(id);
                    if (candidate == null || !candidate.isShown() || !candidate.isFocusable()
                            || (candidate instanceof TextView && ((TextView) candidate).getVisibility() != 0)) {
                        continue;
                    }
                    int[] candidateLocation = new int[2];
                    candidate.getLocationOnScreen(candidateLocation);
                    float distance = Math.abs(((candidate.getWidth() / 2.0f) + candidateLocation[0]) - centerX);
                    if (distance < bestDistance) {
                        closest = candidate;
                        bestDistance = distance;
                    }
                }
                view = closest;
                if (view != null) {
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    return;
                }
                return;
            }
            case 3:
                // 8 is View.GONE, so the view stops taking layout space as well as being hidden.
                target.setVisibility(8);
                return;
            case 4:
                target.setVisibility(8);
                return;
            case 5:
                ((InputMethodManager) ContextCompat.getSystemService(target.getContext(), InputMethodManager.class)).showSoftInput(target, 1);
                return;
            case 6:
                // Kinds 6 to 9 only request focus, and the request has no effect if the view
                // cannot take focus.
                target.requestFocus();
                return;
            case 7:
                target.requestFocus();
                return;
            case 8:
                target.requestFocus();
                return;
            case 9:
                target.requestFocus();
                return;
            default:
                // Any kind not listed also sets the view to GONE.
                target.setVisibility(8);
                return;
        }
    }

    public ViewActionRunnable(RecyclerView.ViewHolder owner, View view, int kind) {
        this.kind = kind;
        this.target = view;
    }
}
