/*
 * Shows a first-run tutorial dialog whose content is picked by the title argument that newInstance
 * stores. onViewCreated logs an event for each tutorial and fills in the call or map variant. The
 * map variant's OK button opens MapViewActivity, and three seconds later it completes the tutorial
 * if the static map flag is set. The four static flags are shared by every instance and by outside
 * callers through the static getters and setters. Completing or skipping the tutorial clears the
 * first-run setting, so later dialogs close themselves.
 */
package com.calratra.xupo_android_app.home;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
public class TutorialDialog extends DialogFragment {

    private TextView titleView;
    private TextView textView;
    private ImageView imageView;
    private TextView okButton;

    /**
     * Static, so the state outlives any single dialog; each setter below sets its own flag and
     * gives the other two the opposite value.
     */
    private static boolean findActive;
    private static boolean callActive;
    private static boolean mapActive;
    private static boolean skipped;

    /**
     * Creates a new instance of {@link TutorialDialog} with the title passed in
     *
     * @param title The title of the dialog to be shown
     * @return The created {@link TutorialDialog}
     */
    public static TutorialDialog newInstance(String title) {
        TutorialDialog mTutorialDialog = new TutorialDialog();

        Bundle args = new Bundle();
        // Stored in the fragment arguments and read back in onViewCreated under the same key.
        args.putString("title", title);

        mTutorialDialog.setArguments(args);
        return mTutorialDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialogue_try_it, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Closes the dialog straight away if this is not the first run
        if (!LocalSettings.isFirstRun()) {
            // dismiss() does not return from this method, so the views are still bound and the
            // tutorial event is still logged below.
            dismiss();
        }

        titleView = (TextView) v.findViewById(R.id.txtTutorialTitle);
        textView = (TextView) v.findViewById(R.id.txtTutorialText);
        imageView = (ImageView) v.findViewById(R.id.imgTutorial);

        TextView skipButton = (TextView) v.findViewById(R.id.btnTrySkip);
        okButton = (TextView) v.findViewById(R.id.btnTryOK);

        // OK button - remove dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Skip tutorial - remove dialog and mark the tutorial as done
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                skipped = true;
                // With the first-run setting cleared, any later dialog dismisses itself at the
                // check above.
                LocalSettings.setFirstRun(false);
                Timber.v("home.TutorialDialog: Tutorial skipped!");
                // Log tutorial skipped to database
                XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "TUTORIAL - SKIPPED"));
            }
        });

        // Falls back to "Try It!" when no title is set; that value matches no case below, so the
        // layout's own text stays and OK only dismisses.
        String title = getArguments().getString("title", "Try It!");

        Timber.d("home.TutorialDialog: Title = " + title);

        switch (title) {
            case "Try Find It":
                // Log find it tutorial
                XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "TUTORIAL - FIND IT"));

                // Only logs the event; the layout's default content and the plain dismiss on OK
                // are kept.
                break;
            case "Try Call It":
                // Log call it tutorial
                XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "TUTORIAL - CALL IT"));

                showCallTutorial();
                break;
            case "Try Map It":
                // Log map it tutorial
                XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "TUTORIAL - MAP IT"));

                showMapTutorial();
                break;
        }
        okButton.requestFocus();
    }

    /**
     * Show call it tutorial, and pass the current Xupo to the updater service
     */
    private void showCallTutorial() {
        titleView.setText(getResources().getText(R.string.TutorialTitleCall));

        imageView.setImageResource(R.mipmap.try_call_it);

        textView.setText(getResources().getText(R.string.TutorialTextCall));

        // Hands the current Xupo to XupoUpdaterService.saveXupoLocation as soon as the call
        // tutorial is shown.
        XupoUpdaterService.saveXupoLocation(CurrentXupoHolder.getXupo());
    }

    /**
     * Show map it tutorial, call MapViewActivity()
     */
    private void showMapTutorial() {
        // Created on the thread running onViewCreated, so the delayed check below runs on that
        // thread's looper.
        final Handler handler = new Handler();
        final Runnable finishTutorial = new Runnable() {
            @Override
            public void run() {
                // Checked once, three seconds after the map opens; if the map flag is not set by
                // then, the tutorial stays incomplete and nothing posts the check again.
                if (isMapActive()) {
                    completeTutorial();
                    dismiss();
                }
            }
        };

        titleView.setText(getResources().getText(R.string.TutorialTitleMap));

        imageView.setImageResource(R.mipmap.try_map_it);

        textView.setText(getResources().getText(R.string.TutorialTextMap));

        // Set a new onClickListener for okButton to open MapViewActivity
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                try {
                    // Uses the first device LupoManager reports; with no devices the get throws, a
                    // toast is shown, and neither the map nor the delayed check starts.
                    CurrentXupoHolder.setXupo((LupoDevice) LupoManager.getInstance().getDevices().get(0));
                } catch (IndexOutOfBoundsException e) {
                    Timber.e("home.TutorialDialog: , Index out of bounds, no Xupos currently exist, error: " + e.getMessage());
                    Toast.makeText(XupoApplication.getAppContext(), "No Xupo detected, cannot open map.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(v.getContext(), MapViewActivity.class);

                startActivity(intent);

                // (long) 1e3 * 3 is 1000 * 3 = 3000 ms.
                handler.postDelayed(finishTutorial, (long) 1e3 * 3);
            }
        });
    }

    /**
     * Getters for tutorial state activity checks
     */
    public static boolean isFindActive() {
        return findActive;
    }

    public static boolean isCallActive() {
        return callActive;
    }

    public static boolean isMapActive() {
        return mapActive;
    }

    public static boolean isSkipped() {
        return skipped;
    }

    /**
     * Completes the tutorial, allowing code to run like normal
     */
    private static void completeTutorial() {
        // Switches Bluetooth on through the default adapter before clearing all three flags.
        BluetoothAdapter.getDefaultAdapter().enable(); // Enable Bluetooth
        // No longer in a tutorial
        findActive = false;
        callActive = false;
        mapActive = false;
        Timber.d("home.TutorialDialog: Tutorial completed!");
        LocalSettings.setFirstRun(false);
    }

    /**
     * Setters for tutorial state activity checks. The other two states are set to the opposite value
     */
    public static void setFindActive(boolean active) {
        // For example, setFindActive(true) leaves find true and call and map false, while
        // setFindActive(false) sets call and map to true.
        findActive = active;
        callActive = !active;
        mapActive = !active;
    }

    public static void setCallActive(boolean active) {
        callActive = active;
        mapActive = !active;
        findActive = !active;
    }

    public static void setMapActive(boolean active) {
        mapActive = active;
        findActive = !active;
        callActive = !active;
    }
}
