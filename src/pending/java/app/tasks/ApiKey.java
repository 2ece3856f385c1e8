package app.tasks;

import java.util.Arrays;

/**
 * The hash is computed once; all fields are final, so it never goes stale.
 */
public final class ApiKey {

    public final k5.l_2 clientKey;

    public final g7.b_2 api;

    public final String tag;

    public final int hash;

    public ApiKey(k5.l_2 clientKey, g7.b_2 api, String tag) {
        this.clientKey = clientKey;
        this.api = api;
        this.tag = tag;
        this.hash = Arrays.hashCode(new Object[]{clientKey, api, tag});
    }

    /**
     * Compares the same three fields that feed the hash, so equal keys hash alike.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey apiKey = (ApiKey) obj;
        return i7.r_2.i(this.clientKey, apiKey.clientKey) && i7.r_2.i(this.api, apiKey.api) && i7.r_2.i(this.tag, apiKey.tag);
    }

    public final int hashCode() {
        return this.hash;
    }

}
