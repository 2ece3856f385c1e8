/*
 * Metadata that carries only an int length, set once at construction.
 */
package app.imagecache;

public final class SizedBody extends coil.decode.ImageSource.Metadata {
    public final int length;

    public SizedBody(int length) {
        this.length = length;
    }
}
