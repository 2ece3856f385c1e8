/*
 * Thin static wrappers call newer Android APIs: a job builder's required-network and
 * important-while-foreground settings, and the precomputed-text parameter builder. The annotations
 * only mark or silence the lint check on the API level, so each caller must make sure the running
 * level supports the call before using it.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.net.NetworkRequest;
import android.text.PrecomputedText;
import android.text.TextPaint;

import androidx.annotation.RequiresApi;

public abstract class AndroidApiHelper {
    @SuppressLint("NewApi")
    public static final void setRequiredNetwork(JobInfo.Builder builder, NetworkRequest network) {
        builder.setRequiredNetwork(network);
    }

    @RequiresApi(28)
    public static final PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    @SuppressLint("NewApi")
    public static final void setImportantWhileForeground(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    /**
     * The returned Params object is not kept, so only the build call itself has any effect.
     */
    @RequiresApi(28)
    public static final void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
