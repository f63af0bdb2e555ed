/*
 * Shows animated scanning text on the wizard's first page, plus a button that opens a purchase
 * page. onCreateView posts scanRunnable after 100 ms, and it then repeats every 400 ms while the
 * fragment has an activity. Each tick checks LupoManager.isScanning(). While scanning, it steps
 * dotIndex through a six-value cycle of text variants. Otherwise it shows the stopped text and
 * resets the index.
 */
package com.calratra.xupo_android_app.add_device;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calratra.xupo_android_app.R;
import com.calroren.sdk.LupoManager;

/**
 * Search for a device and show animation.
 */
public class ScanFeedbackFragment extends Fragment {

    /**
     * Fetched on the first animation tick rather than when the view is created.
     */
    private LupoManager scanner;
    private TextView feedbackText;
    /**
     * Cycles 0 to 5 while scanning and is reset to 0 when scanning stops.
     */
    private int dotIndex = 0;
    /**
     * Bound to the looper of the thread that builds the fragment, where scanRunnable runs and
     * touches the views.
     */
    private final Handler handler = new Handler();

    public ScanFeedbackFragment() {
        // blank
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // display, Add Fragment 1
        View view = inflater.inflate(R.layout.fragment_add_device_page_1, container, false);

        feedbackText = view.findViewById(R.id.txtScanFeedback);
        // Start the scan animation
        handler.postDelayed(scanRunnable, 100);

        ImageView buyNow = view.findViewById(R.id.btnBuyNow);
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuyPage();
            }
        });

        return view;
    }

    /**
     * Reschedules itself every 400 ms. The loop ends once getActivity() returns null, and nothing else
     * removes the callback.
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                updateFeedback();
                handler.postDelayed(this, 400/* milliseconds */);
            }
        }
    };

    /**
     * Update the running animation
     */
    private void updateFeedback() {
        if (scanner == null) {
            scanner = LupoManager.getInstance();
        }
        if (scanner.isScanning()) {
            // The index runs 0, 1, ... 5, then 5 > 4 wraps it to 0. The texts shown are addScan,
            // addScan1, addScan2, addScan3, addScan2, addScan1, so the dots grow and then shrink
            // over six ticks, 2.4 s per cycle.
            if (dotIndex > 4) dotIndex = 0;
            else dotIndex++;

            switch (dotIndex) {
                case 0:
                    feedbackText.setText((getResources().getText(R.string.addScan)));
                    break;
                case 1:
                    feedbackText.setText((getResources().getText(R.string.addScan1)));
                    break;
                case 2:
                    feedbackText.setText((getResources().getText(R.string.addScan2)));
                    break;
                case 3:
                    feedbackText.setText((getResources().getText(R.string.addScan3)));
                    break;
                case 4:
                    feedbackText.setText((getResources().getText(R.string.addScan2)));
                    break;
                case 5:
                    feedbackText.setText((getResources().getText(R.string.addScan1)));
                    break;
            }
        } else {
            // After a stop the index is 0, so the first scanning tick steps it to 1 and shows
            // addScan1.
            feedbackText.setText((getResources().getText(R.string.addStop)));
            dotIndex = 0;
        }
    }

    private void openBuyPage() {
        // The target address comes from a string resource, and ACTION_VIEW hands it to whichever
        // app handles it.
        Uri webpage = Uri.parse(getResources().getText(R.string.BuyXupoPage).toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }
}
