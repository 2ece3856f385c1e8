/*
 * Unchecked exception for playback failures that carries, besides its message, the source the
 * failure came from.
 */
package app.download;

public final class PlaybackException extends RuntimeException {

    public final String source;

    public PlaybackException(String source, String message) {
        super(message);
        this.source = source;
    }

}
