/*
 * Holds a bitmap drawable together with a flag saying whether it came from memory, and compares
 * instances by both fields.
 */
package app.imagecache;

import android.graphics.drawable.BitmapDrawable;

public final class CachedDrawable {
    public final BitmapDrawable drawable;
    public final boolean wasInMemory;

    public CachedDrawable(BitmapDrawable bitmapDrawable, boolean wasInMemory) {
        this.drawable = bitmapDrawable;
        this.wasInMemory = wasInMemory;
    }

    /**
     * Two objects are equal only when the other is a CachedDrawable with an equal drawable and the
     * same flag; a null drawable field throws NullPointerException here.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CachedDrawable) {
                CachedDrawable other = (CachedDrawable) obj;
                return this.drawable.equals(other.drawable) && this.wasInMemory == other.wasInMemory;
            }
            return false;
        }
        return true;
    }

    /**
     * 1231 and 1237 are the values Boolean.hashCode gives for true and false, added to 31 times
     * the drawable's hash.
     */
    @Override
    public final int hashCode() {
        return (this.drawable.hashCode() * 31) + (this.wasInMemory ? 1231 : 1237);
    }
}
