/*
 * Shows the alert category list through AlertCategoriesAdapter, plus a button tinted with the
 * current jurisdiction's colour. Every way out goes through finishWithResult: the button, the
 * action-bar Up or title item, and the back key. finishWithResult reports RESULT_OK to the caller
 * when the static changed flag is true and RESULT_CANCELED otherwise. This class only clears the
 * flag and reads it. Since the flag is public and static, any true value must be set by other code
 * during the visit.
 */
package com.zenvemex.iyc.activity.alert;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertCategoriesAdapter;

public class AlertCategoriesActivity extends BaseActionBarActivity{

    /**
     * Shared by all instances. It is cleared only on a fresh onCreate and read only in
     * finishWithResult.
     */
    public static boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_categories);

        // Reset on every fresh visit so it reports RESULT_CANCELED unless something sets the flag
        // again during this visit; a recreation keeps the flag of the visit it continues.
        if (savedInstanceState == null)
            changed=false;

            getSupportActionBar().setTitle(R.string.title_activity_alert_categories);
        ListView alertCategoriesListView = (ListView)findViewById(R.id.alertCategoriesListView);

        AlertCategoriesAdapter adapter = new AlertCategoriesAdapter(this);
        alertCategoriesListView.setAdapter(adapter);

        // Must be a colour string that Color.parseColor accepts with a leading '#', because the
        // touch handler builds a second colour from it by dropping the first character.
        final  String createStandButtonColor = ApplicationController.getCurrentJurisdiction().getColor_button();
        final Button createKioskButton = (Button) findViewById(R.id.button_create_stand);
        createKioskButton.setBackgroundColor(Color.parseColor(createStandButtonColor));



        createKioskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                finishWithResult();

            }
        });



        // Changes only the background. Returning false leaves the event unconsumed, so the click
        // listener above still gets the tap and calls finishWithResult.
        createKioskButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        createKioskButton.setBackgroundColor(Color.parseColor("#88"+createStandButtonColor.substring(1)));
                        break;
                    case MotionEvent.ACTION_UP:
                        // RELEASED
                        createKioskButton.setBackgroundColor(Color.parseColor(createStandButtonColor));
                        break;
                    // A move also restores the full colour, so the pressed look ends as soon as
                    // the finger slides.
                    case MotionEvent.ACTION_MOVE:
                        // MOVED
                        createKioskButton.setBackgroundColor(Color.parseColor(createStandButtonColor));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        createKioskButton.setBackgroundColor(Color.parseColor(createStandButtonColor));
                        break;
                }
                return false;
            }


        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home and title items both leave through finishWithResult, so the caller gets the
        // same result as from the button.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            case android.R.id.title:

                finishWithResult();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key reports the change like the button does.
        finishWithResult();
    }


    /**
     * setResult must come before finish() so that the result is delivered to the caller's
     * onActivityResult.
     */
    void finishWithResult() {
        if(changed){
        setResult(Activity.RESULT_OK);}
        else  setResult(Activity.RESULT_CANCELED);

        finish();

    }

}
