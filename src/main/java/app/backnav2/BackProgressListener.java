/*
 * Receives the four stages of a back gesture, with start and progress events wrapped as
 * BackEventCompat.
 */
package app.backnav2;

import app.backnav.BackEventCompat;

public interface BackProgressListener {
    void onBackProgressed(BackEventCompat backEventCompat);

    void onBackInvoked();

    void onBackStarted(BackEventCompat backEventCompat);

    void onBackCancelled();
}
