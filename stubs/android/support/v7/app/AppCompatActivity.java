// Stand-in for the support library's AppCompatActivity: a framework Activity that hands the retained
// non-configuration instance to onRetainCustomNonConfigurationInstance, as the support library does.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * This returns the custom object unwrapped, whereas the support library wraps it together with
     * fragment state.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
