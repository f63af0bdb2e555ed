/*
 * Shows four reset steps as checkboxes and a button that opens the contact form through
 * CheckActivity only once every box is ticked; otherwise a toast asks the user to finish the
 * steps. The views are bound in onCreateView, and the button is wired in onActivityCreated.
 */
package com.calratra.xupo_android_app.check_it;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;

public class ResetFragment extends Fragment {

    private ImageView sendFeedbackButton;
    private CheckBox resetBtCheck;
    private CheckBox resetXupoCheck;
    private CheckBox resetAppCheck;
    private CheckBox resetPhoneCheck;

    public ResetFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_it, container, false);
        sendFeedbackButton = rootView.findViewById(R.id.btnSendFeedback);
        resetBtCheck = rootView.findViewById(R.id.cbResetBT);
        resetXupoCheck = rootView.findViewById(R.id.cbResetXupo);
        resetAppCheck = rootView.findViewById(R.id.cbResetApp);
        resetPhoneCheck = rootView.findViewById(R.id.cbResetPhone);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        XupoApplication.addPressEffect(sendFeedbackButton);
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four boxes are required: with only three ticked, the toast shows and the
                // user stays on this page.
                if (allChecked()) {
                    // The cast relies on the fragment being hosted by CheckActivity, which is
                    // where CheckPagerAdapter places it.
                    CheckActivity activity = (CheckActivity) getActivity();
                    activity.openContactUs();
                } else {
                    Toast.makeText(getContext(), "Please ensure you have completed the above steps first.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * True only when the Bluetooth, Xupo, app and phone reset boxes are all ticked.
     */
    private boolean allChecked() {
        return resetBtCheck.isChecked() && resetXupoCheck.isChecked() && resetAppCheck.isChecked() && resetPhoneCheck.isChecked();
    }
}
