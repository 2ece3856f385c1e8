/*
 * Moves focus to the first usable control in the download list's header and returns whether focus
 * was taken. Both type values run identical code.
 */
package app.tv.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lordedex.app.R;

import kotlin.jvm.functions.Function0;

public final class FocusFirstItemAction implements Function0 {
    public final int type;
    public final LinearLayoutManager layoutManager;

    public FocusFirstItemAction(LinearLayoutManager layoutManager, int type) {
        this.type = type;
        this.layoutManager = layoutManager;
    }

    // Focuses the first visible header control: resume all, then back to series, then edit mode.
    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0: {
                // Position 0 holds the header. If it is not laid out, header is null, both visible
                // checks fail, target stays null and the result is false.
                View header = this.layoutManager.findViewByPosition(0);
                View target = null;
                View candidate;
                if (header != null) {
                    candidate = header.findViewById(R.id.layoutBtnResumeAll);
                    if (candidate != null) {
                        // A resume-all button that exists but is not VISIBLE is dropped. For
                        // example, a GONE resume-all falls through to back-to-series.
                        if (candidate.getVisibility() != View.VISIBLE) {
                            candidate = null;
                        }
                        if (candidate != null) {
                            // invoke returns Object, so the boolean from requestFocus is autoboxed
                            // into a Boolean.
                            return candidate.requestFocus();
                        }
                    }
                }
                if (header == null || (candidate = header.findViewById(R.id.btnBackToSeries)) == null
                        || candidate.getVisibility() != View.VISIBLE) {
                    candidate = null;
                }
                if (candidate == null) {
                    if (header != null) {
                        // Edit mode is the last choice and is used without a visibility check.
                        // requestFocus returns false for a view that is not visible.
                        target = header.findViewById(R.id.tvEditMode);
                    }
                } else {
                    target = candidate;
                }
                return target != null && target.requestFocus();
            }
            // This repeats the type 0 lookup exactly.
            default: {
                View header = this.layoutManager.findViewByPosition(0);
                View target = null;
                View candidate;
                if (header != null) {
                    candidate = header.findViewById(R.id.layoutBtnResumeAll);
                    if (candidate != null) {
                        if (candidate.getVisibility() != View.VISIBLE) {
                            candidate = null;
                        }
                        if (candidate != null) {
                            return candidate.requestFocus();
                        }
                    }
                }
                if (header == null || (candidate = header.findViewById(R.id.btnBackToSeries)) == null
                        || candidate.getVisibility() != View.VISIBLE) {
                    candidate = null;
                }
                if (candidate == null) {
                    if (header != null) {
                        target = header.findViewById(R.id.tvEditMode);
                    }
                } else {
                    target = candidate;
                }
                return target != null && target.requestFocus();
            }
        }
    }
}
