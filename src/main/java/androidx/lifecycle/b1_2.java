package androidx.lifecycle;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of item_source_toggle, one row of the source settings list, under the name and
 * fields its users read: p the row, q the switch, r the description, s the name, t the status.
 */
public final class b1_2 implements ViewBinding {
    @NonNull
    public final View p;
    @NonNull
    public final View q;
    @NonNull
    public final View r;
    @NonNull
    public final View s;
    @NonNull
    public final View t;

    public b1_2(@NonNull LinearLayout root, @NonNull SwitchCompat switchEnabled, @NonNull TextView description,
            @NonNull TextView name, @NonNull TextView status) {
        this.p = root;
        this.q = switchEnabled;
        this.r = description;
        this.s = name;
        this.t = status;
    }

    @Override
    @NonNull
    public View getRoot() {
        return p;
    }
}
