/*
 * Stand-in for AndroidX Fragment's FragmentActivity, which no registry here serves.
 * The framework's own Activity and fragment manager do the real work.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Returns the framework's android.app.FragmentManager in this stub, while the AndroidX
     * FragmentActivity returns the AndroidX FragmentManager type.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
