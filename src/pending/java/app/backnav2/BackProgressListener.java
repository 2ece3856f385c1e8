package app.backnav2;

import app.backnav.b_2;

/**
 * Receives the stages of a predictive back gesture: start, progress updates, then either invoke or
 * cancel.
 */
public interface BackProgressListener {
    void onBackProgressed(b_2 backEventCompat);

    void onBackInvoked();

    void onBackStarted(b_2 backEventCompat);

    void onBackCancelled();
}
