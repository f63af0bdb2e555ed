/*
 * Drives the intro StartActivity under Robolectric. Each test moves the ViewPager or clicks the
 * skip, get-started or buy view, then reads the next started intent from the activity's shadow.
 * Both sign-in exits must also finish the intro, while the buy link must leave it running.
 */
package com.calratra.xupo_android_app.intro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.sign_in.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intro's five pages, skip and get started lead to sign-in, the buy button opens the buy page. */
@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity, starting on
     * the first page.
     */
    final StartActivity intro = Robolectric.setupActivity(StartActivity.class);
    final ViewPager pager = intro.findViewById(R.id.vpIntro);

    void assertOpenedSignInAndClosed() {
        assertEquals(SignInActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test public void fivePagesRestyleAndGetStartedOpensSignIn() {
        int[] colours = {Color.WHITE, intro.getColor(R.color.xupoGreen), intro.getColor(R.color.xupoBlue),
                intro.getColor(R.color.xupoOrange), intro.getColor(R.color.xupoBlack)};
        int[] images = {R.drawable.img_intro1, R.drawable.img_intro2, R.drawable.img_intro3, R.drawable.img_intro4,
                R.mipmap.img_btn_get_started_w};
        View skip = intro.findViewById(R.id.txtSkipButton);
        ImageView progress = intro.findViewById(R.id.imgIntroProgress);
        assertEquals(5, pager.getAdapter().getCount());
        // The loop walks down from the last page so that every setCurrentItem call is a real page
        // change. Starting at 0, the page already shown, would not fire a change. Page i must show
        // colours[i] and images[i], and skip must be hidden only on page 4.
        for (int page = 4; page >= 0; page--) {
            pager.setCurrentItem(page, false);
            assertEquals(colours[page], ((ColorDrawable) pager.getBackground()).getColor());
            assertEquals(images[page], shadowOf(progress.getDrawable()).getCreatedFromResId());
            assertEquals(page == 4 ? View.GONE : View.VISIBLE, skip.getVisibility());
        }
        // The loop ends on page 0, so the test goes back to page 4, which carries the get-started
        // image, before clicking it.
        pager.setCurrentItem(4, false);
        progress.performClick();
        assertOpenedSignInAndClosed();
    }

    @Test public void skipOpensSignIn() {
        pager.setCurrentItem(2, false);
        intro.findViewById(R.id.txtSkipButton).performClick();
        assertOpenedSignInAndClosed();
    }

    @Test public void buyButtonOpensTheBuyPage() {
        intro.findViewById(R.id.txtBuyXupoButton).performClick();
        Intent buy = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse(intro.getString(R.string.BuyXupoPage)), buy.getData());
        // The buy link is an ACTION_VIEW on the BuyXupoPage string and must not close the intro.
        assertFalse(intro.isFinishing());
    }
}
