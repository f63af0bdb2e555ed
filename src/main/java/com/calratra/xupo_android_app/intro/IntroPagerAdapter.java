package com.calratra.xupo_android_app.intro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Supplies the five intro pages. The index order must match the page cases in StartActivity's
 * listener.
 */
class IntroPagerAdapter extends FragmentPagerAdapter {

  /**
   * Constructor.
   * @param mFragmentManager the fragment manager used to manage the pages.
   */
  IntroPagerAdapter(FragmentManager mFragmentManager) {
    super(mFragmentManager);
  }

  /* Returns the fragment for the given page */
  @Override
  public Fragment getItem(int index) {

    // Any index outside 0-4 falls through to page 1.
    switch (index) {

      case 0:
        return new IntroPage1Fragment();

      case 1:
        return new IntroPage2Fragment();

      case 2:
        return new IntroPage3Fragment();

      case 3:
        return new IntroPage4Fragment();

      case 4:
        return new IntroPage5Fragment();
    }

    //Default
    return new IntroPage1Fragment();
  }

  /* Number of intro pages */
  @Override
  public int getCount() {
    // Must stay in step with the cases above.
    return 5;
  }
}
