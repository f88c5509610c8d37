/*
 * Base for screens that show requests in three tabs (list, map and grid), all fed from the one
 * requests list this activity owns. Subclasses fill requests, then call initView once to build the
 * pager and tabs, and call updateData to push the current list to each fragment and recount the
 * status buttons. The static filter is shared with FilterEditorActivity, which toggles it. It is
 * replaced by a fresh one whenever a list screen is created. Subclasses can change the filter
 * setup, the map perimeter and the reload behaviour by overriding initFilter, showPerimeter and
 * reloadRequests.
 */
package com.zenvemex.iyc.activity.request;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.SlidingTabLayout;
import com.zenvemex.iyc.fragment.RequestsGridFragment;
import com.zenvemex.iyc.fragment.RequestsListFragment;
import com.zenvemex.iyc.fragment.RequestsMapFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.RequestReloadDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so it is only ever started through subclasses; the annotation silences lint's manifest
 * check.
 */
@SuppressLint("Registered")
public abstract class RequestAbstractListActivity extends
		BaseActionBarActivity implements RequestReloadDelegate {

	/**
	 * Static so FilterEditorActivity can edit it without being handed it; one instance serves
	 * whichever list screen was created last.
	 */
	public static FilterStatusAndServices filter;
	public List<Request> requests = new ArrayList<Request>();
	public IssuesAdapter issuesAdapter;
	public ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set, so the filter exists before any fragment or the filter
		// editor reads it; each new list screen resets the filter.
		initFilter();
		setContentView(R.layout.activity_requests_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.requestsListToolBar);
		setSupportActionBar(toolbar);
	}

	public boolean showPerimeter() {
		return true;
	}

	public void initFilter() {
		filter = new FilterStatusAndServices(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_find, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.title:
			// Sets RESULT_OK before going back, for any caller that started this screen for a
			// result.
			setResult(RESULT_OK);
			onBackPressed();
			break;
		case android.R.id.home:
			setResult(RESULT_OK);
			onBackPressed();
			break;
		// The editor writes straight into the static filter.
		case R.id.search:
			Intent intent = new Intent(this, FilterEditorActivity.class);
			startActivity(intent);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	public IssuesAdapter getIssuesAdapter() {
		// Created lazily; the adapter holds this activity's requests list object itself.
		if (issuesAdapter == null) {
			issuesAdapter = new IssuesAdapter(getSupportFragmentManager(),
					requests);
		}
		return issuesAdapter;
	}

	public void initView() {
		// Guarded so the pager and tabs are wired only once; a second call does nothing.
		if (issuesAdapter == null) {
			updateCountTextViews();

			pager = (ViewPager) findViewById(R.id.content_pager_issues);
			issuesAdapter = getIssuesAdapter();
			pager.setAdapter(issuesAdapter);
			pager.setAlwaysDrawnWithCacheEnabled(false);
			pager.setWillNotCacheDrawing(true);
			// A limit of 3 covers both other tabs, so all three fragments stay created and
			// updateData can reach each one.
			pager.setOffscreenPageLimit(3);

			// Attach the tabs once the pager has its adapter
			SlidingTabLayout sTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			// The tabs take their titles from the adapter, so they are attached after setAdapter.
			sTabs.setViewPager(pager);
		}
	}

	public void updateData() {
		// Needs initView or getIssuesAdapter to have run first, as issuesAdapter is null until
		// then; the getters create any fragment not yet made.
		issuesAdapter.getListFragment().updateListView(requests);
		issuesAdapter.getGridFragment().updateGridView(requests);
		issuesAdapter.getMapFragment().updateMapView(requests);
		updateCountTextViews();
	}

	public void updateCountTextViews() {
		int inProgressCount = 0;
		int solvedCount = 0;
		int totalCount = 0;

		// Example: statuses progress, validation, closed and open give a total of 4, 2 in progress
		// and 1 solved; rejected also counts as solved, and a null list shows 0 everywhere. Every
		// status must be non-null, since equals is called on it.
		if (requests != null) {
			totalCount = requests.size();
			for (Request request : requests) {
				if (request.getStatus().equals(Request.STATUS_PROGRESS)
						|| request.getStatus().equals(Request.STATUS_VALIDATION)) {
					inProgressCount++;
				}
				if (request.getStatus().equals(Request.STATUS_CLOSED)
						|| request.getStatus().equals(Request.STATUS_REJECTED)) {
					solvedCount++;
				}
			}
		}

		Button totalCountTextView = (Button) findViewById(R.id.totalCountTextView);
		Button inProgressCountTextView = (Button) findViewById(R.id.inProgressCountTextView);
		Button solvedCountTextView = (Button) findViewById(R.id.solvedCountTextView);

		totalCountTextView.setText(String.valueOf(totalCount));
		inProgressCountTextView.setText(String.valueOf(inProgressCount));
		solvedCountTextView.setText(String.valueOf(solvedCount));
	}
	
	public class IssuesAdapter extends FragmentPagerAdapter {

		public final List<Request> requests_in;
		private RequestsListFragment listFragment;
		private RequestsMapFragment mapFragment;
		private RequestsGridFragment gridFragment;

		/**
		 * The two-argument constructor leaves near false and userLocation null; both go to the
		 * list fragment, and near also goes to the map.
		 */
		final boolean near;
		Location userLocation;

		IssuesAdapter(FragmentManager fm, List<Request> requests_in) {
			super(fm);
			this.requests_in = requests_in;
			near = false;
		}

		IssuesAdapter(FragmentManager fm, List<Request> requests_in,
				final boolean near, final Location userLocation) {
			super(fm);

			this.requests_in = requests_in;
			this.near = near;
			this.userLocation = userLocation;
		}

		/**
		 * Each lazy getter creates its fragment once and keeps it, so getItem and updateData use
		 * the same instance; the list and grid fragments report reloads to this activity.
		 */
		public RequestsListFragment getListFragment() {
			if (listFragment == null) {
				listFragment = RequestsListFragment.newInstance(this.requests_in,
						near, userLocation);
				listFragment.setReloadDelegate(RequestAbstractListActivity.this);
			}
			return listFragment;
		}

		public RequestsMapFragment getMapFragment() {
			if (mapFragment == null) {
				mapFragment = RequestsMapFragment.newInstance(this.requests_in,
						near, showPerimeter());
			}
			return mapFragment;
		}

		public RequestsGridFragment getGridFragment() {
			if (gridFragment == null) {
				gridFragment = RequestsGridFragment.newInstance(this.requests_in);
				gridFragment.setReloadDelegate(RequestAbstractListActivity.this);
			}
			return gridFragment;
		}

		/**
		 * The pager takes back the tabs the fragment manager restored (after a rotation) without
		 * calling getItem, so the cache is filled here with the tabs it shows, which report to
		 * this activity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
			case 0:
				listFragment = (RequestsListFragment) fragment;
				listFragment.setReloadDelegate(RequestAbstractListActivity.this);
				break;
			case 1:
				mapFragment = (RequestsMapFragment) fragment;
				break;
			case 2:
				gridFragment = (RequestsGridFragment) fragment;
				gridFragment.setReloadDelegate(RequestAbstractListActivity.this);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at three tabs; positions 0, 1 and 2 are list, map and grid, matching
			// instantiateItem and getPageTitle.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;

			switch (position) {
			case 0:
				fragment = getListFragment();
				break;
			case 1:
				fragment = getMapFragment();
				break;
			case 2:
				fragment = getGridFragment();
				break;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String tabTitle = null;
			switch (position) {
			case 0:
				tabTitle = getString(R.string.requests_tab_1);
				break;
			case 1:
				tabTitle = getString(R.string.requests_tab2);
				break;
			case 2:
				tabTitle = getString(R.string.requests_tab_3);
				break;
			}

			return tabTitle;
		}
	}

	/**
	 * Does nothing by default; it is the callback the list and grid fragments receive as their
	 * reload delegate, for subclasses to override.
	 */
	@Override
	public void reloadRequests() {
	}
}
