/*
 * Pairs a load callback with a loader in final fields, so both can be passed as one value.
 */
package app.loader;

import d4.Loader;

public final class LoaderPair {

    public final LoadCallback cache;
    public final Loader loader;

    public LoaderPair(LoadCallback loadCallback, Loader loader) {
        this.cache = loadCallback;
        this.loader = loader;
    }
}
