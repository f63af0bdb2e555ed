/*
 * Lists three features that can be bought with points, with costs of 50, 100 and 100. Each is an
 * anonymous Unlockable whose onUnlock saves its feature flag in LocalSettings and returns to
 * HomeActivity. Its starting state is read from the same settings. Tapping a row opens that item's
 * dialog, and the dialog drives the purchase. The point total is shown in onCreate and shown again
 * in onResume, so points earned elsewhere appear after returning.
 */
package com.calratra.xupo_android_app.unlock_it;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;

/**
 * Displays unlocks.
 */

public class UnlockActivity extends AppCompatActivity {

    /**
     * The adapter keeps this same list object, so the order items are added here is the row order.
     * Click positions index straight into it.
     */
    private final ArrayList<Unlockable> unlockables = new ArrayList<>();
    private TextView pointsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.unlock_it.UnlockActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_features);

        // Initializes toolbar.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.menu_toolbar);
        setSupportActionBar(myToolbar);
        // Runs only when getSupportActionBar() returns non-null.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle((CharSequence) null);

        // Set Back button.
        ImageView btnReturnFromUnlocks = (ImageView) findViewById(R.id.btnReturnFromUnlocks);
        btnReturnFromUnlocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToPerks();
            }
        });

        // Logs action.
        HomeActivity.logLaunch("Perks > Unlock It");

        // Adds all unlockables to the list.
        addUnlockables();

        // addUnlockables must run before this, since the adapter reads the list's size and items
        // to build rows.
        UnlockableAdapter adapter = new UnlockableAdapter(this, unlockables);
        ListView listView = (ListView) findViewById(R.id.listUnlockables);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                // position comes from the ListView, and it maps straight onto unlockables because
                // the adapter is backed by this same list.
                unlockables.get(position).showDialog(UnlockActivity.this);
            }
        });

        // Displays points user is currently holding
        pointsView = (TextView) findViewById(R.id.txtPoints);
        pointsView.setText(String.valueOf(LocalSettings.getPointCount()));

    }


    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.unlock_it.UnlockActivity");

        super.onResume();
        // pointsView was assigned in onCreate, which runs before every onResume, so it is set
        // here.
        pointsView.setText(String.valueOf(LocalSettings.getPointCount()));
    }


    /**
     * Builds the list of unlockable features.
     */
    private void addUnlockables() {

        Unlockable temp;

        // UNLOCKABLE                                 //
        temp = new Unlockable("Snap It", 50, getText(R.string.unlockDescSnapIt).toString(),
                ContextCompat.getDrawable(this, R.drawable.icon_cam_b)) {
            @Override
            void onUnlock() {
                // The dialog calls onUnlock right after unlock, and isUnlocked is true only when
                // points were deducted. A purchase that failed for lack of points saves nothing
                // and stays on this screen.
                if (isUnlocked()) {
                    LocalSettings.setSnapItUnlocked(true);
                    returnHome();
                }
            }
        };
        // Restores the saved state, so a feature bought earlier is shown as Unlocked and its
        // dialog offers no purchase.
        temp.setUnlocked(LocalSettings.isSnapItUnlocked());
        // Adding at index size() appends, keeping the rows in the order written here.
        unlockables.add(unlockables.size(), temp);

        // UNLOCKABLE                                 //
        temp = new Unlockable("Track It", 100, getText(R.string.unlockDescTrackIt).toString(),
                ContextCompat.getDrawable(this, R.drawable.icon_track_it)) {
            @Override
            void onUnlock() {
                if (isUnlocked()) {
                    LocalSettings.setTrackItUnlocked(true);
                    returnHome();
                }
            }
        };
        temp.setUnlocked(LocalSettings.isTrackItUnlocked());
        unlockables.add(unlockables.size(), temp);

        // UNLOCKABLE                                 //
        temp = new Unlockable("Say It", 100, getText(R.string.unlockDescSayIt).toString(),
                ContextCompat.getDrawable(this, R.drawable.icon_say_it)) {
            @Override
            void onUnlock() {
                if (isUnlocked()) {
                    LocalSettings.setSayItUnlocked(true);
                    returnHome();
                }
            }
        };
        temp.setUnlocked(LocalSettings.isSayItUnlocked());
        unlockables.add(unlockables.size(), temp);

    }


    /**
     * Returns to the previous menu.
     */
    private void returnToPerks() {

        // A fresh PerksActivity is started rather than going back, because Perks finished itself
        // when it opened this screen.
        startActivity(new Intent(this, PerksActivity.class));
        finish();

    }


    /**
     * Ask home activity to relaunch.
     */
    private void returnHome() {

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

    }


    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.unlock_it.UnlockActivity");
        super.onStart();

    }

}
