// Stand-in for the ad network's SDK, which cannot be had here: it never has an ad, so every request reports
// no fill and nothing is ever shown.
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AdNetwork {
    private AdNetwork() {
    }

    public interface Listener {
        void onAdLoaded(View ad);

        void onAdFailed();
    }

    public static void requestContentAd(Context context, Listener listener) {
        listener.onAdFailed();
    }

    public static void requestInterstitial(Context context, Listener listener) {
        listener.onAdFailed();
    }

    public static boolean showInterstitial(Activity activity) {
        return false;
    }
}
