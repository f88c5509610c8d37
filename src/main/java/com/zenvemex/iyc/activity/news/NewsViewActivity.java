/*
 * Shows one news category's entries as swipeable pages, with a toolbar spinner for switching
 * between the current jurisdiction's categories. onCreate reads the category and starting position
 * from the launching intent, fills the spinner, and calls reloadCategoryData. That method
 * recolours the toolbar and status bar, queries the category's entries again, and installs a fresh
 * pager adapter. Switching category through the spinner or the navigation callback resets the
 * position to 0 and reloads. Going back returns the last category shown as the activity result.
 */
package com.zenvemex.iyc.activity.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.CategoryNavigationAdapter;
import com.zenvemex.iyc.custom.ReaderViewPagerTransformer;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;

import java.util.List;

/**
 * Activity to view pages with news entries
 */
public class NewsViewActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {
	
	/** Selected entry position param **/
	public static final String PARAM_ENTRY_POSITION = "com.zenvemex.iyc.intent.entry.position";
	
	/** The {@link android.support.v4.view.ViewPager} that shows the news entry pages
	 */
	private ViewPager mViewPager;
	/** News categories **/
	private List<NewsCategory> categories;	
	/** Selected {@link com.zenvemex.iyc.model.database.entity.NewsCategory} **/
	private NewsCategory currentCategory;
	/** Custom layout Spinner for categories selection **/
	Spinner toolbarSpinner;
	/** Custom layout Toolbar for action bar **/
	Toolbar actionBar;
	/** Category news entries **/
	List<NewsEntry> entries;
	/** Current selected entry position **/
	private int entryPosition;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_view);
				
		mViewPager = (ViewPager) findViewById(R.id.swipe_view);

		final ProgressDialog progressDialog = new ProgressDialog(this); 
		progressDialog.setMessage(getString(R.string.wait)); 
		progressDialog.setCancelable(true); 
		actionBar = (Toolbar) findViewById(R.id.toolbar);
		toolbarSpinner = (Spinner) findViewById(R.id.toolbarSpinner);
		setSupportActionBar(actionBar);
		actionBar.setTitle("");
		actionBar.setNavigationIcon(R.drawable.back_button_news_view);
		if (progressDialog.isShowing()) 
			progressDialog.dismiss();
		
		// The launching intent must carry a category under PARAM_CATEGORY: it is dereferenced just
		// below and in reloadCategoryData. The position defaults to 0, the first page.
		currentCategory = getIntent().getParcelableExtra(NewsMainActivity.PARAM_CATEGORY);
		entryPosition = getIntent().getIntExtra(PARAM_ENTRY_POSITION,0);
		categories = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController
				.getCurrentJurisdiction().getJurisdiction_id(),true);
		
		CategoryNavigationAdapter categoryNavigationAdapter = new CategoryNavigationAdapter(this, categories);
		entries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());
		final EntryPagerAdapter entryAdapter = new EntryPagerAdapter(getSupportFragmentManager(), entries);

		// Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(entryAdapter);
		mViewPager.setPageTransformer(true, new ReaderViewPagerTransformer(ReaderViewPagerTransformer.TransformType.ZOOM));
		mViewPager.setOffscreenPageLimit(4); // Keep up to 4 pages on each side

		toolbarSpinner.setAdapter(categoryNavigationAdapter);
		// On this first call entryPosition still holds the intent's value, so the pager opens on
		// the chosen entry.
		reloadCategoryData();

		toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final NewsCategory newsCategory = categories.get(position);
				// Reloading only when the category differs keeps entryPosition. When the spinner
				// reports the category already on show, for example after the setSelection call
				// below, the intent's starting page is not reset to 0.
				if(!newsCategory.equals(currentCategory)){
					currentCategory = newsCategory;
					entryPosition = 0;
					reloadCategoryData();

				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// The spinner row is found by equals against the intent's category. If no row matches,
		// indexOf gives -1.
		toolbarSpinner.setSelection(categories.indexOf(currentCategory));
		if (progressDialog.isShowing()) 
			progressDialog.dismiss();
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	/**
	 * This repeats the spinner listener's logic for action-bar navigation and reports every
	 * selection as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(int newsCategoryPosition, long itemId) {

		final NewsCategory newsCategory = categories.get(newsCategoryPosition);
		if(!newsCategory.equals(currentCategory)){
			currentCategory = newsCategory;
			entryPosition = 0;
			reloadCategoryData();
		}
		

		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.main_notice, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items handled here return true. All others return whatever the superclass decides.
		boolean returnValue = true;
		
		switch (item.getItemId()) {
		case android.R.id.title:      
	      case android.R.id.home:
	    	  onBackPressed();
	         break;	    
		case  R.id.action_share:
			
			// A category without entries has nothing to share.
			if (!entries.isEmpty())
				startActivity(Intent.createChooser(getDefaultIntent(),  getString(R.string.news_share_text)));
			
			break;
	    default: returnValue = super.onOptionsItemSelected(item);
	}
	
		return returnValue;
	}

	/**
	 * Return an Intent to share plain text
	 */
	private Intent getDefaultIntent(){
		
		  final Intent intent = new Intent(Intent.ACTION_SEND);
		  // The pager's adapter is built on this same entries list, so the current page index is a
		  // valid position in it. The caller only gets here with a non-empty list.
		  final NewsEntry currentEntry = entries.get(mViewPager.getCurrentItem());
		  intent.putExtra(Intent.EXTRA_SUBJECT, currentEntry.getTitle());		  
		  intent.setType("text/plain");
		  intent.putExtra(Intent.EXTRA_TEXT, currentEntry.getTitle() + "\n"+ currentEntry.getUrl() + " Desde MTC: www.cityapp.example"); // Dont replace "MTC" for app name if it was modified in resources		  
		  return intent;		
		 
	}
	
	@Override
	public void onBackPressed() {
		// The result carries the category shown last, so the caller knows which category the user
		// ended on.
		final Intent intent = new Intent();
		intent.putExtra(NewsMainActivity.PARAM_CATEGORY, currentCategory);
        setResult(RESULT_OK, intent);       
         
		// setResult is called first because the superclass finishes the activity, and a result set
		// after that would not be delivered.
		super.onBackPressed();
	}
	
	/**
	 * Applies currentCategory to the screen: toolbar colour, status-bar colour, entries, and pager
	 * position. Callers set currentCategory and entryPosition before calling it.
	 */
	public void reloadCategoryData(){

		// getColor gives a colour that Color.parseColor accepts, the button colour for a missing
		// or malformed one.
		final ColorDrawable color = new ColorDrawable(android.graphics.Color.parseColor(currentCategory.getColor()));
		actionBar.setBackgroundDrawable(color);
		actionBar.setTitle(" ");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setStatusBarColor exists only from Lollipop on, so older devices keep their default
			// status bar. The bar gets the category colour darkened by 0.12.
			getWindow().setStatusBarColor(ApplicationController.darken(android.graphics.Color.parseColor(currentCategory.getColor()), 0.12));
		}
		// Entries are read again on each call. A new adapter then replaces the old one, so the
		// pager starts over on the new list.
		entries = NewsEntry.getNewsEntryWithCategoryId(currentCategory.getCategory_id());
		final EntryPagerAdapter entryAdapter = new EntryPagerAdapter(getSupportFragmentManager(), entries);

		mViewPager.setAdapter(entryAdapter);
		
		/* If we come from the front news activity, set the position to the selected news entry */
		if (entryPosition != -1 && entryPosition < entries.size()) {			
			mViewPager.setCurrentItem(entryPosition,false);
		}


	}
	
	
	 /**
	 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding
	 * to one of the sections/tabs/pages.
	 */

	public static class EntryPagerAdapter extends FragmentStatePagerAdapter{
		/**
		 * The adapter keeps a reference to the activity's list rather than its own copy.
		 */
		List<NewsEntry> entries;
		public EntryPagerAdapter(FragmentManager fm, List<NewsEntry> entries) {
			super(fm);
			this.entries = entries;
		}

		public int getCount() {		
			// A null list gives zero pages instead of failing.
			return entries == null ? 0 : entries.size();
		}

		public Fragment getItem(int position) {
			
			return NewsViewFragment.newInstance(entries.get(position), false);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's fragment is removed through its own manager in a separate, immediately
			// committed transaction. Only after that does the superclass handle the same page.
			final FragmentManager manager = ((Fragment) object).getFragmentManager();
			final FragmentTransaction trans = manager.beginTransaction();
			trans.remove((Fragment) object);
			trans.commit();

			super.destroyItem(container, position, object);
			
		}
	}


	
	
}
