/*
 * Runs a four-page tutorial in a ViewPager, with four dot buttons marking the current page and a
 * skip button. onCreate reads whether the user came from signup into a static flag. It then builds
 * the pager, whose adapter also receives the flag, and highlights the first dot. The page listener
 * then moves the highlight on each page change. finishActivity either logs a completed-tutorial
 * event and opens PermissionsActivity, for users from signup, or simply closes the screen.
 */
package com.dorvenor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.dorvenor.app.tutorial.TutorialPagerAdapter;

/**
 * Hosts a ViewPager object and also contains adapter to TutorialPagerAdapter.
 *
 * SkipButton is displayed and on-click, finishes the tutorial.
 */
public class ViewPagerTutorialActivity extends android.support.v7.app.AppCompatActivity {

    private ViewPager viewPager;

    private Button pageDot1;
    private Button pageDot2;
    private Button pageDot3;
    private Button pageDot4;

    /**
     * Static, so it is shared by every instance; onCreate sets it before setupPager and
     * finishActivity read it.
     */
    public static boolean fromSignup;

    private Button skipButton;

    private TutorialPagerAdapter pagerAdapter;

    /**
     * Selects proper page and resets background to reflect these changes.
     * @param position index of the selected page
     */
    private void selectPage(int position) {
        // Positions 0 to 3 each map to a dot; any other position leaves the dots unchanged.
        switch (position)
        {
            case 0:
                highlightDot(0, pageDot1);
                break;
            case 1:
                highlightDot(1, pageDot2);
                break;
            case 2:
                highlightDot(2, pageDot3);
                break;
            case 3:
                highlightDot(3, pageDot4);
                break;
        }
    }

    /**
     * Highlights the dot of a page.
     *
     * @param pageNumber index of the page
     * @param dot button shown for the page
     */
    private void highlightDot(int pageNumber, Button dot) {
        // All four dots are reset first, so exactly one ends up with the selected background.
        resetPageDots();
        dot.setBackgroundResource(R.drawable.tutorial_circle_selected);
    }

    /**
     * Sets adapter.
     */
    private void setupPager() {
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // The signup flag is passed on to the adapter, which must already be set by onCreate at
        // this point.
        pagerAdapter = new TutorialPagerAdapter(getApplicationContext(), getSupportFragmentManager(), fromSignup);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on the first page, matching the first dot that setupPageDots highlights
        // next.
        viewPager.setCurrentItem(0);
        // The dot buttons are looked up here, so selectPage and resetPageDots only work after
        // setupPager has run.
        setupPageDots();
    }

    /**
     * Sets page change listener.
     */
    private void setupPageListener() {
        // Only onPageSelected does anything; scroll progress and scroll state changes are ignored.
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        selectPage(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                      int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }


    /**
     * Gets buttons and calls highlightDot.
     */
    private void setupPageDots() {
        pageDot1 = (Button)findViewById(R.id.btn1);
        pageDot2 = (Button)findViewById(R.id.btn2);
        pageDot3 = (Button)findViewById(R.id.btn3);
        pageDot4 = (Button)findViewById(R.id.btn4);
        highlightDot(0, pageDot1);
    }

    /**
     * Sets buttons to unselected state.
     */
    private void resetPageDots() {
        pageDot1.setBackgroundResource(R.drawable.tutorial_not_selected);
        pageDot2.setBackgroundResource(R.drawable.tutorial_not_selected);
        pageDot3.setBackgroundResource(R.drawable.tutorial_not_selected);
        pageDot4.setBackgroundResource(R.drawable.tutorial_not_selected);
    }

    public void finishActivity(boolean skippedTutorial) {
        // From signup, the event records 1 for skipped or 0 for finished, and PermissionsActivity
        // opens with "fromTutorial" set. This branch does not call finish, so the tutorial stays
        // underneath it; otherwise the tutorial just closes.
        if (fromSignup) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            final Bundle tutorialCompletionBundle = new Bundle();
            tutorialCompletionBundle.putInt("skippedTutorial", skippedTutorial ? 1 : 0);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, tutorialCompletionBundle);

            Intent intent = new Intent(this, PermissionsActivity.class);
            intent.putExtra("fromTutorial", true);

            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);

        // Defaults to false when the launching intent has no "dispatchSignup" extra.
        fromSignup = getIntent().getBooleanExtra("dispatchSignup", false);

        skipButton = (Button)findViewById(R.id.button_skip_tutorial);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The skip button always reports the tutorial as skipped.
                finishActivity(true);
            }
        });

        // setupPager assigns viewPager, so it must run before setupPageListener attaches the
        // listener.
        setupPager();
        setupPageListener();
    }
}
