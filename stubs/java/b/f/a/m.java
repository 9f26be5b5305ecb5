package b.f.a;

import android.app.FragmentTransaction;

/**
 * Stand-in for the obfuscated support-library FragmentTransaction (b.f.a.m): a thin wrapper
 * handing on to the framework's android.app.FragmentTransaction.
 */
public class m {

    private final FragmentTransaction transaction;

    public m(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add(containerViewId, fragment) */
    public m b(int containerViewId, c_2 fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /** add(fragment, tag) */
    public m c(c_2 fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    /** replace(containerViewId, fragment) */
    public m f(int containerViewId, c_2 fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** addToBackStack */
    public m d(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit */
    public int e() {
        return transaction.commit();
    }
}
