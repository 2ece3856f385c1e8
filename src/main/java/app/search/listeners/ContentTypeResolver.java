/*
 * Maps a raw search string to a ContentType. It normalizes the string through the catalog, then
 * compares the result with each type's key in declaration order and returns the first match.
 */
package app.search.listeners;

import app.tv.ui.ContentType;

import com.lordedex.app.data.model.StreamingModelCatalog;

public final class ContentTypeResolver {

    public static ContentType fromSearchString(String str) {
        String normalizeSearchContentType = StreamingModelCatalog.Companion.normalizeSearchContentType(str);
        for (ContentType streamingDetailModel : ContentType.values()) {
            if (streamingDetailModel.getKey().equals(normalizeSearchContentType)) {
                return streamingDetailModel;
            }
        }
        // Reached when no key matches, so callers must handle null.
        return null;
    }
}
