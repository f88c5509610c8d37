/*
 * Shows a jurisdiction's alerts one per page in a swipeable pager, marks each alert seen as it is
 * opened, and lets the user share or hide the alert on show. onCreate loads the alerts, builds an
 * AlertPagerAdapter with the last known location and starts on the alert whose id matches the
 * intent extra. When AlertsListActivity.alertsPremium is set, the action bar becomes a category
 * dropdown, and each selection calls reloadCategoryData to rebuild the adapter over a new list.
 * The alerts list and currentAlertPosition are shared by the page listener, deleteAlert,
 * reloadCategoryData and the share intent.
 */
package com.zenvemex.iyc.activity.alert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertCategoryNavigationAdapter;
import com.zenvemex.iyc.custom.SwipeableIfNeedViewPager;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

public class AlertsViewActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {


    public static final String
            PARAM_ALERT_CODE = "com.zenvemex.iyc.alert_code";
    /**
     * Reset to true on every onCreate; as a static field its value is shared by all instances of
     * the activity.
     */
    public static Boolean
            PARAM_SHOW_LIST_BUTTON = true;
    private List<Alert>
            alerts;
    private List<AlertCategory>
            alertCategories;
    private AlertPagerAdapter
            mAdapter;
    private SwipeableIfNeedViewPager
            swipeView;
    /**
     * Static because the static nested AlertPagerAdapter cannot reach instance fields; deleteAlert
     * sets it and getItemPosition reads and clears it.
     */
    private static boolean
            mustDeleteAlertFragment;
    /**
     * currentAlertPosition is the zero-based index into alerts of the page on show, while
     * positionShow is the same page counted from one for the title, so index 2 gives positionShow
     * 3.
     */
    private int
            currentAlertPosition,
            positionShow;
    private AlertCategory
            currentAlertCategory;
    ActionBar
            actionBar;

    @Override
    public void onStop() {
        // deleteAlert checks for this null before notifying the old adapter.
        mAdapter = null;
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        swipeView = (SwipeableIfNeedViewPager) findViewById(R.id.swipe_view);
        PARAM_SHOW_LIST_BUTTON = true;

        swipeView.setPagingEnabled(true);

        // The emptiness check below uses the jurisdiction's own getAlerts() list, not this one.
        alerts = Alert.getAlertsWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());

        if (AlertsListActivity.alertsPremium) {
            actionBar = getSupportActionBar();
            actionBar.setTitle(" ");
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayUseLogoEnabled(true);
            alertCategories = ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed();
            AlertCategoryNavigationAdapter alertCategoryNavigationAdapter = new AlertCategoryNavigationAdapter(AlertsViewActivity.this, alertCategories);
            actionBar.setListNavigationCallbacks(alertCategoryNavigationAdapter, this);
            // The category chosen earlier comes back from the intent, and onBackPressed returns it
            // as the result.
            currentAlertCategory = getIntent().getParcelableExtra("com.zenvemex.iyc.intent.alert.category");
        }

        //Only build the pager when the jurisdiction has alerts.
        if (ApplicationController.getCurrentJurisdiction().getAlerts().size() != 0) {
            // Takes the first provider, disabled ones included, that has a last known location;
            // location stays null if none has one, and every alert page receives it.
            Location location = null;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(false);
            for (String provider : providers) {
                location = lm.getLastKnownLocation(provider);
                if (location != null)
                    break;
            }

            mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);

            int
                    position = 0,
                    position_to_start = 0;
            // With no matching id (or no extra), position_to_start stays 0; with duplicate ids the
            // last match wins and every match is marked seen. Example: a code matching the third
            // alert gives position_to_start 2 and positionShow 3.
            String alert_code = getIntent().getStringExtra(PARAM_ALERT_CODE);
            for (Alert alert : alerts) {
                if (alert.getAlert_id().equals(alert_code)) {
                    position_to_start = position;
                    if (!alert.isSeen()) {
                        alert.setSeen(true);
                    }
                }
                position++;
            }

            positionShow = position_to_start + 1;

            if (!AlertsListActivity.alertsPremium) {
                getSupportActionBar().setTitle(getString(R.string.alert_start_end_title, positionShow, alerts.size()));
            }

            UnderlinePageIndicator underlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
            // Keeps up to three pages on each side of the current one alive.
            swipeView.setOffscreenPageLimit(3);
            swipeView.setAdapter(mAdapter);
            String jurisdictionColor = ApplicationController.getCurrentJurisdiction().getColor_button();
            // Color.parseColor throws IllegalArgumentException if the jurisdiction colour string
            // cannot be parsed.
            underlinePageIndicator.setSelectedColor(Color.parseColor(jurisdictionColor));
            underlinePageIndicator.setFades(false);
            underlinePageIndicator.setViewPager(swipeView);

            // Page changes reach this listener through the indicator that was just bound to the
            // pager.
            underlinePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    positionShow = position + 1;
                    currentAlertPosition = position;
                    if (!AlertsListActivity.alertsPremium) {
                        getSupportActionBar().setTitle(getString(R.string.alert_start_end_title, positionShow, alerts.size()));
                    }

                    // The pager has exactly alerts.size() pages, so this guard keeps get from
                    // throwing; a position equal to the size closes the screen.
                    if (alerts.size() != position) {
                        Alert alert = alerts.get(position);
                        if (!alert.isSeen()) {
                            alert.setSeen(true);
                        }
                    } else {
                        finish();
                    }
                }
            });

            //Open the alert requested by the intent.
            swipeView.setCurrentItem(position_to_start);
        } else {
            // No adapter is set on the pager here, so only the empty view shows content.
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }


    // Position 0 shows all alerts, the rest map to the subscribed categories
    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Dropdown entries are offset by one, so position 3 selects alertCategories.get(2).
        // Choosing the current category again does nothing, while position 0 always reloads and
        // keeps currentAlertPosition.
        if (position != 0) {
            AlertCategory alertCategory = alertCategories.get(position - 1);
            if (!alertCategory.equals(currentAlertCategory)) {
                currentAlertCategory = alertCategory;
                currentAlertPosition = 0;
                reloadCategoryData(false);
            }
        } else {
            currentAlertCategory = null;
            reloadCategoryData(true);
        }
        return true;
    }

    /**
     * Replaces the shared list and puts a fresh adapter on the pager, so pages already built for
     * the old list are not reused.
     */
    public void reloadCategoryData(boolean allAlerts) {
        // The pager, the title, share and delete all read this list.
        if (!allAlerts) {
            alerts = Alert.getAlertsWithCategory(currentAlertCategory);
        } else {
            alerts = Alert.getAlertsWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        }

        Location location = null;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            location = lm.getLastKnownLocation(provider);
            if (location != null)
                break;
        }

        swipeView.setOffscreenPageLimit(3);

        mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);

        swipeView.setAdapter(mAdapter);
        // The second call repeats the jump without animation, and only when the index lies inside
        // the new list.
        swipeView.setCurrentItem(currentAlertPosition);
        if (currentAlertPosition != -1 && currentAlertPosition < alerts.size())
            swipeView.setCurrentItem(currentAlertPosition, false);
    }

    private void deleteAlert() {
        mustDeleteAlertFragment = true;

        Alert alert;
        // When currentAlertPosition equals the list size, the first alert is hidden instead and
        // the pager is then moved to index 1.
        if (alerts.size() != currentAlertPosition) {
            alert = alerts.get(currentAlertPosition);
        } else {
            alert = alerts.get(0);
            currentAlertPosition = 1;
        }

        // The alert is marked hidden and dropped from the in-memory list that the pager and title
        // read.
        alert.setHidden(true);
        alerts.remove(alert);

        Location location = null;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            location = lm.getLastKnownLocation(provider);
            if (location != null)
                break;
        }

        // The adapter is cleared in onStop and may not exist yet after a restart
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // A new adapter over the shortened list keeps the same index, so the next alert moves into
        // it. Example: hiding index 2 of 5 leaves 4 alerts and shows the former index 3 at index
        // 2.
        mAdapter = new AlertPagerAdapter(getSupportFragmentManager(), alerts, location);

        swipeView.setAdapter(mAdapter);
        swipeView.setCurrentItem(currentAlertPosition);

        // Once the last alert is hidden the screen closes; otherwise the title shows the unchanged
        // positionShow against the new count.
        if (alerts.size() == 0) {
            getSupportActionBar().setTitle("");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alerts_no_more), Toast.LENGTH_SHORT).show();
            finish();
        } else if (!AlertsListActivity.alertsPremium) {
            getSupportActionBar().setTitle(getString(R.string.alert_start_end_title, positionShow, alerts.size()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_alerts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the share intent for the page the pager shows. The cached image file is attached when
     * possible, and any exception while attaching it switches the type to plain text. The body
     * joins the title, the description with HTML removed and the promo text, one per line.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        Alert alert = alerts.get(swipeView.getCurrentItem());
        intent.putExtra(Intent.EXTRA_SUBJECT, alert.getTitle());
        try {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ImageLoader.getInstance().getDiskCache().get(alert.getImage())));
        } catch (Exception e) {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, alert.getTitle() + "\n" + Html.fromHtml(alert.getAlert_description()).toString() + "\n"
                + ApplicationController.getDefaultData().getPromo_text());
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.deleteAlertItem:
                // With no alert on show there is nothing to hide.
                if (!alerts.isEmpty())
                    deleteAlert();
                break;
            // The title and home items both behave like the back button.
            case android.R.id.title:
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                // Request code 566 identifies the share result. With no alert on show there is
                // nothing to share.
                if (!alerts.isEmpty())
                    startActivityForResult(getDefaultIntent(), 566);
                break;
            default:
                break;
        }
        // The base class result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A result with the category is set only in premium mode after a category was chosen;
        // otherwise no result is set before closing.
        if (AlertsListActivity.alertsPremium) {
            Intent intent = new Intent();
            if (currentAlertCategory != null) {
                intent.putExtra("com.zenvemex.iyc.intent.alert.category", currentAlertCategory);
                setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    /**
     * Holds the same list reference the activity passed in, so changes made to that list are seen
     * here; a null list gives zero pages.
     */
    public static class AlertPagerAdapter extends FragmentStatePagerAdapter {

        List<Alert> alerts;
        Location location;

        public AlertPagerAdapter(FragmentManager fm, List<Alert> alerts, Location location) {
            super(fm);
            this.alerts = alerts;
            this.location = location;
        }

        @Override
        public int getCount() {
            return alerts == null ? 0 : alerts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new AlertFragment with the shared location.
            return AlertFragment.newInstance(alerts.get(position), location, true);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, final Object object) {
            // The fragment is removed in a transaction committed here, before the base class saves
            // its state and removes it in its own transaction.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // After a delete, only the first call answers POSITION_NONE and clears the flag, so
            // one page is rebuilt and the rest stay in place.
            if (mustDeleteAlertFragment) {
                mustDeleteAlertFragment = false;
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }

    }
}
