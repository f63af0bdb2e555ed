/*
 * Runs the swipeable introduction: a ViewPager fed by IntroPagerAdapter shows five pages. A
 * page-change listener restyles the activity's own views around them: the skip text, the pager
 * background and a progress image. The three fields are kept so that listener can reach those
 * views after onCreate returns. The skip text, and on the last page the progress image, both call
 * launchSignIn, which opens sign-in and closes this activity. The lifecycle methods also report
 * launch timing to Firebase Performance.
 */
package com.calratra.xupo_android_app.intro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;

public class StartActivity extends FragmentActivity {

  /* A reference to the skip button, so it can be made invisible by the swipe event */
  private TextView skipButton;

  /* Holds the current displayed image, so it can be hidden/shown, resized etc on swipe event */
  private ImageView progressImage;

  /* Reference to the view pager, so it can be altered in the event listener */
  private ViewPager introPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //Must set trace for startup
    com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.intro.StartActivity");
    // The launcher onCreate time is recorded before super.onCreate, so the measured startup
    // includes the framework's own creation work. The string repeats this class's full name.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);

    //Setup the layout.
    IntroPagerAdapter mIntroAdapter = new IntroPagerAdapter(getSupportFragmentManager());
    introPager = (ViewPager) findViewById(R.id.vpIntro);
    // The adapter supplies pages for indexes 0 to 4, which are the page numbers the switch below
    // handles.
    introPager.setAdapter(mIntroAdapter);
    skipButton = (TextView) findViewById(R.id.txtSkipButton);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Skipping works from any page where the text is visible, and goes straight to sign-in.
        launchSignIn();
      }
    });
    progressImage = (ImageView) findViewById(R.id.imgIntroProgress);

    //Track launches
    HomeActivity.logLaunch("Introduction");


    //Page change event
    introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      // The interface requires this method, but scroll progress is not used, so it stays empty.
      @Override
      /* Required */
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      /* Required */
      public void onPageScrollStateChanged(int state) {
      }

      // Runs when a different page becomes selected, receiving its zero-based index.
      @Override
      /* Called when the page changes */
      public void onPageSelected(int newPageNo) {

        /* These values are used to set the image dimensions + margin */
        int dpMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // applyDimension multiplies dp by the screen density and the cast drops the fraction. At
        // density 2.0, 10 dp gives 20 px, 25 dp gives 50 px and 50 dp gives 100 px. At density
        // 1.5, 25 dp gives 37.5, stored as 37.
        int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        int dpHeightLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // Each case sets visibility, text colour, background, size and image afresh, because the
        // previous page's values otherwise remain. The last page's tap, press effect and padding
        // are cleared here for the same reason. A page number outside 0-4 changes nothing else.
        progressImage.setOnClickListener(null);
        progressImage.setOnTouchListener(null);
        progressImage.setPadding(0, 0, 0, 0);
        switch (newPageNo) {


          // Page 0 has a white background, so the skip text takes colorBackground instead of the
          // white used on the other pages.
          case 0:
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackground));
            introPager.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight);
            params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            progressImage.setLayoutParams(params);
            progressImage.setImageResource(R.drawable.img_intro1);
            break;

          // Pages 1 to 3 differ only in background colour and progress image, and all use the 25
          // dp strip height.
          case 1:
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setTextColor(Color.WHITE);
            introPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.xupoGreen));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight);
            params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            progressImage.setLayoutParams(params);
            progressImage.setImageResource(R.drawable.img_intro2);
            break;

          case 2:
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setTextColor(Color.WHITE);
            introPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.xupoBlue));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight);
            params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            progressImage.setLayoutParams(params);
            progressImage.setImageResource(R.drawable.img_intro3);
            break;

          case 3:
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setTextColor(Color.WHITE);
            introPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.xupoOrange));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeight);
            params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            progressImage.setLayoutParams(params);
            progressImage.setImageResource(R.drawable.img_intro4);
            break;

          // On the last page the skip text is GONE, so it takes no layout space. The progress
          // image doubles in height to 50 dp and becomes the way forward.
          case 4:
            skipButton.setVisibility(View.GONE);
            skipButton.setTextColor(Color.WHITE);
            introPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.xupoBlack));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpHeightLarge);
            params.setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
            XupoApplication.addPressEffect(progressImage);
            // setPadding takes pixels, so this adds 2 px on the right and bottom only, whatever
            // the density.
            progressImage.setPadding(0,0,2,2);
            progressImage.setLayoutParams(params);
            progressImage.setImageResource(R.mipmap.img_btn_get_started_w);
            // This tap does the same as skip. The listener is cleared again at the top of the next
            // page change.
            progressImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                launchSignIn();
              }
            });
            break;
        }
      }
    });

  }

  /**
   * Leaves the intro by launching the sign in page
   */
  private void launchSignIn() {
    startActivity(new Intent(this, SignInActivity.class));
    // finish removes the intro from the back stack, so pressing Back on sign-in does not return
    // here.
    finish();
  }


  @Override
  protected void onResume() {
    // As in onCreate, the timestamp is taken before the superclass call.
    com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.intro.StartActivity");
    super.onResume();
  }

  @Override
  protected void onStart() {
    // Records the launcher start time for the same startup trace.
    com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.intro.StartActivity");
    super.onStart();
  }

}
