/*
 * Shows the five most recent news entries as swipeable zoom-transition pages. Each page is a
 * NewsViewFragment with its category banner enabled, and the pager starts at the index passed in
 * CURRENT_ENTRY. The share item builds an ACTION_SEND intent for whichever entry the pager
 * currently shows, attaching its disk-cached image when that lookup succeeds. Up or home leaves
 * through Utils.finishWithResult.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewsViewFrontActivity extends BaseActionBarActivity {

	/**
	 * Intent extra holding the starting position within getLastFiveEntries; read with -1 when
	 * absent.
	 */
	public static final String CURRENT_ENTRY = "com.zenvemex.iyc.intent.current.entry";
	List<NewsEntry> entries;
	private ViewPager mViewPager;
	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_alerts);

		mViewPager = (ViewPager) findViewById(R.id.swipe_view);
		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.news_front));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// On Gingerbread and below the bar is made white and the title is wrapped in a font tag so
		// it renders black.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			// if below Honeycomb
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.news_front) + "</font>"));
		}

		entries = NewsEntry.getLastFiveEntries();

		// The index refers to positions in the list just loaded. ViewPager clamps a missing -1 to
		// the first page.
		int entryIndex = getIntent().getIntExtra(CURRENT_ENTRY, -1);

		EntryPagerAdapter entryAdapter = new EntryPagerAdapter(getSupportFragmentManager(), entries);
		mViewPager.setAdapter(entryAdapter);

		mViewPager.setCurrentItem(entryIndex);

		mViewPager.setPageTransformer(true, new ReaderViewPagerTransformer(ReaderViewPagerTransformer.TransformType.ZOOM));
		// Four pages kept on each side of the current one covers all five entries, so no page is
		// destroyed while swiping.
		mViewPager.setOffscreenPageLimit(4);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.title:
		case android.R.id.home:
			Utils.finishWithResult(this);
			break;

		case R.id.action_share:
			// With no entries there is nothing to share.
			if (!entries.isEmpty())
				startActivity(Intent.createChooser(getDefaultIntent(), getString(R.string.news_share_text)));
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The subject is the title and the text is title, newline, URL and a fixed suffix. The stream
	 * is the disk-cache file for the entry's image; if that lookup throws, the type falls back to
	 * text/plain and only text is shared.
	 */
	private Intent getDefaultIntent() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("*/*");
		// The pager position indexes entries directly because the adapter was built on this same
		// list.
		NewsEntry entry = entries.get(mViewPager.getCurrentItem());
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, entry.getTitle());
		try {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ImageLoader.getInstance().getDiskCache().get(entry.getImage())));
		} catch (Exception e) {
			intent.setType("text/plain");
		}
		intent.putExtra(android.content.Intent.EXTRA_TEXT, entry.getTitle() + "\n" + entry.getUrl() + " Desde MTC: www.newsapp.example");

		return intent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_notice_front, menu);
		return super.onCreateOptionsMenu(menu);
	}

	void finishWithResult() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Card adapter for pager
	 */
	public static class EntryPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The same list instance the activity holds, so pager positions and entries indexes match.
		 */
		List<NewsEntry> entries;

		public EntryPagerAdapter(FragmentManager fm, List<NewsEntry> entries) {
			super(fm);
			this.entries = entries;
		}

		public void setEntries(ArrayList<NewsEntry> entries) {
			if (entries == null) {
				this.entries = new ArrayList<NewsEntry>();
			}
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list reports zero pages.
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment per page, always with the category banner shown.
			return NewsViewFragment.newInstance(entries.get(position), true);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page fragment is removed through its own FragmentManager in a separately
			// committed transaction before the base-class handling runs.
			FragmentManager manager = ((Fragment) object).getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment) object);
			trans.commit();

			super.destroyItem(container, position, object);
		}

	}
}
