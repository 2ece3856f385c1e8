/*
 * Click handler bound to one video and its adapter: kind 0 toggles the video's selection in the
 * adapter, and any other kind passes the video to the adapter's onItemClick function.
 */
package app.ui.favorite;

import android.view.View;

import com.lordedex.app.data.model.Video;

public final class VideoClickListener implements View.OnClickListener {
    public final int kind;
    public final VideoAdapter owner;
    public final Video video;

    public VideoClickListener(VideoAdapter videoAdapter, Video video, int kind) {
        this.kind = kind;
        this.owner = videoAdapter;
        this.video = video;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.toggleSelection(this.video);
                return;
            default:
                Video video = this.video;
                ((kotlin.jvm.functions.Function1<Object, Object>) this.owner.onItemClick).invoke(video);
                return;
        }
    }
}
