/*
 * Shows one stored request in a pager with an info page and, when the request's service is social,
 * a second page for comments with a tab row above it. loadRequest reads the intent extras, looks
 * the request up by id, builds the pager through setupView, and may ask the server for fresh
 * details, after which the adapter's cached fragments reload their data. It runs from onPostCreate
 * and again from onNewIntent, and each run that finds the request installs a new adapter. The
 * adapter keeps one instance of each fragment, filled by getItem or, for restored pages, by
 * instantiateItem. The comments fragment reports its count back through updateCommentsCount, which
 * labels the comments tab.
 */
package com.zenvemex.iyc.activity.request;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.fragment.RequestViewCommentsFragment;
import com.zenvemex.iyc.fragment.RequestViewInfoFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

@SuppressWarnings("ConstantConditions")
public class RequestViewActivity extends BaseActionBarActivity implements RequestViewCommentsFragment.CommentsCountDelegate {

    /**
     * Intent extra key holding the id that loadRequest passes to Request.getRequestWithId.
     */
    public static final String SERVICE_REQUEST_ID = "service_request_id";
    /**
     * Intent extra key for a boolean that, when true, makes setupView open the comments page
     * first.
     */
    public static final String SHOW_COMMENTS = "show_comment";

    private ProgressDialog dialog;
    private ViewPager pager;
    private UnderlinePageIndicator indicator;
    /**
     * Set by each loadRequest and handed to both fragments by the adapter when they are created or
     * restored.
     */
    public Request request;
    /**
     * True when the intent carried the "notification" flag; it forces a server reload and makes
     * onBackPressed open MainActivity.
     */
    private boolean notification;
    /**
     * Whether the request's service is social; it fixes the page count (2 or 1) and whether the
     * tab row is shown.
     */
    private boolean social = false;
    private boolean showComments;
    private TextView infoTabTV;
    private TextView commentsTabTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_view);
        getSupportActionBar().setTitle(R.string.title_request_view);

        pager = (ViewPager) findViewById(R.id.content_pager_request_view);
        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_request_view);

        infoTabTV = (TextView) findViewById(R.id.infoTabTV);
        commentsTabTV = (TextView) findViewById(R.id.commentsTabTV);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.wait));
        dialog.setCancelable(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading waits for onPostCreate, so the views found in onCreate and the action bar are
        // already set up.
        loadRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Both items set RESULT_OK, but only home goes through onBackPressed, so only it
            // reopens MainActivity for a screen opened from a notification.
            case android.R.id.title:
                setResult(RESULT_OK);
                finish();
                result = true;
                break;

            case android.R.id.home:
                setResult(RESULT_OK);
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this screen first; MainActivity is then started so a screen
        // opened from a notification returns to the main screen.
        if (notification) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so loadRequest reads its extras instead
        // of the old ones.
        setIntent(intent);
        loadRequest();
    }

    private void loadRequest() {
        // Both flags are read again on every load, so a new intent can switch notification or the
        // opening page.
        notification = getIntent().getBooleanExtra("notification", false);
        showComments = getIntent().getBooleanExtra(SHOW_COMMENTS, false);

        String service_request_id = getIntent().getStringExtra(SERVICE_REQUEST_ID);
        getSupportActionBar().setTitle(getString(R.string.request_view_title, service_request_id));
        request = Request.getRequestWithId(service_request_id);
        if (request != null) {
            Service service = request.getService();
            // A request with no service counts as not social and gets only the info page.
            social = service != null && service.isSocial();
            setupView();
            // The server is asked only when the stored copy was reloaded over 5 minutes ago or the
            // screen came from a notification. For example, a copy reloaded 3 minutes ago and
            // opened normally makes no network call.
            // The load starts once the pager has built its pages (pager.post runs after its first
            // layout): the callback reloads the pages' views, which must exist by then.
            if (Utils.minutesSinceDate(request.getReloaded_at()) > 5 || notification) {
                pager.post(new Runnable() {
                @Override
                public void run() {
                JurisdictionService.loadRequestDetails(request, new ServiceUtils.CompletionHandlerWithError() {
                    @Override
                    public void call(boolean success, GsonOpen010Error error) {
                        // The adapter is read when the callback runs, so it is the one installed
                        // by the latest setupView.
                        RequestAdapter requestAdapter = (RequestAdapter) pager.getAdapter();
                        // Comments are reloaded only when social, since only then does the pager
                        // have a comments page.
                        if (social) {
                            requestAdapter.getRequestViewCommentsFragment().loadComments();
                        }
                        requestAdapter.getRequestViewInfoFragment().reloadRequestData();
                        // Only error codes 501 and above reach the global handler; a lower code
                        // such as 404 gets no handling here, though the pages are still reloaded
                        // from stored data.
                        if (error != null && error.code >= 501) {
                            ServicesErrorHandler.globalErrorHandler(error, RequestViewActivity.this);
                        }
                    }
                });
                }
                });
            }
        } else {
            // An unknown id shows a message whose button dismisses it and finishes the screen.
            Utils.toast(this, getString(R.string.error_request_not_found), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RequestViewActivity.this.finish();
                }
            }).show();
        }
    }

    private void setupView() {
        // A fresh adapter per load, built with the social flag just computed, so its page count
        // matches the tab row.
        RequestAdapter requestAdapter = new RequestAdapter(getSupportFragmentManager(), social);

        LinearLayout tabsLinearLayout = (LinearLayout) findViewById(R.id.tabsLinearLayout);
        // The tab row is hidden when there is only the info page.
        tabsLinearLayout.setVisibility(social?View.VISIBLE:View.GONE);

        pager.setAdapter(requestAdapter);

        infoTabTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab clicks go through the indicator, which moves the pager it is bound to.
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
        // Delay and length are in milliseconds; 1000000 ms is about 16 minutes, so the underline
        // does not fade during normal use.
        indicator.setFadeDelay(1000000);
        indicator.setFadeLength(1000000);
        // The indicator takes the pager's page events itself, so the listener below is set on the
        // indicator, which passes the events on.
        indicator.setViewPager(pager);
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

        // Runs after the listener is set, so jumping to page 1 also recolors the tabs.
        if (showComments) {
            indicator.setCurrentItem(1);
        }
    }

    @Override
    public void updateCommentsCount(int commentsCount) {
        // Called by the comments fragment through its delegate; the count fills the tab's format
        // string.
        commentsTabTV.setText(getString(R.string.request_view_tab_comments, commentsCount));
    }

    class RequestAdapter extends FragmentPagerAdapter {

        /**
         * The activity's social flag as it was when this adapter was built; later changes to the
         * activity field do not alter the page count.
         */
        boolean social = false;

        public RequestAdapter(FragmentManager fm, boolean social) {
            super(fm);
            this.social = social;
        }

        /**
         * Cached pages, created on first use or taken from restored fragments in instantiateItem.
         */
        private RequestViewInfoFragment requestViewInfoFragment;
        private RequestViewCommentsFragment requestViewCommentsFragment;

        public RequestViewInfoFragment getRequestViewInfoFragment() {
            if (requestViewInfoFragment == null) {
                // Built from the activity's request at the time of the first call.
                requestViewInfoFragment = RequestViewInfoFragment.newInstance(request);
            }
            return requestViewInfoFragment;
        }

        public RequestViewCommentsFragment getRequestViewCommentsFragment() {
            if (requestViewCommentsFragment == null) {
                requestViewCommentsFragment = RequestViewCommentsFragment.newInstance(request);
                // The delegate is set at creation (and on a restored page in instantiateItem), so
                // count updates reach commentsTabTV.
                requestViewCommentsFragment.setCommentsCountDelegate(RequestViewActivity.this);
            }
            return requestViewCommentsFragment;
        }

        /**
         * The pager takes back the pages the fragment manager restored (after a rotation) without
         * calling getItem, so the cache is filled here with the pages it shows, which are given
         * this screen's request and delegate as newInstance and getItem would.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Any position other than 0 is treated as the comments page, which exists only when
            // social.
            if (position == 0) {
                requestViewInfoFragment = (RequestViewInfoFragment) fragment;
                // request here is a static field of the fragment class, so the assignment is
                // shared by every info fragment instance.
                RequestViewInfoFragment.request = request;
            } else {
                requestViewCommentsFragment = (RequestViewCommentsFragment) fragment;
                requestViewCommentsFragment.setCommentsCountDelegate(RequestViewActivity.this);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Example: a social service gives 2 pages (info, comments); otherwise 1 (info only).
            return (social ? 2 : 1);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = getRequestViewInfoFragment();
                    break;
                case 1:
                // Any position other than 0 falls through to the comments page.
                default:
                    fragment =  getRequestViewCommentsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The fragment is removed in its own committed transaction, so the fragment manager no
            // longer finds it by tag and a later instantiateItem calls getItem instead of
            // reattaching it.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();

            super.destroyItem(container, position, object);
        }
    }
}
