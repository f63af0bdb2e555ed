/*
 * Inflates fragment_intro_page_5 as a static page with no listeners or state. IntroPagerAdapter
 * creates it for index 4, and the pager attaches the view itself.
 */
package com.calratra.xupo_android_app.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calratra.xupo_android_app.R;

public class IntroPage5Fragment extends Fragment {

    /* Creates the page view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Setup the view
        View rootView = inflater.inflate(R.layout.fragment_intro_page_5, container, false);

        return rootView;

    }

}
