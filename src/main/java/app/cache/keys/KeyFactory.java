/*
 * Contract for turning a data object and request options into a string key.
 */
package app.cache.keys;

import coil.request.Options;

public interface KeyFactory {

  String keyOf(Object data, Options request);
}
