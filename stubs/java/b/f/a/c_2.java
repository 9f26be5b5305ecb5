package b.f.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the obfuscated support-library Fragment (b.f.a.c) used by Activity_Remote and
 * NetworkFragment. It hands everything on to the framework's android.app.Fragment: the framework's
 * lifecycle callbacks call the obfuscated methods, whose default bodies call the framework ones.
 */
public class c_2 extends Fragment {

    // ----- lifecycle: framework -> obfuscated overrides -----

    @Override
    public void onAttach(Context context) {
        Q(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        T(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return X(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        p0();
    }

    @Override
    public void onDestroy() {
        Y();
    }

    @Override
    public void onDetach() {
        b0();
    }

    // ----- obfuscated names: default bodies -> framework -----

    /** onAttach */
    public void Q(Context context) {
        super.onAttach(context);
    }

    /** onCreate */
    public void T(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** onCreateView */
    public View X(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onStart */
    public void p0() {
        super.onStart();
    }

    /** onDestroy */
    public void Y() {
        super.onDestroy();
    }

    /** onDetach */
    public void b0() {
        super.onDetach();
    }

    /** setRetainInstance */
    public void a1(boolean retain) {
        setRetainInstance(retain);
    }

    /** getString */
    public final String C(int resId) {
        return getString(resId);
    }

    /** getActivity */
    public final Activity g() {
        return getActivity();
    }
}
