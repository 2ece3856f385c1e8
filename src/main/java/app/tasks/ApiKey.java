/*
 * Value key built from an Api, its options and a tag, usable in hash-based collections. The hash
 * is computed once at construction, and equality compares the same three fields, so equal keys
 * always share a hash.
 */
package app.tasks;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class ApiKey {

    public final Api clientKey;

    public final Api.ApiOptions api;

    public final String tag;

    public final int hash;

    public ApiKey(Api clientKey, Api.ApiOptions api, String tag) {
        this.clientKey = clientKey;
        this.api = api;
        this.tag = tag;
        // Fields are final, so caching the hash here cannot go stale.
        this.hash = Arrays.hashCode(new Object[]{clientKey, api, tag});
    }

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
        // Objects.equal treats two nulls as equal, so null options or tags still match.
        return Objects.equal(this.clientKey, apiKey.clientKey) && Objects.equal(this.api, apiKey.api) && Objects.equal(this.tag, apiKey.tag);
    }

    public final int hashCode() {
        return this.hash;
    }

}
