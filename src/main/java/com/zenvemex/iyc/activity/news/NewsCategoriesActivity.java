/*
 * Lets the user pick news categories for the current jurisdiction from a grid and then applies the
 * choice. onCreate reads the categories from local storage through NewsCategory; if none are
 * stored, it loads them through JurisdictionService before render fills the grid. The create
 * button and the action bar home or title item all end in finishWithResult. That method returns
 * RESULT_OK and starts a news category update only when at least one category is selected, and the
 * screen then closes once the update's callback runs.
 */
package com.zenvemex.iyc.activity.news;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.NewsCategoriesAdapter2;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.ConnectivityUtils;

import java.util.List;

public class NewsCategoriesActivity extends BaseActionBarActivity {
    // UI
    private GridView gridView;
    // DATA
    private List<NewsCategory> newsCategoryList;

    /**
     * Public and static, so it outlives the instance; onCreate resets it to false each time the
     * screen opens.
     */
    public static boolean changed = false;

    // LIFE CYCLE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        getSupportActionBar().setTitle(getResources().getString(R.string.title_news_options));

        changed = false;

        gridView = (GridView) findViewById(R.id.gridView);

        // This string goes through Color.parseColor, so the jurisdiction colour must be a valid
        // colour string, and the touch listener below also needs it in #RRGGBB form.
        final String createKioskButtonColor = ApplicationController.getCurrentJurisdiction().getColor_button();
        Button createKioskButton = (Button) findViewById(R.id.createKioskButton);
        createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
        createKioskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = checkSelectedCategories();
                if(!result){
                    // The shake marks an empty selection alongside the toast from
                    // checkSelectedCategories, and 700 is the animation length in milliseconds.
                    YoYo.with(Techniques.Shake).duration(700).playOn(findViewById(R.id.createKioskButton));
                }
            }
        });

        createKioskButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View createKioskButton, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Puts alpha 88 in front of the six hex digits, so #1A2B3C becomes
                        // #881A2B3C, about 53% opacity. A colour that already carries alpha would
                        // give nine digits and make parseColor throw.
                        createKioskButton.setBackgroundColor(Color.parseColor("#88" + createKioskButtonColor.substring(1)));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        createKioskButton.setBackgroundColor(Color.parseColor(createKioskButtonColor));
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // on release.
                return false;
            }
        });


        // Called here with false, unlike the true form used for the selection checks below.
        newsCategoryList = NewsCategory.getNewsCategoriesWithJurisdictionId(
                ApplicationController.getCurrentJurisdiction().getJurisdiction_id(),false);

        // When local data is empty the categories are loaded once from the service. On success the
        // list is read again from storage, not from the response, before rendering.
        if (newsCategoryList == null || newsCategoryList.size() == 0)
        {
            JurisdictionService.loadNewsCategories(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    if (success)
                    {
                        newsCategoryList = NewsCategory.getNewsCategoriesWithJurisdictionId(
                                ApplicationController.getCurrentJurisdiction().getJurisdiction_id(),false);
                        render();
                    }
                    else if (error != null)
                    {
                        ServicesErrorHandler.globalErrorHandler(error, NewsCategoriesActivity.this);
                    }
                }
            });
        }
        else
        {
            render();
        }
    }

    private void render()
    {
        // Each call builds a new adapter from whatever newsCategoryList holds at that moment.
        NewsCategoriesAdapter2 mAdapter = new NewsCategoriesAdapter2(this, newsCategoryList);
        gridView.setAdapter(mAdapter);
    }

    // ACTION BAR CONFIGURATION

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home and title both apply the selection, and the super call below still runs and its
        // value is returned.
        switch (item.getItemId())
        {
            case android.R.id.title:
                finishWithResult();
                break;
            case android.R.id.home:
                finishWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // OPERATIONS / UI
    private boolean checkSelectedCategories()
    {
        boolean result = false;
        List<NewsCategory> newsCategoriesSelected = NewsCategory.getNewsCategoriesWithJurisdictionId(
                ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);
        // Returns true only when finishWithResult was started; the click handler shakes the button
        // on false.
        if (newsCategoriesSelected.size() > 0)
        {
            finishWithResult();
            result = true;
        }
        else
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_category_error), Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private void finishWithResult()
    {
        // Repeats the selection query so that home and title, which do not pass through
        // checkSelectedCategories, get the same check.
        List<NewsCategory> newsCategoriesSelected = NewsCategory.getNewsCategoriesWithJurisdictionId(
                ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);
        if (newsCategoriesSelected.size() > 0)
        {
            setResult(RESULT_OK);
            // RESULT_OK is set before the asynchronous update, and finish waits for its callback,
            // so the screen stays open until the update reports back.
            NewsService.updateNewsCategoriesForCurrentJurisdiction(false, new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    if (!success)
                    {
                        // On failure the toast depends on connectivity at callback time: a loading
                        // error when online and a connection notice when offline. The screen
                        // closes either way.
                        if (ConnectivityUtils.haveNetworkConnection(getApplicationContext()))
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_needed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    finish();
                }
            });
        }
        else
        {
            // With no selection the screen closes at once as cancelled, without contacting the
            // service.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the default behaviour, so it closes without going through finishWithResult and
        // never starts an update.
        super.onBackPressed();
    }
}
