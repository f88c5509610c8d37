/*
 * Opens a request from a notification: it takes the request id and jurisdiction id from the
 * intent, clears the extras, and shows a progress dialog while a background task decides whether
 * there is a request to show. If the task yields a request, onPostExecute inflates the request
 * layout, shows the comments tab only for a social service, and setupView binds a pager with the
 * info page, plus a second slot when social; otherwise the screen finishes. The layout and pager
 * exist only after that step, so onNewIntent rebuilds the view only once the pager is set. Leaving
 * through back always opens MainActivity.
 */
package com.zenvemex.iyc.activity.request;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonApplication;
import com.viewpagerindicator.UnderlinePageIndicator;

@SuppressWarnings("ConstantConditions")
public class RequestViewNotificationActivity extends BaseActionBarActivity {

    /**
     * These key strings match those of RequestViewActivity, so the same extras serve both screens.
     */
    private static final String ID = "service_request_id";
    private static final String JURISDICTION_ID = "jurisdiction_id";
    private static final String COMMENTS = "show_comment";

    /**
     * Read once in onCreate; it decides whether setupView opens the second page.
     */
    private boolean comment;
    private UnderlinePageIndicator indicator;
    private TextView infoTabTV;
    private TextView commentsTabTV;
    private ProgressDialog dialog;
    private ViewPager pager;
    private String service_request_id;
    private String jurisdiction_id;
    /**
     * Written by the background task and read in onPostExecute to show the comments tab and size
     * the pager.
     */
    private boolean social = false;
    /**
     * Set only from onPostExecute's result; the adapter builds the info page from it.
     */
    private Request request;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        service_request_id = getIntent().getStringExtra(ID);
        jurisdiction_id = getIntent().getStringExtra(JURISDICTION_ID);
        // Only the key's presence counts, so an extra show_comment=false still opens the comments
        // page.
        comment = getIntent().hasExtra(COMMENTS);

        // Without both ids the screen finishes; the else branch keeps the rest of setup from
        // running.
        if(service_request_id == null || jurisdiction_id == null)
            finish();
        else {
            // The extras are swapped for an empty bundle, so the intent kept by this screen no
            // longer carries the ids.
            getIntent().replaceExtras(new Bundle());
            getSupportActionBar().setTitle(getString(R.string.request_view_title, service_request_id));

            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.wait));
            dialog.setCancelable(true);
            // The dialog stays up until onPostExecute; being cancelable, the user can also close
            // it earlier.
            dialog.show();

            // doInBackground runs off the main thread, and onPostExecute runs on the main thread
            // with its result, where views may be touched.
            new AsyncTask<Void, Void, Request>() {
                @Override
                protected Request doInBackground(Void... params) {
                    // No application data is fetched here, so this branch never runs
                    GsonApplication application = null;
                    if (application != null) {
                        try {
                            // An inactive application ends the task with null, which makes
                            // onPostExecute finish the screen.
                            if (application.isNotActive()) {
                                return null;
                            }
                            ApplicationController.getDefaultData().setJurisdiction_id(application.getDefault_jurisdiction_id());
                            ApplicationController.getDefaultData().setLogo(application.getLogo());
                            ApplicationController.getDefaultData().setName(application.getName());
                            ApplicationController.getDefaultData().setActive(true);
                        } catch (NullPointerException e) {
                            return null;
                        }
                        // The jurisdiction id from the intent overwrites the application default
                        // just stored.
                        ApplicationController.getDefaultData().setJurisdiction_id(jurisdiction_id);
                        if (request == null) {
                            return null;
                        }

                        Service service = request.getService();
                        if (service != null && service.isSocial()) {
                            // The AsyncTask hand-off makes this write visible to onPostExecute on
                            // the main thread.
                            social = true;
                        }
                        return request;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Request request) {
                    super.onPostExecute(request);
                    // The check avoids dismissing a dialog the user already cancelled.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null result closes the screen, whichever background step produced it.
                    if (request == null) {
                        finish();
                    }
                    else {
                        RequestViewNotificationActivity.this.request = request;
                        // The layout is set here, not in onCreate, so the pager and tabs exist
                        // only after a successful load.
                        setContentView(R.layout.activity_request_view);
                        getSupportActionBar().setTitle(R.string.title_request_view);

                        pager = (ViewPager) findViewById(R.id.content_pager_request_view);
                        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_request_view);
                        infoTabTV = (TextView) findViewById(R.id.infoTabTV);
                        commentsTabTV = (TextView) findViewById(R.id.commentsTabTV);
                        // Only the comments tab is hidden for a non-social service; the info tab
                        // stays visible.
                        commentsTabTV.setVisibility(social?View.VISIBLE:View.GONE);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        setupView();
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Both items call onBackPressed, which also starts MainActivity, and then finish.
            case android.R.id.title:
                onBackPressed();
                finish();
                result = true;
                break;

            case android.R.id.home:
                onBackPressed();
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupView() {
        // Also run from onNewIntent, and each run installs a new adapter.
        RequestAdapter requestAdapter = new RequestAdapter(getSupportFragmentManager(), social);
        pager.setAdapter(requestAdapter);

        infoTabTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indicator.setCurrentItem(0);
            }
        });

        commentsTabTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indicator.setCurrentItem(1);
            }
        });

        indicator.setSelectedColor(getResources().getColor(R.color.black));
        indicator.setBackgroundColor(getResources().getColor(R.color.grey));
        // Delay and length are in milliseconds; 1000000 ms keeps the underline from fading in
        // normal use.
        indicator.setFadeDelay(1000000);
        indicator.setFadeLength(1000000);
        indicator.setViewPager(pager);
        // The listener is set on the indicator, which receives the pager's events and passes them
        // on.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 marks the info tab black and the comments tab grey; any other page does
                // the reverse.
                if (position == 0) {
                    infoTabTV.setTextColor(getResources().getColor(R.color.black));
                    commentsTabTV.setTextColor(getResources().getColor(R.color.grey));
                }
                else {
                    infoTabTV.setTextColor(getResources().getColor(R.color.grey));
                    commentsTabTV.setTextColor(getResources().getColor(R.color.black));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // comment was read in onCreate only, so an intent arriving later does not change which
        // page opens.
        if (comment) {
            indicator.setCurrentItem(1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished this screen, so leaving always lands on
        // MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The pager and tabs exist only once the request has loaded.
        if (pager != null) {
            setupView();
        }
    }

    class RequestAdapter extends FragmentPagerAdapter {

        /**
         * The social flag as it was when this adapter was built.
         */
        boolean social = false;

        RequestAdapter(FragmentManager fm, boolean social) {
            super(fm);
            this.social = social;
        }

        @Override
        public int getCount() {
            return (social ? 2 : 1);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    // A new info fragment is built from the activity's request each time getItem
                    // is called for page 0.
                    fragment = RequestViewInfoFragment.newInstance(request);
                    break;
                case 1:
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the fragment in its own committed transaction makes the pager ask getItem
            // again rather than reattach it.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();

            super.destroyItem(container, position, object);
        }
    }
}
