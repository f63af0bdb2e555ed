/*
 * Robolectric tests of where the launcher sends the user. Each test starts with the SDK host
 * prepared, the splash's static ready flag reset and nobody signed in. launch() builds the splash,
 * idles one second, checks that the SDK came up and the splash is finishing, and returns the
 * intent it started.
 */
package com.calratra.xupo_android_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.intro.StartActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.calroren.sdk.SdkHost;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The launcher starts the SDK and routes on once its service is up. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void host() {
        SdkHost.prepare(app);
        // sdkReady is static and survives between tests; without this reset the isSdkReady
        // assertion could pass even if this launch never started the SDK.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        FirebaseAuth.getInstance().signOut();
    }

    /** Launches the splash screen and returns the screen it opens. */
    Intent launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // One second of main-looper time lets the splash's posted work run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SplashActivity.isSdkReady());
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test public void firstRunReachesTheIntroWithTheSdkReady() {
        Intent next = launch();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity intro = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertNotNull(intro.findViewById(R.id.vpIntro));
    }

    @Test public void laterRunsGoToSignInAndASignedInUserGoesHome() {
        // With first run cleared but nobody signed in, the splash routes to sign-in. After the
        // same account is created and signed in, the next launch routes home.
        LocalSettings.setFirstRun(false);
        assertEquals(SignInActivity.class.getName(), launch().getComponent().getClassName());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }
}
