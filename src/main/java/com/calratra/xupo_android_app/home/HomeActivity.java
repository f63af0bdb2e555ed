/*
 * Runs the app's main screen: a swipeable pager with one page per device from LupoManager, a
 * navigation drawer, an options menu and one or two floating buttons for the camera and voice
 * features. Each lifecycle entry checks that the SDK is ready, sending the user to SplashActivity
 * if not, and onResume also checks for a signed-in user. It reloads the device list, asks for
 * Bluetooth, rebuilds the buttons and keeps the updater service flags in step. Voice results are
 * routed by keyword to find, map, add, camera or settings actions. A Handler loop shows a sequence
 * of tutorial dialogs.
 */
package com.calratra.xupo_android_app.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.add_device.AddDeviceActivity;
import com.calratra.xupo_android_app.backgroundService.BluetoothRefresher;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.camera.CameraLaunchActivity;
import com.calratra.xupo_android_app.check_it.CheckActivity;
import com.calratra.xupo_android_app.event.XupoAddedEvent;
import com.calratra.xupo_android_app.intro.StartActivity;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calratra.xupo_android_app.logger.BatteryPerfmon;
import com.calratra.xupo_android_app.sign_in.AccountSettingsActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.calratra.xupo_android_app.unlock_it.PerksActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.metrics.Trace;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;

import logging.core.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Instance fields hold the device list, pager, button state and tutorial flags shared by the
 * lifecycle callbacks, listeners and the Handler loop, which all run on the main thread.
 */
public class HomeActivity extends AppCompatActivity
{

    // Connection state reported by a connected Xupo.
    private static final int STATE_CONNECTED = 2;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    /**
     * Comes from LupoManager.getDevices() and feeds the pager adapter, so a page index is also a
     * list index and xupos.get(viewPager.getCurrentItem()) is the device on screen. It is replaced
     * in loadXupos and onXupoRefreshEvent, and stays null if onCreate went back to the splash
     * screen.
     */
    private ArrayList<LupoDevice> xupos;
    /**
     * Recounted from zero in setupFabs, so it ranges from 0 to 2; expandFabs only runs when both
     * features are unlocked.
     */
    private int unlockedButtonCount;
    /**
     * Milliseconds at ACTION_DOWN. It is compared on release to tell a long press from a tap, and
     * reset to 0 after a long press expands the buttons.
     */
    private long touchDownTime;

    /**
     * Resting position of the pressed button. It is captured on a press while the buttons are
     * collapsed and both values are still 0, then restored on every release.
     */
    private float originalX;
    private float originalY;
    /**
     * Makes onStart write the app-start record only once for each instance of this activity.
     */
    private boolean appStartLogged = false;

    /**
     * Set when the Bluetooth enable request is launched, so that repeated onResume calls do not
     * stack requests. Each navigation method clears it.
     */
    private boolean bluetoothPending = false;
    /**
     * Holds the last Bluetooth state this screen saw, so checkBluetooth writes B/T OFF and B/T ON
     * events only when the state changes, not on every resume.
     */
    private boolean bluetoothWasOff = false;


    /**
     * Page index stored in onUserLeaveHint and restored by loadXupos after the pager is rebuilt.
     */
    private int savedPage = 0;
    /**
     * True while tutorialRunnable is scheduled. showTutorial sets it, and only a skip clears it.
     */
    private boolean tutorialRunning = false;
    /**
     * Guards the dialog shown when TutorialDialog.isCallActive() is true (index 1, "Try Call It"),
     * so it appears once. It is reset when showing fails, so the next poll tries again.
     */
    private boolean findItTutorialShown = false;
    /**
     * Guards the dialog shown when TutorialDialog.isMapActive() is true (index 2, "Try Map It"),
     * with the same once-only and retry behaviour.
     */
    private boolean callItTutorialShown = false;
    /**
     * Set by openIntro. The next onResume then forces the first-run flag on and replays the
     * tutorial. handleFirstRun clears it only after the first dialog shows.
     */
    private boolean firstRunPending = false;
    /**
     * The dialog currently shown. showTutorial dismisses it before creating the next one, so at
     * most one tutorial dialog is up.
     */
    private TutorialDialog tutorial = null;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and the runnable may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls every 5 s while the tutorial runs and shows the next dialog once TutorialDialog
     * reports that the previous step is active. The first tick comes 1 s after showTutorial starts
     * the loop.
     */
    private final Runnable tutorialRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (tutorialRunning && !isFinishing())
            {
                // A skip clears tutorialRunning, but this tick still reposts below. The loop stops
                // at the next tick, when the outer check fails.
                if (TutorialDialog.isSkipped())
                {
                    tutorialRunning = false;
                } else
                {
                    if (TutorialDialog.isCallActive() && !findItTutorialShown)
                    {
                        findItTutorialShown = true;

                        // DialogFragment.show commits a fragment transaction, which throws
                        // IllegalStateException once the activity state is saved. The flag is
                        // rolled back so a later tick can show the dialog.
                        try
                        {
                            showTutorial(1);
                        } catch (IllegalStateException e)
                        {
                            AppLogger.error("home.HomeActivity: , Illegal State, Error: " + e.getMessage());
                            findItTutorialShown = false;
                        }
                    }
                    // This check is independent of the one above, so one tick can show both
                    // dialogs; the second then dismisses the first inside showTutorial.
                    if (TutorialDialog.isMapActive() && !callItTutorialShown)
                    {
                        callItTutorialShown = true;
                        try
                        {
                            showTutorial(2);
                        } catch (IllegalStateException e)
                        {
                            AppLogger.error("home.HomeActivity: , Illegal State, Error: " + e.getMessage());
                            callItTutorialShown = false;
                        }
                    }
                }
                // The runnable reposts itself. The chain ends only when a tick finds
                // tutorialRunning false or the activity finishing.
                handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * The order of setup matters: views are bound before use, the bounce animation exists before
     * setupFabs installs touch handlers that play it, and loadXupos fills xupos before
     * setupPageListener and handleFirstRun read it. The AppStartTrace calls record launch timing
     * for Firebase Performance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime(HomeActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (!SplashActivity.isSdkReady())
        {
            AppLogger.warn("home.HomeActivity: Lupo service not started. Returning to Splash.");
            // returnToSplash finishes this activity, so none of the views or fields below are set
            // up on this path.
            returnToSplash();
        } else
        {
            logLaunch("Home");
            // Either starts the updater service now or first asks for location permission. The
            // service is then started from onRequestPermissionsResult.
            startUpdaterService();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
            {
                // Clears the action bar title so the toolbar shows only the drawer toggle and
                // menu.
                getSupportActionBar().setTitle((CharSequence) null);
            }
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            View hView = navigationView.getHeaderView(0);

            // Tapping the drawer header opens the same buy page as the nav_buy_now item.
            hView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openBuyPage();
                }
            });

            viewPager = (ViewPager) findViewById(R.id.vpHome);
            // Keeps up to six pages on each side of the current one attached instead of destroying
            // their fragments while swiping.
            viewPager.setOffscreenPageLimit(6);

            setupBounceAnimation();
            setupNavigationDrawer();
            showUserEmail(hView);

            loadXupos();
            setupPageListener();
            setupFabs();
            handleFirstRun();
        }
    }

    /**
     * Back first closes an open drawer, then collapses expanded buttons, and only otherwise leaves
     * the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        } else if (fabsExpanded)
        {
            toggleFabs();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * Home, perks, account settings and add-device close the drawer. Intro, help, buy and FAQ
     * leave it open while the new screen starts.
     */
    private void setupNavigationDrawer()
    {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener()
                {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem)
                    {
                        switch (menuItem.getItemId())
                        {
                            case R.id.nav_home:
                                {
                                    drawerLayout.closeDrawers();
                                    break;
                                }
                            case R.id.nav_perks:
                                {
                                    openPerks();
                                    drawerLayout.closeDrawers();
                                    break;
                                }
                            case R.id.nav_acc_settings:
                                {
                                    openAccountSettings();
                                    drawerLayout.closeDrawers();
                                    break;
                                }
                            case R.id.nav_intro:
                                {
                                    openIntro();
                                    break;
                                }
                            case R.id.nav_help:
                                {
                                    openCheckIt();
                                    break;
                                }
                            case R.id.nav_buy_now:
                                {
                                    openBuyPage();
                                    break;
                                }
                            case R.id.nav_faq:
                                {
                                    openFaq();
                                    break;
                                }
                            case R.id.nav_add_xupo:
                                {
                                    openAddDevice();
                                    drawerLayout.closeDrawers();
                                    break;
                                }
                            default:
                                break;
                        }
                        if (menuItem.isChecked())
                        {
                            menuItem.setChecked(false);
                        } else
                        {
                            menuItem.setChecked(true);
                        }
                        menuItem.setChecked(true);
                        return true;
                    }
                });

        // Links the toolbar's navigation icon to the drawer. syncState makes the icon match the
        // drawer's current state, and the overrides only call super.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer)
        {

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View v)
            {
                super.onDrawerOpened(v);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Shows the part before '@', with the first letter upper case and the rest lower case; a local
     * part "ABC" shows as "Abc". Without '@', indexOf returns -1, substring throws, and the full
     * text is kept. An empty value falls back to a second source. Without a signed-in user nothing
     * is shown; setupFabs and onResume send the user to sign-in.
     */
    private void showUserEmail(View hView)
    {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        TextView usr = (TextView) hView.findViewById(R.id.user);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        if (TextUtils.isEmpty(email))
        {
            email = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        } else
        {
            try
            {
                email = email.substring(0, email.indexOf('@'));
            } catch (IndexOutOfBoundsException e)
            {
                AppLogger.error("home.HomeActivity: Failed to format user e-mail (for menu), error:" + e.getMessage());
            }
        }
        String capitalizedEmail = (!TextUtils.isEmpty(email)) ? email.substring(0, 1).toUpperCase() + email.substring(1).toLowerCase() : email;
        usr.setText(capitalizedEmail);
    }

    /**
     * Request code 1 matches case 1 in onRequestPermissionsResult, which calls this method again
     * on a grant, so the service is only started once fine location is granted.
     */
    private void startUpdaterService()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);

        } else
        {
            startService(new Intent(getBaseContext(), XupoUpdaterService.class));
        }
    }

    /**
     * Loaded in setupBounceAnimation, which onCreate runs before setupFabs, so startFabPress
     * always has an animation to play.
     */
    private Animation bounceAnimation;
    FloatingActionButton cameraFab;
    FloatingActionButton voiceFab;
    private boolean fabsExpanded = false;
    /**
     * Picks which single button shows while collapsed. Only a tap on a button while expanded
     * changes these, and exactly one is true; the camera is the default.
     */
    private boolean cameraSelected = true;
    private boolean voiceSelected = false;

    /**
     * Runs from onCreate and from every onResume, so it recounts the unlocked features and
     * reinstalls both touch listeners each time. A feature that is locked keeps its button hidden
     * and gets no listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupFabs()
    {
        if (!SplashActivity.isSdkReady())
        {
            AppLogger.warn("home.HomeActivity: Lupo service not started. Returning to Splash.");
            returnToSplash();
        }
        HomeStartup.init();
        // Reset before recounting, so repeated calls never push the count above 2.
        unlockedButtonCount = 0;
        try
        {
            // With no signed-in user getCurrentUser() is null and the call throws
            // NullPointerException, which is caught to open the sign-in screen.
            FirebaseAuth.getInstance().getCurrentUser().getUid();
        } catch (NullPointerException e)
        {
            AppLogger.error("home.HomeActivity: User ID was null, Error: " + e.getMessage());
            openSignIn();
        }
        cameraFab = (FloatingActionButton) findViewById(R.id.fabCamera);
        voiceFab = (FloatingActionButton) findViewById(R.id.fabVoice);
        // Both buttons are hidden first; then only the selected, unlocked button is shown.
        voiceFab.setVisibility(View.GONE);
        cameraFab.setVisibility(View.GONE);
        if (LocalSettings.isSnapItUnlocked())
        {
            unlockedButtonCount++;
            if (cameraSelected)
            {
                cameraFab.setVisibility(View.VISIBLE);
            }
            // A short tap while collapsed opens the camera. A tap while expanded selects the
            // camera and collapses the buttons. A press longer than 500 ms while collapsed expands
            // them instead. Other actions such as move or cancel return false, so they are not
            // consumed.
            cameraFab.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    boolean handled = false;
                    switch (event.getActionMasked())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            handled = true;
                            startFabPress(view);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            handled = true;
                            // releaseFabPress returns false after a long press, so neither
                            // selecting nor opening happens on that release.
                            if (releaseFabPress(view))
                            {
                                if (fabsExpanded)
                                {
                                    cameraSelected = true;
                                    voiceSelected = false;
                                    toggleFabs();
                                } else
                                {

                                    if (cameraSelected)
                                    {
                                        openCamera();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    return handled;
                }
            });
        }
        if (LocalSettings.isSayItUnlocked())
        {
            unlockedButtonCount++;
            if (voiceSelected)
            {
                voiceFab.setVisibility(View.VISIBLE);
            }
            // Mirrors the camera listener, but a tap while collapsed starts speech recognition,
            // and a tap while expanded makes voice the selected button.
            voiceFab.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    boolean handled = false;
                    switch (event.getActionMasked())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            handled = true;
                            startFabPress(view);
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            handled = true;
                            if (releaseFabPress(view))
                            {
                                if (fabsExpanded)
                                {
                                    cameraSelected = false;
                                    voiceSelected = true;
                                    toggleFabs();
                                } else
                                {

                                    if (voiceSelected)
                                    {
                                        startSpeechRecognition();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Records the press time and plays the bounce. The resting position is taken only while
     * collapsed, so an expanded, shifted button never becomes the point to restore.
     */
    private void startFabPress(View view)
    {
        touchDownTime = System.currentTimeMillis();
        view.startAnimation(bounceAnimation);
        if (!fabsExpanded && originalX == 0.0f && originalY == 0.0f)
        {
            originalX = view.getX();
            originalY = view.getY();
        }
    }

    // A long press expands the buttons instead of triggering the pressed one.
    private boolean releaseFabPress(View view)
    {
        // Puts the button back at its recorded resting spot before the press is judged.
        view.setX(originalX);
        view.setY(originalY);
        // Example: pressed at 1000 ms and released at 1600 ms while collapsed gives 1600 > 1500,
        // so the buttons expand and false is returned. Released at 1400 ms, the result is true and
        // the tap acts. While expanded every release returns true and counts as a selection.
        if (System.currentTimeMillis() > (touchDownTime + 500) && !fabsExpanded)
        {
            toggleFabs();
            touchDownTime = 0L;
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * With only one feature unlocked, a long press changes nothing on screen, but releaseFabPress
     * still returns false, so that press triggers nothing.
     */
    private void toggleFabs()
    {
        if (fabsExpanded)
        {
            collapseFabs();
        } else
        {
            if (unlockedButtonCount > 1)
            {
                expandFabs();
            }
        }
    }

    /**
     * Shows every unlocked button and slides them upward by translationY, in pixels: the camera by
     * 155 and the voice button by 355. This stacks them above their resting spots.
     */
    private void expandFabs()
    {
        fabsExpanded = true;
        if (LocalSettings.isSnapItUnlocked())
        {
            cameraFab.setVisibility(View.VISIBLE);
        }
        if (LocalSettings.isSayItUnlocked())
        {
            voiceFab.setVisibility(View.VISIBLE);
        }
        cameraFab.animate().translationY(-155.0f);
        voiceFab.animate().translationY(-355.0f);
    }

    /**
     * Slides both buttons back to zero offset, then shows only the selected one. onResume calls
     * this to undo an expansion left from before.
     */
    private void collapseFabs()
    {
        cameraFab.animate().translationY(0.0f);
        voiceFab.animate().translationY(0.0f);
        if (cameraSelected)
        {
            cameraFab.setVisibility(View.VISIBLE);
            voiceFab.setVisibility(View.GONE);
        } else if (voiceSelected)
        {
            voiceFab.setVisibility(View.VISIBLE);
            cameraFab.setVisibility(View.GONE);
        }
        fabsExpanded = false;
    }

    /**
     * Request code 100 is what onActivityResult handles. Without a recognizer app,
     * startActivityForResult throws ActivityNotFoundException, which is only logged, so nothing
     * appears to the user.
     */
    private void startSpeechRecognition()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say It!");
        try
        {
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e)
        {
            AppLogger.error("home.HomeActivity:  Speech not supported, error: "+e.getMessage());
        }

    }

    /**
     * Only code 100, speech, is handled here. The Bluetooth enable request also uses this
     * callback, with code 1, and is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 100:
            {
                if (resultCode == RESULT_OK && data != null)
                {
                    ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first entry of the results list is used. It is lowercased so
                    // keywords and names, which findXupoInText also lowercases, match without
                    // regard to case.
                    String resultString = res.get(0);
                    resultString = resultString.toLowerCase();

                    // The keyword groups are separate if statements, not else-if, so one phrase
                    // can trigger several actions. For example, "add a new camera for Keys" opens
                    // both add-device and the camera.
                    if (resultString.contains("find") || resultString.contains("where"))
                    {
                        LupoDevice xupo = findXupoInText(resultString);
                        if (xupo != null)
                        {
                            // When connected, the device's own page fragment runs its find action.
                            // Its adapter position is its index in the LupoManager list the
                            // adapter was built from. Otherwise the device is made current and
                            // MapViewActivity is opened.
                            if (xupo.getConnectionState() == STATE_CONNECTED)
                            {
                                AppLogger.info("home.HomeActivity:  Find Xupo voice command recieved, selected Xupo identified: " + xupo.getDeviceId());
                                HomeFragment fragment = (HomeFragment) pagerAdapter.getItem(LupoManager.getInstance().getDevices().indexOf(xupo));
                                XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "Find It triggered by Say It"));
                                fragment.completeFind();
                            } else
                            {
                                CurrentXupoHolder.setXupo(xupo);
                                XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "Map It triggered by Say It"));
                                startActivity(new Intent(HomeActivity.this, MapViewActivity.class));
                            }
                        } else
                        {
                            showToast("Could not find Xupo, please say the name of your Xupo with the command.");
                        }
                    }
                    if (resultString.contains("add") || resultString.contains("new"))
                    {
                        AppLogger.info("home.HomeActivity:  Add new Xupo voice command recieved.");
                        openAddDevice();
                    }
                    if (resultString.contains("snap it") || resultString.contains("camera"))
                    {
                        LupoDevice xupo = findXupoInText(resultString);
                        if (xupo != null)
                        {
                            AppLogger.info("home.HomeActivity:  Snap it voice command recieved, selected Xupo identified: " + LocalSettings.getXupoDetails(xupo.getDeviceId()));
                            CurrentXupoHolder.setXupo(xupo);
                            startActivity(new Intent(this, CameraLaunchActivity.class));
                        } else
                        {
                            showToast("Could not find Xupo, please say the name of your Xupo with the command.");
                        }
                    }
                    if (resultString.contains("settings") || resultString.contains("options"))
                    {
                        LupoDevice xupo = findXupoInText(resultString);
                        if (xupo != null)
                        {
                            AppLogger.info("home.HomeActivity:  Open Xupo settings voice command recieved, selected Xupo identified: " + LocalSettings.getXupoDetails(xupo.getDeviceId()));
                            CurrentXupoHolder.setXupo(xupo);
                            startActivity(new Intent(this, SettingsActivity.class));
                        } else
                        {
                            showToast("Could not find Xupo, please say the name of your Xupo with the command.");
                        }

                    }
                    // The recognised text is logged and shown as a toast every time, after any
                    // action above has been started.
                    AppLogger.info("home.HomeActivity:  Speech detected: " + res.get(0));
                    showToast(res.get(0));
                }
                break;
            }
        }
    }


    /**
     * Returns the first device in list order whose saved name, lowercased, appears anywhere in the
     * text, or null. With names "Key" and "Keys", the text "where are my keys" matches whichever
     * comes first, because "key" is inside "keys".
     */
    private LupoDevice findXupoInText(String text)
    {
        LupoDevice device = null;
        for (LupoDevice xupo : xupos)
        {
            if (text.contains(LocalSettings.loadName(xupo.getDeviceId()).toLowerCase()))
            {
                device = xupo;
                AppLogger.info("home.HomeActivity:  findXupoInText - Xupo found in text:" + text);
                break;
            }
        }
        if (device == null) {AppLogger.warn("home.HomeActivity:  findXupoInText - Xupo not found in text:" + text);}

        return device;
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the first connected device current, then starts the tutorial only if the current
     * device is connected. If none is connected, the holder keeps whatever it already held, and
     * that device's state decides.
     */
    private void handleFirstRun()
    {
        if (xupos.size() > 0)
        {
            for (LupoDevice xupo : xupos)
            {
                if (xupo.getConnectionState() == STATE_CONNECTED)
                {
                    CurrentXupoHolder.setXupo(xupo);
                    break;
                }
            }

            if (CurrentXupoHolder.getXupo() != null && CurrentXupoHolder.getXupo().getConnectionState() == STATE_CONNECTED)
            {
                if (LocalSettings.isFirstRun() && !tutorialRunning)
                {
                    try
                    {
                        // Shows "Try Find It" and starts the polling loop, then marks the find
                        // step active for TutorialDialog. firstRunPending is cleared only if
                        // showing did not throw.
                        showTutorial(0);
                        TutorialDialog.setFindActive(true);
                        firstRunPending = false;
                    } catch (IllegalStateException e)
                    {
                        AppLogger.error("home.HomeActivity:  IllegalStateException, Error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Starts the polling loop on the first call only; later calls just swap the dialog. Index 0, 1
     * or 2 picks the dialog. Any other value only dismisses the current one and leaves tutorial
     * pointing at it.
     */
    private void showTutorial(int tut)
    {
        if (!tutorialRunning)
        {
            handler.postDelayed(tutorialRunnable, 1000);
            tutorialRunning = true;
        }


        FragmentManager ft = getSupportFragmentManager();
        if (tutorial != null)
        {
            tutorial.dismiss();
        }
        switch (tut)
        {
            case 0:
            {
                tutorial = TutorialDialog.newInstance("Try Find It");
                tutorial.show(ft, "tutorial_find_it");
                break;
            }
            case 1:
            {
                tutorial = TutorialDialog.newInstance("Try Call It");
                tutorial.show(ft, "tutorial_Call_it");
                break;
            }
            case 2:
            {
                tutorial = TutorialDialog.newInstance("Try Map It");
                tutorial.show(ft, "tutorial_Map_it");
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Request code 1 comes from startUpdaterService. Only one grant result that is
                // granted starts the service. A denial, or an empty array from a cancelled
                // request, shows the toast and the service stays stopped.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startUpdaterService();
                } else
                {
                    showToast("Xupo requires location permissions to find your device.");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs from onCreate and every onResume. Each time it builds a fresh adapter from the current
     * LupoManager list and returns to savedPage.
     */
    private void loadXupos()
    {
        if (SplashActivity.isSdkReady())
        {
            xupos = LupoManager.getInstance().getDevices();
            AppLogger.debug("home.HomeActivity: Xupo List loaded. Size: " + xupos.size());
            if (xupos.size() > 1)
            {
                warnDuplicateNames();
            }
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), xupos);
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(savedPage);
        } else
        {
            AppLogger.warn("home.HomeActivity: Lupo service not started. Returning to Splash.");
            returnToSplash();
        }
    }

    /**
     * Counts each distinct device ID in the list and reports IDs that occur more than once. For
     * IDs [A, B, A], A has frequency 2 and is recorded once, and B is not recorded.
     */
    private void warnDuplicateNames()
    {
        ArrayList<String> fullIDs = new ArrayList<>();

        for (LupoDevice xupo : xupos)
        {
            fullIDs.add(xupo.getDeviceId());
        }
        Set<String> uniqueIDs = new HashSet<String>(fullIDs);
        for (String s : uniqueIDs)
        {
            int frequency = Collections.frequency(fullIDs, s);
            if (frequency > 1)
            {
                BatteryPerfmon.recordDuplicateUuid(s);
            }
        }
    }

    private void setupPageListener()
    {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // With no devices the pager is pulled back to page 0 on any scroll, so it cannot
                // be swiped away.
                if (xupos.isEmpty())
                {
                    viewPager.setCurrentItem(0, true);
                }
            }
        });
    }

    private void setupBounceAnimation()
    {
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // Use custom animation interpolator to achieve the bounce effect
        BounceEffectInterpolator interpolator = new BounceEffectInterpolator(0.2, 10);
        bounceAnimation.setInterpolator(interpolator);
    }

    /**
     * If the adapter is off and no request is pending, asks the user to enable Bluetooth with
     * request code 1. It writes B/T OFF for each device only on the first off reading. The else
     * branch runs when the adapter is on or a request is pending, and writes B/T ON for each
     * device if an OFF was recorded.
     */
    private void checkBluetooth()
    {
        AppLogger.debug("home.HomeActivity:  Bluetooth enabled: " + BluetoothAdapter.getDefaultAdapter().isEnabled());
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !bluetoothPending)
        {
            bluetoothPending = true;
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 1);
            if (!bluetoothWasOff)
            {
                bluetoothWasOff = true;
                for (LupoDevice xupo : LupoManager.getInstance().getDevices())
                {
                    XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "B/T OFF"));
                }
            }
        } else
        {
            if (bluetoothWasOff)
            {
                bluetoothWasOff = false;
                for (LupoDevice xupo : LupoManager.getInstance().getDevices())
                {
                    XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "B/T ON"));
                }
            }
        }
    }

    public void openMapView()
    {
        bluetoothPending = false;
        // Makes the device on the visible page current before the map screen reads it from
        // CurrentXupoHolder.
        CurrentXupoHolder.setXupo(xupos.get(viewPager.getCurrentItem()));
        startActivity(new Intent(HomeActivity.this, MapViewActivity.class));
    }

    /**
     * Clears the current device and finishes this activity, so Back from sign-in does not return
     * to an unauthenticated home screen.
     */
    private void openSignIn()
    {
        bluetoothPending = false;
        CurrentXupoHolder.setXupo(null);
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    /**
     * Clears the Twitter web cookies and session, cycles the updater service's enabled setting,
     * then signs out of Firebase and Facebook before going to sign-in. The trace covers all of
     * these steps.
     */
    private void signOut()
    {
        Trace signOutTrace = FirebasePerformance.startTrace("user_signed_out");
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null)
        {
            clearWebCookies();
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }

        // loadServiceEnabled runs while the setting reads disabled. The setting is then left enabled.
        if (XupoUpdaterService.isRunning())
        {
            LocalSettings.setServiceEnabled(false);
            XupoUpdaterService.loadServiceEnabled();
            LocalSettings.setServiceEnabled(true);
        }

        FirebaseAuth.getInstance().signOut();

        LoginManager.getInstance().logOut();

        openSignIn();
        signOutTrace.stop();
    }

    /**
     * Only on API 22 and above. On older versions the cookies are left in place. flush writes the
     * cleared cookie store to storage.
     */
    private void clearWebCookies()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Guards screens that need an account. It returns false and shows a toast when Firebase has no
     * current user.
     */
    private boolean checkLoggedIn()
    {
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
        {
            showToast("Please log in.");
            return false;
        }
        return true;
    }

    private void openAccountSettings()
    {
        if (checkLoggedIn())
        {
            startActivity(new Intent(this, AccountSettingsActivity.class));
        }
    }

    /**
     * Clears the current device, so the add-device screen starts with nothing selected.
     */
    public void openAddDevice()
    {
        bluetoothPending = false;
        CurrentXupoHolder.setXupo(null);
        startActivity(new Intent(HomeActivity.this, AddDeviceActivity.class));
    }

    private void openPerks()
    {
        if (checkLoggedIn())
        {
            startActivity(new Intent(this, PerksActivity.class));
        }
    }

    /**
     * startActivity returns without waiting for the new screen, so the trace measures only the
     * launch call.
     */
    private void openCheckIt()
    {
        Trace checkItTrace = FirebasePerformance.startTrace("check_it_entered");
        startActivity(new Intent(HomeActivity.this, CheckActivity.class));
        checkItTrace.stop();
    }

    /**
     * Flags the tutorial to replay when this screen resumes after the intro.
     */
    private void openIntro()
    {
        firstRunPending = true;
        startActivity(new Intent(HomeActivity.this, StartActivity.class));
    }

    private void openFaq()
    {
        Uri faqURL = Uri.parse(getResources().getText(R.string.FaqXupoPage).toString());
        startActivity(new Intent(Intent.ACTION_VIEW, faqURL));
    }

    private void openBuyPage()
    {
        Uri buyURL = Uri.parse(getResources().getText(R.string.BuyXupoPage).toString());
        startActivity(new Intent(Intent.ACTION_VIEW, buyURL));
    }

    /**
     * With an empty list the IndexOutOfBoundsException is caught and nothing happens. A
     * disconnected device gets a toast. The Snap-It event is saved after the camera screen is
     * launched.
     */
    private void openCamera()
    {
        LupoDevice xupo = null;
        try
        {
            xupo = xupos.get(viewPager.getCurrentItem());
        } catch (IndexOutOfBoundsException e)
        {
            AppLogger.error("home.HomeActivity: Xupos missing, Error: " + e.getMessage());
        }
        if (xupo != null)
        {
            if (xupo.getConnectionState() == STATE_CONNECTED)
            {
                bluetoothPending = false;
                CurrentXupoHolder.setXupo(xupo);
                startActivity(new Intent(HomeActivity.this, CameraLaunchActivity.class));
                XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "Selected for Snap-It"));
            } else
            {
                showToast("Please check your Xupo is connected.");
            }
        }
    }

    /**
     * Settings opens even with no devices. The current device is then left as whatever the holder
     * held before.
     */
    private void openSettings()
    {
        bluetoothPending = false;
        try
        {
            CurrentXupoHolder.setXupo(xupos.get(viewPager.getCurrentItem()));
        } catch (IndexOutOfBoundsException e)
        {
            AppLogger.warn("home.HomeActivity: No Xupo found, entering settings.");
        }
        startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
    }

    /**
     * Clears the current device and finishes, so the splash screen starts fresh and this screen is
     * not left on the back stack.
     */
    void returnToSplash()
    {
        bluetoothPending = false;
        CurrentXupoHolder.setXupo(null);
        startActivity(new Intent(HomeActivity.this, SplashActivity.class));
        finish();
    }

    /**
     * Static so other screens can log their own launch. It writes a "Launching <screen>" event for
     * each device, and only when the SDK is ready.
     */
    public static void logLaunch(String screen)
    {
        if (SplashActivity.isSdkReady())
        {
            for (LupoDevice xupo : LupoManager.getInstance().getDevices())
            {
                XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "Launching " + screen));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * A locked Snap It or Say It item opens the perks screen instead. The result is always the
     * value of super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.Settings:
            {
                openSettings();
                break;
            }
            case R.id.SnapIt:
            {
                if (LocalSettings.isSnapItUnlocked())
                {
                    openCamera();
                } else
                {
                    openPerks();
                }
                break;
            }
            case R.id.SayIt:
            {
                if (LocalSettings.isSayItUnlocked())
                {
                    startSpeechRecognition();
                } else
                {
                    openPerks();
                }

                break;
            }
            case R.id.action_logout:
            {
                signOut();
                break;
            }
            case R.id.Repair:
            {
                AppLogger.warn("home.HomeActivity:  Full reset triggered manually, attempting to repair BLE connectivity.");
                BluetoothRefresher.refreshBluetooth();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume-down is always consumed here, stopping any alarm that is playing, so it does not
        // change the volume while this screen has focus.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (AlarmPlayer.isPlaying())
            {
                AlarmPlayer.stop();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Writes the app-start record once for each device, then registers for EventBus events.
     * Because the subscriber is sticky, a pending XupoAddedEvent is delivered on registration.
     * onStop unregisters, so events reach this activity only while it is started.
     */
    @Override
    @Subscribe
    public void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime(HomeActivity.class.getName());
        super.onStart();
        if (!appStartLogged)
        {
            PackageInfo pInfo = null;
            try
            {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            // Stays "Null" in the record if the package lookup failed.
            String versionName = "Null";
            if (pInfo != null)
            {
                versionName = XupoApplication.getVersionName(pInfo);
            }

            String deviceInfo = "APP START: "
                    + "Xupo v" + versionName
                    + " Android v" + Build.VERSION.SDK_INT
                    + " Device : " + Build.MANUFACTURER + '-' + Build.MODEL;

            for (LupoDevice xupo : xupos)
            {
                XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), deviceInfo));
            }
            appStartLogged = true;
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The order matters: the SDK check, then collapsing the buttons, then the sign-in check, which
     * returns early. The tutorial replay runs against the list from the previous load, before
     * loadXupos refreshes it. checkBluetooth and setupFabs follow.
     */
    @Override
    protected void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime(HomeActivity.class.getName());
        super.onResume();
        if (!SplashActivity.isSdkReady())
        {
            AppLogger.warn("home.HomeActivity: Lupo service not started. Returning to Splash.");
            returnToSplash();
        } else
        {
            if (fabsExpanded)
            {
                collapseFabs();
            }
            if (FirebaseAuth.getInstance().getCurrentUser() == null)
            {
                openSignIn();
                return;
            }
            if (firstRunPending)
            {
                LocalSettings.setFirstRun(true);
                handleFirstRun();
            }
            loadXupos();
            checkBluetooth();
            setupFabs();

            // Rereads the service's enabled setting and marks it to keep running while this screen
            // is in use. onDestroy clears that mark.
            XupoUpdaterService.loadServiceEnabled();
            XupoUpdaterService.setKeepRunning(true);
            // Coming back to this screen stops any alarm sound still playing.
            if (AlarmPlayer.getCurrent() != null)
            {
                AlarmPlayer.stop();
            }
        }
    }

    /**
     * Runs when the user leaves through the Home button or app switcher. The stored page is
     * restored by the next loadXupos.
     */
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        try
        {
            savedPage = viewPager.getCurrentItem();
        } catch (NullPointerException e)
        {
            AppLogger.error("home.HomeActivity:  Failed to store current fragment position onUserLeave, Error: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppLogger.info("home.HomeActivity:  onDestroy called");
        // With the service setting on, only the keep-running mark is cleared. Otherwise the
        // service is also deactivated, each device gets a disconnected event, and the service is
        // stopped. A null list or service instance is caught and logged.
        if (LocalSettings.isServiceEnabled())
        {
            XupoUpdaterService.setKeepRunning(false);
        } else
        {
            XupoUpdaterService.setActive(false);
            XupoUpdaterService.setKeepRunning(false);
            try
            {
                for (LupoDevice xupo : xupos)
                {
                    XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "DISCONNECTED(App Closed)"));
                }
            } catch (NullPointerException e)
            {
                AppLogger.error("home.HomeActivity: Failed to send App closed events, Error: " + e.getMessage());
            }
            try
            {
                XupoUpdaterService.getInstance().stopSelf();
            } catch (NullPointerException e)
            {
                AppLogger.error("home.HomeActivity:  Failed to stop service, service was null. Error: " + e.getMessage());
            }
        }
    }

    /**
     * Reloads the Xupo list and the pager when a refresh event arrives.
     *
     * @param event the sticky refresh event
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onXupoRefreshEvent(XupoAddedEvent event)
    {
        // Skipped while finishing. The sticky event then stays posted until a later registration
        // handles it.
        if (isFinishing()) return;

        xupos = LupoManager.getInstance().getDevices();
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),xupos);
        viewPager.setAdapter(pagerAdapter);

        // Removing the sticky event stops EventBus from delivering it again at the next onStart
        // registration, after the pager is already rebuilt.
        EventBus.getDefault().removeStickyEvent(event);
        XupoUpdaterService.refreshDevices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
