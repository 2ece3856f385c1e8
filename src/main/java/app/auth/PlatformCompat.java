/*
 * Static helpers that build PackageManager flag objects, read a profile-picture Uri from a Bundle,
 * and register a back callback. All of them use APIs that need a recent Android level, so callers
 * must check the level first.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

import android.window.OnBackInvokedCallback;

public abstract class PlatformCompat {
    public static final PackageManager.PackageInfoFlags getSignatureInfoFlags() {
        // Wraps a fixed flag mask for package lookups that need signature data.
        return PackageManager.PackageInfoFlags.of(134217792L);
    }

    public static final PackageManager.ResolveInfoFlags getResolveInfoFlagsDefault() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static final PackageManager.PackageInfoFlags getDefaultPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    @SuppressLint("NewApi")
    public static final Object getProfilePictureUri(Bundle bundle) {
        // Uses the typed getParcelable overload with Uri.class, which returns null if the key is
        // absent.
        return bundle.getParcelable
                ("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.class);
    }

    @SuppressLint("NewApi")
    public static final void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // A higher priority value receives back events before callbacks registered with a lower
        // one.
        dispatcher.registerOnBackInvokedCallback(1_000_000, callback);
    }
}
