package com.zenvemex.iyc.activity.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.NewsGridAdapter;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.ConnectivityUtils;
import com.zenvemex.iyc.util.ExpandableHeightGridView;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/** Activity to main News screen
 */
public class NewsMainActivity extends BaseActionBarActivity implements ActionBar.OnNavigationListener {
	
	/* Constants */
	/** Wait time **/
	static final int WAITTIME = 2000; //miliseconds
	/** Request news categories code **/
	public static final int REQUEST_CATEGORIES = 1005;
	/** Selected category param **/
	public static final String PARAM_CATEGORY = "com.zenvemex.iyc.intent.category";
	
	/** Current different categories **/
	private List<NewsCategory> newsCategoryList;
	/** Current activity **/
	Context context = this;
	/** Categories GridView for subscriptions **/
	ExpandableHeightGridView gridView;
	/** Header Layout **/
	ViewGroup header;
	/** Thread to display news entries in header layout **/
	HeaderThread thread;
	/** PullToRefresh layout to update list **/
	private PullToRefreshLayout ptrLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_news_main_2);
		ptrLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);
	    ActionBarPullToRefresh.from(this)
	            .options(Options.create().scrollDistance(0.75f).minimize(1000).build())
	            .allChildrenArePullable()
	            .listener(new OnRefreshListener() {
	                @Override
	                public void onRefreshStarted(View view) {
	                	refreshStarted(view);
	                }
	            })
	            .setup(ptrLayout);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_news_list));
		
		// This title replaces the one set just above, so only R.string.news is shown.
		actionBar.setTitle(this.getResources().getString(R.string.news));

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setBackgroundDrawable(null);
		addHeader();

		// The scroll is posted so it runs after layout; calling it directly could act before the
		// content has a height.
		scrollToTop();		
		reloadGridView();
		
		// If we dont have categories subscribed, start NewsCategoriesActivity
		if(ApplicationController.getCurrentJurisdiction().getSubscribedNewsCategory().size() == 0){
			Intent intent = new Intent(context, NewsCategoriesActivity.class);
			startActivityForResult(intent, REQUEST_CATEGORIES);
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		// The thread is created once and survives pauses. Here it is only resumed, and onDestroy
		// kills it.
		if(thread == null) {
			thread = new HeaderThread();
			thread.start();
		}else
			thread.setPaused(false);		
				
		// A resume honours the last-update check, while pull-to-refresh and the menu refresh pass
		// false to force the update.
		reloadData(true);
	}

	@Override
	public void onPause() {		
		if(thread != null)
			thread.setPaused(true);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(thread != null) {
			thread.kill();
			thread = null;	
		}
		super.onDestroy();
	}
	
	/** On pull to refresh start, if Internet connection is available updates the screen otherwise show an error toast
	 * 
	 * @param view PullToRefreshLayout view to update
	 */
	public void refreshStarted(View view){		
		// Without a connection, reloadData is not called, so its callback cannot end the refresh.
		// The indicator must be completed here.
		if(!ConnectivityUtils.haveNetworkConnection(getApplicationContext())){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
			ptrLayout.setRefreshComplete();
			return;
		}	
		reloadData(false);
	}
	
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_view_list, menu);	
		return super.onCreateOptionsMenu(menu);			
	}
	
	/** Scrolls the scrollview to top of the screen
	 * 
	 */
	private void scrollToTop(){
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewNewsMain);
        scrollView.post(new Runnable() {   
            public void run() { 
                scrollView.fullScroll(View.FOCUS_UP);
            } 
    });
	}
	
	/** If there are no categories subscribed to show, hides the header
	 * 
	 */
	private void checkHeader(){

		// newsCategoryList must already be set, which reloadGridView does before calling this.
		if(newsCategoryList.size() == 0){
			header.setVisibility(View.GONE);
		}else{
			header.setVisibility(View.VISIBLE);
		}
	}
	
	/** Refresh the GridView with subscribed categories passed
	 * 
	 */
	private void reloadGridView() {
		if(gridView == null){
			setUpGridView();
		}
		newsCategoryList = NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id(), true);
		// The adapter is created on the first load and refreshed with the new list afterwards.
		if(gridView.getAdapter() == null){
			NewsGridAdapter newsGridAdapter = new NewsGridAdapter(this, newsCategoryList);
			gridView.setAdapter(newsGridAdapter);
		}else{
			((NewsGridAdapter) gridView.getAdapter()).refresh(newsCategoryList);
		}
		checkHeader();
	}
	
	/** Sets up the GridView
	 * 
	 */
	private void setUpGridView() {
		gridView = (ExpandableHeightGridView) findViewById(R.id.header_grid_view_news_main);
		
		gridView.setExpanded(true);
	}
	
	/** Handle activity result
	 * 
	 */
	@Override		
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case NewsMainActivity.REQUEST_CATEGORIES:			
				// Any result other than OK from the category picker closes this screen. OK
				// rebuilds the grid and restarts the header thread for the new subscriptions.
				if(resultCode == RESULT_OK){			
					scrollToTop();			
					reloadGridView();
					// After a recreation the result comes before onResume has made the thread.
					if(thread != null)
						thread.kill();
					thread = new HeaderThread();
					thread.start();					
				}else{
					finish();		
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
			case android.R.id.title:
			case android.R.id.home:
				Utils.finishWithResult(this);
				break;
			case R.id.action_refresh_news_list:			
				// The indicator is shown by hand here; the reloadData callback completes it.
				ptrLayout.setRefreshing(true);
				reloadData(false);
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}	
	
	/** Adds the onClick listener for the header layout to start a new activty NewsViewFrontActivity
	 * 
	 */
	public void addHeader() {
		header = (RelativeLayout) findViewById(R.id.header_container_2);
		final TextView textHeader = (TextView) findViewById(R.id.textViewHeader_2);
		final Typeface robotoThinTypeFace = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
		textHeader.setTypeface(robotoThinTypeFace);

		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intentView = new Intent(getApplicationContext(), NewsViewFrontActivity.class);
				// run() advances the index right after posting an entry, so the entry on show is
				// the one before it.
				intentView.putExtra(NewsViewFrontActivity.CURRENT_ENTRY, Math.max(0, thread.getCurrentEntryIndex() - 1));
				startActivity(intentView);
			}
		});
		
	}
	
	/** Reload data from web server to get new news entries and updates categories floor
	 *  Dont check for last update if pull to refresh was used
	 */
	public void reloadData(final boolean checkLastUpdate) {
		NewsService.updateNewsCategoriesForCurrentJurisdiction(checkLastUpdate, new ServiceUtils.CompletionHandlerWithError () {			
			public void call (boolean success, GsonOpen010Error error) {	
				// A screen closed while the update ran gets nothing, so no header thread starts
				// after onDestroy has killed it.
				if(isDestroyed())
					return;
				// The refresh indicator is completed, and the grid is reloaded, whether or not the
				// update succeeded.
				if(ptrLayout != null){
					ptrLayout.setRefreshComplete();
				}
				reloadGridView();
				if(thread == null) {
					thread = new HeaderThread();
					thread.start();
				}else
					thread.reloadLastNewsEntries();
				
				// If there are network errors, show a toast
				if(!success){
					// A failed update shows a loading error when online and a connection-needed
					// message when offline.
					if(ConnectivityUtils.haveNetworkConnection(getApplicationContext())){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_entries), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_needed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});	
	}	
	
	
	/** Thread to show in the header layout news entries with pictures
	 * 
	 * 
	 */
	public class HeaderThread extends Thread {		
		
		private List<NewsEntry> mEntries;
		int currentEntryIndex = 0;
		private volatile boolean mAlive = true;
	    private volatile boolean mPaused = false;
	    
	    /** Constructor of a HeaderThread
	     * 
	     */
		public HeaderThread() {			
			// Entries are loaded here so that mEntries is non-null before run() first reads it.
			reloadLastNewsEntries();			
		}
		
		public void run() {
			try {
				// The views are looked up once from the worker thread. They are only changed
				// inside runOnUiThread blocks.
				final RelativeLayout headerLayout = (RelativeLayout) header.findViewById(R.id.header_container_2);
				final TextView title = (TextView) header.findViewById(R.id.textViewTitleFrontNews);
				final TextView letterCategory = (TextView) header
						.findViewById(R.id.textViewLetterCategory);
				final ImageView image = (ImageView) header.findViewById(R.id.imageViewFrontNews);
	            runOnUiThread(new Runnable() {  
	            	 public void run(){
	            		 final Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
	            		 letterCategory.setTypeface(typeFace); 
	            		
	            	 }
	            });
				// While paused the loop only yields, without sleeping. It resumes on the next pass
				// after setPaused(false).
				while (mAlive) {
					if(mPaused)
						Thread.yield();
					else {
						if(!mEntries.isEmpty()) {
							// The index wraps back to 0 once it reaches the list size. With five
							// entries it shows 0 to 4 and then starts again at 0. The test is an
							// equality, so the index must never be left above the size.
							if (currentEntryIndex == mEntries.size())
								currentEntryIndex = 0;
							final NewsEntry entry = mEntries.get(currentEntryIndex);
							// The category lookup happens on the worker thread, before the UI
							// update is posted.
							final NewsCategory newsCategory = NewsCategory.getCategoryWithNewsSourceId(entry.getNewsSourceId());
							/* Run Main Thread */
							runOnUiThread(new Runnable() {							
								public void run(){ 
									// The previous title and image are cleared, and any pending
									// image load is cancelled. Without this, a late load for the
									// old entry could land on the view.
									title.setText("");
									image.setImageDrawable(null);
									// Clear by default the ImageLoader Display Task and the ImageView for the image					
									ImageLoader.getInstance().cancelDisplayTask(image);
		
									if (newsCategory.getColor() != null)
										headerLayout.setBackgroundColor(Color.parseColor(newsCategory.getColor()));
		
									// This requires a category name of at least one character;
									// substring(0, 1) throws on an empty name.
									letterCategory.setText(newsCategory.getName().substring(0, 1));
		
									if (entry.getTitle() != null) {
										title.setText(entry.getTitle());
									} 
									
									if (entry.getImage() != null && URLUtil.isValidUrl(entry.getImage())) {
										image.setVisibility(View.VISIBLE);
										ImageLoader.getInstance().displayImage(entry.getImage(), image);
										// The 3000 ms fade-in fits inside the 5000 ms slot of each
										// entry.
										AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f); 
										animation.setDuration(3000); 
										animation.setFillAfter(true); 
										image.startAnimation(animation);	
									} else {
										ImageLoader.getInstance().cancelDisplayTask(image);
										image.setImageDrawable(null);
									}
		
								}
		
							});					
							
							// The index moves on only after the update is posted. From here until
							// the next pass, getCurrentEntryIndex returns the entry that will be
							// shown next.
							currentEntryIndex++;		
						}
						// Each entry stays for 5000 ms, so five entries take 25 s per cycle. The
						// sleep also runs when the list is empty, so new entries are picked up
						// within 5 s.
						Thread.sleep(5000);						
					}
				}
			}
			catch(InterruptedException e) {
				Log.e("Thread", "hilo interrumpido");
			}
		}
		
		/** Returns current index of entry of the news list
		 * 
		 * @return Current index of news list
		 */
		public int getCurrentEntryIndex (){
			return currentEntryIndex;
		}
		
		/** Reloads news entries to show in the header while categories are updated
		 * 
		 */
		public void reloadLastNewsEntries (){
			// The index is reset together with the list swap so that it stays within the new list,
			// which may be shorter than the old one.
			currentEntryIndex = 0;
			mEntries = NewsEntry.getLastFiveEntries(); 			
		}
		
		/** Pause the thread
		 * 
		 * @param paused Set to true if want to pause and false otherwise
		 */
		public void setPaused(boolean paused) {
			mPaused = paused;			
		}
		
		/** Kill the thread
		 * 
		 */
		public void kill() {
			// Clearing mPaused as well lets a paused loop reach the mAlive check and exit, instead
			// of staying in the yield branch.
			mAlive = false;
			mPaused = false;
		}
	}	
	
}
