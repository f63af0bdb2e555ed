/*
 * Builds the first intro page. It inflates fragment_intro_page_1 without attaching it, because the
 * ViewPager adds the page itself, and turns its buy text into a button in the shared Futura
 * typeface that opens an external purchase page.
 */
package com.calratra.xupo_android_app.intro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;

public class IntroPage1Fragment extends Fragment {

    /* Creates the page view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setup the view
        View rootView = inflater.inflate(R.layout.fragment_intro_page_1, container, false);
        TextView buyXupoButton = (TextView) rootView.findViewById(R.id.txtBuyXupoButton);
        buyXupoButton.setTypeface(XupoApplication.getFuturaTypeface());
        buyXupoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuyXupoPage();
            }
        });

        return rootView;

    }

    /**
     * Opens the page where users can buy a Xupo device, launched on button click
     */
    private void openBuyXupoPage () {
        // The address comes from the BuyXupoPage string resource. ACTION_VIEW hands the parsed Uri
        // to whichever installed app handles it, typically a browser for a web address.
        Uri buyXupoUri = Uri.parse(getResources().getText(R.string.BuyXupoPage).toString());
        startActivity(new Intent(Intent.ACTION_VIEW, buyXupoUri));
    }

}
