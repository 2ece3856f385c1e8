/*
 * Click handler with an empty body, so clicks on its view have no effect.
 */
package app.player.ui;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
