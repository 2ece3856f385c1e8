package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

/** The lookup of the hand-written view bindings: every view is required, as in generated bindings. */
public final class RequiredViews {
    private RequiredViews() {
    }

    /** A view missing from the layout fails here with its resource name. */
    @NonNull
    public static <T extends View> T find(@NonNull View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
