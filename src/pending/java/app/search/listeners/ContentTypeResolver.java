package app.search.listeners;

import com.lordedex.app.data.model.StreamingModelCatalog;

public final class ContentTypeResolver {

    /**
     * Returns the first entry whose value equals the normalized string, or null when none matches.
     */
    public static BaseActivity fromSearchString(String str) {
        String normalizeSearchContentType = StreamingModelCatalog.Companion.normalizeSearchContentType(str);
        for (BaseActivity streamingDetailModel : BaseActivity.values()) {
            if (streamingDetailModel.value.equals(normalizeSearchContentType)) {
                return streamingDetailModel;
            }
        }
        return null;
    }
}
