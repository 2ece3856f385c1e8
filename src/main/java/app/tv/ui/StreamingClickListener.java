/*
 * Forwards a click on a streaming entry to the fragment. The second argument is false for type 0
 * and true for any other type.
 */
package app.tv.ui;

import android.view.View;

import com.lordedex.app.data.model.StreamingModel;

public final class StreamingClickListener implements View.OnClickListener {
    public final int type;
    public final HomeFragment fragment;
    public final StreamingModel model;

    public StreamingClickListener(HomeFragment fragment, StreamingModel model, int type) {
        this.type = type;
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.fragment.selectStreaming(this.model, false);
                return;
            default:
                this.fragment.selectStreaming(this.model, true);
                return;
        }
    }
}
