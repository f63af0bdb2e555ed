package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands for the support library's Fragment (android.support.v4.app.Fragment) under the short
 * names the app calls. The real lifecycle calls the app's overrides; the rest hand on to the real
 * members.
 */
public class i extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        y();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** onResume */
    public void y() {
        super.onResume();
    }

    /** onActivityResult */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** getActivity */
    public final FragmentActivity m() {
        return getActivity();
    }

    /** getContext */
    public Context l() {
        return getContext();
    }

    /** getResources */
    public final Resources n() {
        return getResources();
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** isAdded */
    public final boolean r() {
        return isAdded();
    }

    /** isResumed */
    public final boolean t() {
        return isResumed();
    }

    /** isVisible */
    public final boolean v() {
        return isVisible();
    }
}
