package b.g.a;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

/**
 * Stand-in for the obfuscated FragmentStatePagerAdapter base (b.g.a.b) that Activity_Tutorial's
 * pager adapter extends: the real androidx.legacy FragmentStatePagerAdapter, with the page count
 * and the page fragment asked for under their obfuscated names c() and m(int).
 */
public abstract class b_2 extends FragmentStatePagerAdapter {

    public b_2(FragmentManager fm) {
        super(fm);
    }

    /** getCount */
    public abstract int c();

    /** getItem */
    public abstract Fragment m(int position);

    @Override
    public int getCount() {
        return c();
    }

    @Override
    public Fragment getItem(int position) {
        return m(position);
    }
}
