/*
 * Builds a cache key from a File: its path alone, or, when includeModified is set, the path, a
 * colon and the file's last-modified time.
 */
package app.cache.keys;

import java.io.File;

import coil.request.Options;

public final class FileKeyFactory implements KeyFactory {
  public final boolean includeModified;

  public FileKeyFactory(boolean includeModified) {
    this.includeModified = includeModified;
  }

  @Override
  public final String keyOf(Object data, Options request) {
    File file = (File) data;
    if (includeModified) {
      return file.getPath() + ':' + file.lastModified();
    } else {
      return file.getPath();
    }
  }
}
