package b.f.a;

import android.app.Activity;

/**
 * Stand-in for the obfuscated support-library FragmentActivity (b.f.a.d) that Activity_Remote and
 * Activity_Billing extend: a framework Activity whose fragment manager is handed out as h.
 */
public class d extends Activity {

    /** getSupportFragmentManager */
    public h j() {
        return new h(getFragmentManager());
    }
}
