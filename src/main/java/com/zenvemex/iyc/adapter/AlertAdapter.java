/*
 * Builds the alert list rows: title, category label, thumbnail and unread marker, plus buttons for
 * directions, adding a calendar event, sharing and removal, with a case-insensitive title filter.
 * Two lists work together. alerts is the master set the filter searches, and filteredData is what
 * getCount, getItem and getView show. A search goes through performFiltering(CharSequence), which
 * resets to alerts for an empty query and otherwise runs CommuniquesFilter, whose publishResults
 * swaps in a new filteredData. The device's last known location is read once at construction and
 * used as the start point of every directions request.
 */
package com.zenvemex.iyc.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.custom.PointsColored;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.util.slide.AbstractSlideExpandableListAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AlertAdapter extends ArrayAdapter<Alert> implements ListAdapter, Filterable {
    private final int layoutResourceId;

    private final Context context;

    /**
     * One filter instance is shared by the search path and by getFilter.
     */
    private final CommuniquesFilter mFilter = new CommuniquesFilter();
    /**
     * Master list: the filter reads it, and removal and refresh change it.
     */
    private List<Alert> alerts;
    /**
     * Visible list: getCount, getItem and getView read only this one.
     */
    private List<Alert> filteredData;

    DisplayImageOptions optionsThumb;
    /**
     * Stays null when no provider has a last fix, and is not refreshed after construction.
     */
    Location location = null;

    /**
     * Used only to find the wrapping adapter whose expanded row is collapsed on removal.
     */
    ListView listView;

    public AlertAdapter(Context context, List<Alert> data, ListView listView) {
	super(context, R.layout.row_alert_item, data);
    	this.context = context;
    	this.listView = listView;
	this.layoutResourceId = R.layout.row_alert_item;
	// A copy, so inserts into filteredData do not reach alerts until an empty query makes both
	// fields point at this same list.
	this.alerts = new ArrayList<Alert>(data);
	// Not copied: until the first filter result arrives, inserts and removals also change the
	// caller's list, which was also handed to the superclass.
	this.filteredData = data;
    	
        // Thumbnails are cached in memory and on disk after a 1000 ms delay, with one placeholder
        // for loading, failure and empty URIs, RGB_565 bitmaps and a 300 ms fade-in.
        optionsThumb = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .delayBeforeLoading(1000)
                .showImageOnLoading(R.drawable.no_image_cuad)
                .showImageOnFail(R.drawable.no_image_cuad)
                .showImageForEmptyUri(R.drawable.no_image_cuad)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .considerExifParams(true)
                .build();

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // false also lists disabled providers, and the loop keeps the first non-null last-known
        // fix in the order the manager returns.
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            location = lm.getLastKnownLocation(provider);
            if (location != null) break;
        }
    }

    /**
     * Public search entry point, not the Filter override. A null or empty query resets
     * synchronously, and any other text filters in the background with the result shown later.
     */
    public void performFiltering(CharSequence constraint) {
        if (constraint == null || constraint.length() == 0) {
            // No filter implemented we return all the list
        	filteredData = alerts;
            notifyDataSetChanged();
        }
        else {
            // We perform filtering operation
            mFilter.filter(constraint);
        }
    }


    @Override
    public Alert getItem(int position)
    {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void remove(final int position) {
	    // Positions at or beyond getCount are ignored, and the position must not be negative.
	    if(position < getCount()) {
	        Alert item = getItem(position);
	        removeByObject(item);
	    }
    }

    /**
     * The item leaves both lists and is flagged hidden before the list redraws, and an absent item
     * is simply not found in either list.
     */
    public void removeByObject(final Alert item) {
    	filteredData.remove(item);
    	alerts.remove(item);
    	item.setHidden(true);
    	notifyDataSetChanged();
	    
		// When the list view's adapter is the slide-expandable wrapper, its last opened row is
		// collapsed after the removal.
		ListAdapter currentAdapter = listView.getAdapter();
        if(currentAdapter instanceof AbstractSlideExpandableListAdapter) {
            ((AbstractSlideExpandableListAdapter) currentAdapter).collapseLastOpen();;
        }

    }
    
	/**
	 * Adds only to the visible list, not to alerts, and clears the hidden flag; position must be
	 * between 0 and getCount.
	 */
	public void insert(int position, final Alert item) {
		item.setHidden(false);
		filteredData.add(position, item);
		notifyDataSetChanged();
	}
    
    @Override
    public int getCount()
    {
        return filteredData == null ? 0 : filteredData.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final AlertHolder holder;
        
        if(row == null)
        {

            LayoutInflater mInflater;

            try {
                // Uses the Activity's inflater when the context is an Activity; the cast fails for
                // other contexts, and the system service is used instead.
                mInflater = ((Activity) context).getLayoutInflater();
            }
            catch (ClassCastException e) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            row = mInflater.inflate(layoutResourceId, parent, false);
            holder = new AlertHolder();

            holder.txtTitle = (TextView)row.findViewById(R.id.textView_title);
            holder.alertCategoryNameViewTextView = (TextView)row.findViewById(R.id.alertCategoryNameTextViewTextView);
            holder.view = row.findViewById(R.id.swiping_layout);
            holder.left_image = (CircleImageView)row.findViewById(R.id.image_left);
            holder.locationButton = (Button)row.findViewById(R.id.locationButton);
            holder.calendarButton = (Button)row.findViewById(R.id.calendarButton);
            holder.shareButton = (Button)row.findViewById(R.id.shareButton);
            holder.removeButton = (Button)row.findViewById(R.id.deleteButton);
            holder.expandable = row.findViewById(R.id.expandable);
            holder.unread = row.findViewById(R.id.unread);
            holder.toggle = (PointsColored)row.findViewById(R.id.togglePointsColored);



            row.setTag(holder);
        }
        else
        {
            holder = (AlertHolder)row.getTag();
         	// A recycled row starts with its toggle highlight switched off.
         	holder.toggle.setHighlighted(false);
        }

        // Also stops get(position) on an empty list.
        if(filteredData.size() != 0)
        {
            final Alert alert = filteredData.get(position);

            if (alert != null) {

                holder.txtTitle.setText(alert.getTitle());


                // A static flag on the list activity decides whether a category label appears.
                if(AlertsListActivity.alertsPremium){
                    // A category with no name falls back to the general alert string.
                    String alert_category = AlertCategory.getAlertNameFromCategoryId(alert.getCategory_id());
                    if(alert_category!=null){
                        holder.alertCategoryNameViewTextView.setText(alert_category);
                    }else {
                        holder.alertCategoryNameViewTextView.setText(context.getString(R.string.alert_general));
                    }
                }else {
                    holder.alertCategoryNameViewTextView.setVisibility(View.GONE);
                }

                // The background setter is chosen by SDK level, and both calls set the same
                // state-list selector.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    holder.view.setBackgroundDrawable(
                            ApplicationController.getApplication().getStateListSelector(context.getResources()));
                } else {
                    holder.view.setBackground(
							ApplicationController.getApplication().getStateListSelector(context.getResources()));
                }

                // Loads asynchronously with optionsThumb, so a null or empty image URI shows the
                // placeholder.
                ImageLoader.getInstance().displayImage(alert.getImage(), holder.left_image, optionsThumb);

                holder.expandable.setBackgroundColor(ApplicationController.getApplication().getButtonColor());

                // Needs an address and a non-zero latitude, so a latitude of exactly 0 counts as
                // no location.
                if (alert.getAddress() != null && alert.getLocation_lat() != 0) {
                    holder.locationButton.setVisibility(View.VISIBLE);
                    holder.locationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no fix, saddr is left empty and only the destination is sent.
                            // For example, a fix at 40.4,-3.7 and an alert at 41.3,2.1 give
                            // saddr=40.4,-3.7&daddr=41.3,2.1.
                            String current = "";
                            if (location != null) {
                                current = String.valueOf(location.getLatitude())
                                        + "," +
                                        String.valueOf(location.getLongitude());
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + current + "&daddr=" +
                                            String.valueOf(alert.getLocation_lat()) +
                                            "," +
                                            String.valueOf(alert.getLocation_lng())));
                            context.startActivity(intent);
                        }
                    });

                } else {
                    holder.locationButton.setVisibility(View.GONE);
                }



        	    // The unread marker is shown only until the alert is seen.
        	    if (alert.isSeen()) {
                    holder.unread.setVisibility(View.GONE);
                }else{
                    holder.unread.setVisibility(View.VISIBLE);
                }

                // Shown on SDK 14 and up, matching the TargetApi on the listener, and only when
                // the alert has a publish date.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && alert.getPublished_at() != null) {
                    holder.calendarButton.setVisibility(View.VISIBLE);
                    holder.calendarButton.setOnClickListener(new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        @Override
                        public void onClick(View v) {

                            // An edit intent with the event item MIME type opens an event form.
                            // Start and end both take the publish time, giving a zero-length timed
                            // event, and the context must be an Activity for the result call.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra("title", alert.getTitle());
                            if (alert.getAddress() != null)
                                intent.putExtra("eventLocation", alert.getAddress());
                            intent.putExtra("eventColor", ApplicationController.getApplication().getButtonColor());
                            intent.putExtra("eventTimezone", Time.getCurrentTimezone());
                            intent.putExtra("dtstart", alert.getPublished_at().getTime());
                            intent.putExtra("dtend", alert.getPublished_at().getTime());
                            intent.putExtra("beginTime", alert.getPublished_at().getTime());
                            intent.putExtra("endTime", alert.getPublished_at().getTime());
                            intent.putExtra("allDay", false);
                            // fromHtml turns the HTML description into plain text for the event.
                            intent.putExtra("description", Html.fromHtml(alert.getAlert_description()).toString());

                            ((Activity) context).startActivityForResult(intent, 2124);
                            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    });
                } else {
                    holder.calendarButton.setVisibility(View.GONE);
                }

                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared text is the title, a blank line, the raw description, a blank
                        // line and the promo text.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                alert.getTitle() + "\n\n" + alert.getAlert_description() + "\n\n"
                                        + ApplicationController.getDefaultData().getPromo_text());
                        sendIntent.setType("text/plain");
                        context.startActivity(sendIntent);
                    }
                });
                
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Removes the alert captured for this bind, not whatever is now at the
                    	// position.
                    	removeByObject(alert);
                    }
                });
            }
        }
        return row;
    }

    /**
     * Background filter that matches a case-insensitive substring on titles.
     */
    public class CommuniquesFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

                // Always searches the master list, so each query starts from all alerts rather
                // than the previous matches. For example, "ORM" matches the title "Storm".
                List<Alert> list = alerts;

                int count = list.size();
                // Sized for the worst case, where every alert matches.
                final ArrayList<Alert> matches = new ArrayList<Alert>(count);

                for (Alert alert : list) {
                    String filterableString = alert.getTitle();
                    if (filterableString.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        matches.add(alert);
                    }
                }
                results.values = matches;
                results.count = matches.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            try {
                // If the cast throws, the previous visible list is kept and the list still
                // redraws.
                filteredData = (ArrayList<Alert>) results.values;
            } catch (Exception e) {
            }

            notifyDataSetChanged();
        }

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Replaces the master list in place. The visible rows change only once a filter result or an
     * empty-query reset shows the new list, or right away if both fields already point at alerts,
     * and the list passed in must not be alerts itself.
     */
    public void refresh(List<Alert> list) {
        this.alerts.clear();
        this.alerts.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Holds row views so findViewById runs once for each inflated row.
     */
    static class AlertHolder
    {
        TextView txtTitle;
        TextView alertCategoryNameViewTextView;
        View view;
        CircleImageView left_image;
        Button locationButton;
        Button calendarButton;
        Button shareButton;
        Button removeButton;
        View expandable;
        View unread;
        PointsColored toggle;

    }
}
