/*
 * Stand-in for AndroidX Fragment (androidx.fragment.app.Fragment), which no registry here serves.
 * The framework's own android.app.Fragment does the real work; this adds only requireContext().
 */
package androidx.fragment.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
