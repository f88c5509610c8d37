/*
 * Lists the news entries of one category, chosen in a toolbar spinner, with pull-to-refresh and a
 * refresh menu item. The category arrives in the PARAM_CATEGORY extra or back from a
 * NewsViewActivity result. reloadCategoryData recolours the toolbar and status bar and reloads
 * that category's entries from the local database into the list. updateNews asks NewsService to
 * fetch the category, cancelling any fetch in flight, and reloads local data when the fetch
 * succeeds. Tapping a row opens NewsViewActivity at that position and waits for its result.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.CategoryNavigationAdapter;
import com.zenvemex.iyc.adapter.NewsListAdapter;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NewsViewListActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {

	List<NewsCategory> categories;
	private NewsCategory currentCategory;
	ListView listViewNews;
	List<NewsEntry> mEntries;
	Toolbar actionBar;
	/**
	 * Set while a fetch runs and cleared in its completion handler, so non-null means a fetch is
	 * in progress.
	 */
	AsyncTask<Void, Void, Void> mUpdateNewsAsyncTask;
	private PullToRefreshLayout pullToRefreshLayout;
	Spinner toolbarSpinner;
	protected CategoryNavigationAdapter categoryNavigationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_view_list);
		this.pullToRefreshLayout = (PullToRefreshLayout) this.findViewById(R.id.ptr_layout_list);

		actionBar = (Toolbar) findViewById(R.id.toolbar);
		toolbarSpinner = (Spinner) findViewById(R.id.toolbarSpinner);
		setSupportActionBar(actionBar);
		actionBar.setTitle(" ");
		actionBar.setNavigationIcon(R.drawable.back_button);

		// Every child can start a pull, and each pull goes through refreshStarted.
		ActionBarPullToRefresh.from(this).options(Options.create().scrollDistance(.75f).minimize(1000).build()).allChildrenArePullable().listener(new OnRefreshListener() {

			@Override
			public void onRefreshStarted(View view) {
				refreshStarted(view);
			}
		}).setup(pullToRefreshLayout);

		// Categories for the current jurisdiction; spinner positions map directly to indexes in
		// this list.
		categories = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);

		// Spinner Adapter
		categoryNavigationAdapter = new CategoryNavigationAdapter(this, categories);

		// Spinner
		toolbarSpinner.setAdapter(categoryNavigationAdapter);
		// Must be set before reloadCategoryData, which reads its colour and id.
		currentCategory = getIntent().getParcelableExtra(NewsMainActivity.PARAM_CATEGORY);
		reloadCategoryData();

		toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				NewsCategory newsCategory = categories.get(position);
				// Choosing the category already shown neither reloads nor fetches; the comparison
				// relies on NewsCategory.equals.
				if (!newsCategory.equals(currentCategory)) {
					currentCategory = newsCategory;
					reloadCategoryData();
					updateNews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Points the spinner at the incoming category; any selection callback this fires finds it
		// equal to currentCategory and does nothing.
		toolbarSpinner.setSelection(categories.indexOf(currentCategory));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned intent carries the category the detail screen ended on, and the list
		// switches to it.
		currentCategory = data.getParcelableExtra(NewsMainActivity.PARAM_CATEGORY);
		reloadCategoryData();
		toolbarSpinner.setSelection(categories.indexOf(currentCategory));
	}

	public void refreshStarted(View view) {
		// Without a connection the user sees an error toast and the refresh indicator is ended at
		// once instead of spinning.
		if (!ConnectivityUtils.haveNetworkConnection(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
			pullToRefreshLayout.setRefreshComplete();
		} else {
			updateNews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_view_list, menu);
		menu.findItem(R.id.action_refresh_news_list).setIcon(R.drawable.ic_action_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.title:
		case android.R.id.home:
			Utils.finishWithResult(this);
			break;

		case R.id.action_refresh_news_list:
			updateNews();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		NewsCategory newsCategory = categories.get(position);
		if (!newsCategory.equals(currentCategory)) {
			currentCategory = newsCategory;
			reloadCategoryData();
			updateNews();
		}
		return true;
	}

	public void updateNews() {
		// The indicator is turned off in the completion handler whether or not the fetch
		// succeeded.
		pullToRefreshLayout.setRefreshing(true);

		// Only one fetch runs at a time: an earlier one is cancelled, with interruption allowed.
		if (mUpdateNewsAsyncTask != null) {
			mUpdateNewsAsyncTask.cancel(true);
		}

		mUpdateNewsAsyncTask = NewsService.updateNewsCategory(currentCategory, new ServiceUtils.CompletionHandler() {

			@Override
			public void call(boolean success) {
				pullToRefreshLayout.setRefreshComplete();
				if (success) {
					// Only a successful fetch rereads the database; after a failure the current
					// list stays as it is.
					reloadCategoryData();
				}
				mUpdateNewsAsyncTask = null;
			}
		});
	}

	public void reloadCategoryData() {
		// The category colour fills the toolbar, and on Lollipop and later a version darkened by
		// 0.12 fills the status bar.
		ColorDrawable color = new ColorDrawable(Color.parseColor(currentCategory.getColor()));
		actionBar.setBackgroundDrawable(color);
		actionBar.setTitle(" ");
		
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ApplicationController.darken(Color.parseColor(currentCategory.getColor()), 0.12));
		}

		mEntries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());
		reloadListView();
	}

	private void reloadListView() {
		// The list view is set up lazily on the first reload; its adapter is created once and
		// later only refreshed with new entries and category.
		if (listViewNews == null) {
			setUpListView();
		}

		mEntries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());

		if (listViewNews.getAdapter() == null) {
			NewsListAdapter newsListAdapter = new NewsListAdapter(this, currentCategory, mEntries, categories);
			listViewNews.setAdapter(newsListAdapter);
		} else {
			((NewsListAdapter) listViewNews.getAdapter()).refresh(mEntries, currentCategory);
		}

	}

	private void setUpListView() {
		listViewNews = (ListView) findViewById(R.id.listViewNewList);

		listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsViewListActivity.this, NewsViewActivity.class);
				intent.putExtra(NewsMainActivity.PARAM_CATEGORY, currentCategory);
				// The row position is passed so NewsViewActivity can open the same entry within
				// the category.
				intent.putExtra(NewsViewActivity.PARAM_ENTRY_POSITION, position);

				startActivityForResult(intent, 0);
			}
		});
	}
}
