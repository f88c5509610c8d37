/*
 * Runs a five-page swipeable walkthrough of HowFragment pages, with a page indicator and a skip
 * button. The pager asks HowAdapter for each page. dispatchTouchEvent hands touches to a
 * SimpleGestureFilter only while the last page is shown, so a left swipe there reaches onSwipe and
 * finishOnLastPosition, which ends the screen with RESULT_OK. Skip and back both go through
 * onBackPressed, which first opens FirstLoginActivity when the launching intent set
 * skipMustShowFirstLogin.
 */
package com.zenvemex.iyc.activity.help;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.fragment.HowFragment;
import com.zenvemex.iyc.util.SimpleGestureFilter;
import com.viewpagerindicator.CirclePageIndicator;

public class HowActivity extends BaseFragmentActivity implements SimpleGestureFilter.SimpleGestureListener{
    //UI
    private ViewPager pager;

    /**
     * These are passed to HowFragment.newInstance as its last argument: page 0 uses the four-image
     * value, page 1 the three-image value, and pages 2 to 4 use TYPE_IMAGE_TEXT.
     */
    private int TYPE_IMAGE_TEXT = 1;
    private int TYPE_IMAGE_TEXT_FOUR_IMAGE = 2;
    private int TYPE_IMAGE_TEXT_THREE_IMAGE = 3;

    /**
     * Created in onCreate and fed only by dispatchTouchEvent, so its swipe and tap callbacks fire
     * only while the last page is shown.
     */
    private SimpleGestureFilter detector;

    //DATA
 
    private boolean skipMustShowFirstLogin;


    //SWIPE

    private void finishOnLastPosition() {
        // Index 4 is the last page because HowAdapter.getCount returns 5, so a change to the page
        // count must also change this value and the one in dispatchTouchEvent.
        if(pager.getCurrentItem() == 4) {
            setResult(RESULT_OK);
            // The RESULT_OK set above is kept through onBackPressed, which opens
            // FirstLoginActivity and then finishes without setting a result of its own.
            if(skipMustShowFirstLogin) {
                this.onBackPressed();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onSwipe(int direction) {
        // Only swipe direction 3 leaves the last page
        switch (direction) {
            case SimpleGestureFilter.SWIPE_LEFT : finishOnLastPosition();break;
            default: break;
        }

    }



 
    //OVERRIDED METHODS

    @Override
    public void onDoubleTap() {}

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
        boolean superReturnValue = super.dispatchTouchEvent(me);
        // The pager always gets the event first through super, and the detector sees events only
        // on the last page, so swipes on earlier pages just turn pages.
        if(pager.getCurrentItem() == 4) {
            this.detector.onTouchEvent(me);
        }
        return superReturnValue;
    }

 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            detector = new SimpleGestureFilter(this,this);
            // A swipe counts only when its distance is between 100 and 700 and its velocity is
            // above 20, in the units the filter uses.
            detector.setSwipeMinVelocity(20);
            detector.setSwipeMinDistance(100);
            detector.setSwipeMaxDistance(700);

            setContentView(R.layout.activity_how);

            pager = (ViewPager) findViewById(R.id.content_pager);

        final Button skipButton = (Button) findViewById(R.id.how_skipButton);

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still runs. The
        // text turns black on press and back to grey on up, cancel or any move, so the dark colour
        // shows only until the finger moves.
        skipButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        skipButton.setTextColor(Color.parseColor("#000000"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        skipButton.setTextColor(Color.parseColor("#999999"));
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        skipButton.setTextColor(Color.parseColor("#999999"));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        skipButton.setTextColor(Color.parseColor("#999999"));
                        break;
                    }
                }
                return false;
            }
        });

        pager.setPageTransformer(true, new ReaderViewPagerTransformer(ReaderViewPagerTransformer.TransformType.ZOOM));

            // A limit of 5 is more than the four neighbours any page can have, so all five
            // fragments stay alive once they are created.
            pager.setOffscreenPageLimit(5);

            HowAdapter adapter = new HowAdapter(getSupportFragmentManager());

            pager.setAdapter(adapter);

        final CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setViewPager(pager);

            // If the extra is missing it stays false, and skip, back and the final swipe then just
            // finish.
            skipMustShowFirstLogin = getIntent().getBooleanExtra("skipMustShowFirstLogin",false);

    }


 
    //OPERATING UI / DATA
 
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so no result is set here: the caller gets
        // RESULT_CANCELED unless finishOnLastPosition set RESULT_OK first.
        if(skipMustShowFirstLogin) {
            Intent firstLoginActivityIntent = new Intent(this, FirstLoginActivity.class);
            startActivity(firstLoginActivityIntent);
        }finish();
    }
 
    // Adapter------------------------
    public class HowAdapter extends FragmentStatePagerAdapter
    {
        HowAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public int getCount()
        {
            // The page count is fixed, and positions outside 0 to 4 would make getItem return
            // null.
            return 5;
        }
 
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            switch (position){
                // Page n uses the n-th how_title and how_spam strings with the matching ic_how
                // drawable.
                case 0:fragment = HowFragment.newInstance(getString(R.string.how_title_1),getString(R.string.how_spam_1),R.drawable.ic_how_1,TYPE_IMAGE_TEXT_FOUR_IMAGE);break;
                case 1:fragment = HowFragment.newInstance(getString(R.string.how_title_2),getString(R.string.how_spam_2),R.drawable.ic_how_2,TYPE_IMAGE_TEXT_THREE_IMAGE);break;
                case 2:fragment = HowFragment.newInstance(getString(R.string.how_title_3),getString(R.string.how_spam_3),R.drawable.ic_how_3,TYPE_IMAGE_TEXT);break;
                case 3:fragment = HowFragment.newInstance(getString(R.string.how_title_4),getString(R.string.how_spam_4),R.drawable.ic_how_4,TYPE_IMAGE_TEXT);break;
                case 4:fragment = HowFragment.newInstance(getString(R.string.how_title_5),getString(R.string.how_spam_5),R.drawable.ic_how_5,TYPE_IMAGE_TEXT);break;
            }

            return fragment;
        }
    }
}
