package b.f.a;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Stand-in for the obfuscated support-library FragmentManager (b.f.a.h): a thin wrapper handing
 * on to the framework's android.app.FragmentManager.
 */
public class h {

    private final FragmentManager manager;

    public h(FragmentManager manager) {
        this.manager = manager;
    }

    /** findFragmentByTag */
    public Fragment c(String tag) {
        return manager.findFragmentByTag(tag);
    }

    /** beginTransaction */
    public m a() {
        return new m(manager.beginTransaction());
    }

    /** popBackStack */
    public void f() {
        manager.popBackStack();
    }
}
