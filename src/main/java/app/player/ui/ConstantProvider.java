/*
 * Supplier whose kind picks a fixed value. Kind 0 gives a Gson Type for a String-to-String Map,
 * kind 1 a Gson Type for a List of StreamKey, and kinds 2 to 4 one parsed colour int each. Any
 * other kind gives the AssHandler class object.
 */
package app.player.ui;

import android.graphics.Color;

import com.lordedex.app.ui.player.PlayerActivity;
import com.lordedex.app.ui.search.SearchActivity;
import com.google.gson.reflect.TypeToken;

import io.github.peerless2012.ass.media.AssHandler;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class ConstantProvider implements Function0 {
    public final int kind;

    public ConstantProvider(int i) {
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                int index = PlayerActivity.DEFAULT_INDEX;
                // Gson needs a Type that carries the generic arguments, because Map.class alone
                // loses them and the entries would not be read as strings.
                return TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            }
            case 1: {
                int index = PlayerActivity.DEFAULT_INDEX;
                // Same reason, for a list of media3 StreamKey items.
                return TypeToken.getParameterized(List.class, androidx.media3.common.StreamKey.class).getType();
            }
            case 2: {
                int i = SearchActivity.DEFAULT_SPAN;
                // Color.parseColor turns the hex string into a packed ARGB int, which is returned
                // boxed; an invalid string would throw IllegalArgumentException.
                return Integer.valueOf(Color.parseColor("#EF4444"));
            }
            case 3: {
                int i2 = SearchActivity.DEFAULT_SPAN;
                return Integer.valueOf(Color.parseColor("#2A1114"));
            }
            case 4: {
                int i3 = SearchActivity.DEFAULT_SPAN;
                return Integer.valueOf(Color.parseColor("#3A161B"));
            }
            default:
                return AssHandler.class;
        }
    }
}
