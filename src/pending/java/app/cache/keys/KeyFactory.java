package app.cache.keys;

import z5.n_2;

public interface KeyFactory {

  /**
   * Builds the cache key string for data in the context of request.
   */
  String keyOf(Object data, n_2 request);
}
