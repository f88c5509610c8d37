/*
 * Shows a single Alert: its title, date, description in a WebView, address with a static map and
 * directions, header image, more-info link and list of links. newInstance sets the fields directly
 * and retains the instance, so after the instance is rebuilt the alert is reloaded from the id
 * saved in onSaveInstanceState. onCreateView binds the views, setupView fills them, and
 * setUpAnimationView registers this fragment for scroll callbacks. onViewCreated adds a
 * CustomSupportMapFragment child, which calls back onMapReady. onScrollChanged then moves and
 * fades the header overlay and image and recentres the map.
 */
package com.zenvemex.iyc.activity.alert;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.custom.CustomToCustomButton;
import com.zenvemex.iyc.fragment.CustomSupportMapFragment;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertLink;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AlertFragment extends Fragment implements CustomSupportMapFragment.MapCallback, ObservableScrollViewCallbacks {

    /**
     * Set by newInstance. When it is null, onCreateView and onViewCreated both reload it by the
     * saved id.
     */
    private Alert alert;
    /**
     * The user's position, which may be null. It becomes the start point of the directions links,
     * or an empty start when absent.
     */
    Location location;
    /**
     * Non-null only after onMapReady. It gates the camera recentring in onScrollChanged.
     */
    GoogleMap mapScrollable;
    /**
     * Read in onCreateView before setupView uses it to turn 240dp into pixels. For example,
     * density 2.0 gives a 480px cap.
     */
    private float density;
    LinearLayout content;
    ObservableScrollView scrollView;
    private View mOverlayView;
    private int mActionBarSize;
    private int mFlexibleSpaceImageHeight;
    /**
     * Survives view recreation because the instance is retained, so onViewCreated can reuse it
     * instead of adding a second map.
     */
    CustomSupportMapFragment supportMapFragment;
    ImageView top_image,areas_subscription,area_image;
    ImageView small_image_1,small_image_2,small_image_3,small_image_4,small_image_5;
    ProgressBar progressBar;
    ImageButton directionsButton,calendar;
    TextView title;
    TextView areas;
    TextView address_text;
    LinearLayout address_top;
    LinearLayout multimedia,other_media_top,other_media;
    RelativeLayout notice,twitter,brochure,facebook,layout_map;
    ImageView map_image_over;
    CustomToCustomButton backButton;
    /**
     * Kept across recreations with the retained fragment. onCreateView detaches it from its old
     * parent before inflating a replacement.
     */
    private View view;
    TextView start_end_date;
    private View clickableImageView;
    /**
     * When true, the back button finishes the host activity. When false, the button is made
     * invisible.
     */
    private boolean show_list_button;

    WebView webView;

    LinearLayout alertAdditionalInfoLinearLayout;
    TextView alertAdditionalInfoTextView;
    LinearLayout linksLayout ;
    RelativeLayout alertDateLayout;

    /**
     * A fresh holder is built for each link row in setupView. It only groups the row's two views
     * and is never recycled.
     */
    static  class  ViewHolder {
        LinearLayout alertLinkLinearLayout;
        TextView alertLinkDescription;
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4. The previous image is cleared before each load,
     * files are cached on disk, and the image fades in over 200 ms.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(200))

            .build();



    /**
     * setRetainInstance(true) keeps this object, and therefore these plain fields, across
     * configuration changes. A rebuilt instance has them unset, which is why alert_id is saved.
     */
    public static AlertFragment newInstance(Alert alert,Location location,boolean show_list_button) {
        AlertFragment fragment = new AlertFragment();
        fragment.alert = alert;
        fragment.location = location;
        fragment.show_list_button = show_list_button;
        fragment.setRetainInstance(true);
        return fragment;
    }




    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (null != googleMap) {
            mapScrollable =googleMap;
            // All interaction is switched off so the map works as a still preview inside the
            // scrolling page. Taps go to map_image_over instead.
            googleMap.setMyLocationEnabled(false);

            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(false);



            // Runs once the map has rendered, when the scroll view's child has been laid out and
            // its height can be measured.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {

                    boolean scroll = false;
                    // scroll is true when the content plus padding is taller than the viewport.
                    // For example, a viewport of 1000 with content of 1400 gives true. When it is
                    // false the page cannot scroll, so the camera is centred here; otherwise
                    // centring is left to onScrollChanged.
                    int totalHeight =  scrollView.getChildAt(0).getHeight();
                    if (scrollView.getHeight() <  (scrollView.getPaddingTop() + totalHeight + scrollView.getPaddingBottom())) {
                        scroll =  true;
                    }

                if(!scroll) googleMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(new LatLng(
                                                alert.getLocation_lat(),
                                                alert.getLocation_lng())
                                        , 14f));


                    // The marker is added in both cases. Its title falls back to the
                    // alert_location string when there is no address.
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(alert.getLocation_lat(), alert.getLocation_lng()))
                            .title(alert.getAddress()!=null?alert.getAddress():getResources().getString(R.string.alert_location))
                           .icon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker) ));
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved. Both alert reloads call getString on savedInstanceState with this
        // key.
        outState.putString("alert_id",alert.getAlert_id());
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Because the instance is retained, the old view may still belong to the previous
        // container and has to be detached.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }

        // Only InflateException is caught. If inflation fails, view is not reassigned, so the
        // method returns the previous view, or null on a first run.
        try{
            density =  getResources().getDisplayMetrics().density;
            view = inflater.inflate(R.layout.fragment_alert_view, container, false);

            directionsButton = (ImageButton) view.findViewById(R.id.map);
            calendar = (ImageButton) view.findViewById(R.id.calendar);


            scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
            areas_subscription = (ImageView) view.findViewById(R.id.areas_subscription);
            area_image = (ImageView) view.findViewById(R.id.area_image);
            top_image = (ImageView) view.findViewById(R.id.top_image);

            mOverlayView = view.findViewById(R.id.overlay);

            clickableImageView= view.findViewById(R.id.clickableImageView);



            // View.setAlpha needs API 11. Older versions hide the overlay with a fill-after fade
            // to 0 instead. Either way the overlay starts transparent, and onScrollChanged raises
            // its alpha.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
                alpha.setDuration(200);
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                mOverlayView.startAnimation(alpha);

            } else {

                mOverlayView.setAlpha(0f);
            }


            small_image_1 = (ImageView) view.findViewById(R.id.small_image_1);
            small_image_2 = (ImageView) view.findViewById(R.id.small_image_2);
            small_image_3 = (ImageView) view.findViewById(R.id.small_image_3);
            small_image_4 = (ImageView) view.findViewById(R.id.small_image_4);
            small_image_5 = (ImageView) view.findViewById(R.id.small_image_5);

            progressBar =(ProgressBar) view.findViewById(R.id.progressBar);
            notice =(RelativeLayout) view.findViewById(R.id.news);
            twitter =(RelativeLayout) view.findViewById(R.id.tweet);
            brochure =(RelativeLayout) view.findViewById(R.id.brochure);
            facebook =(RelativeLayout) view.findViewById(R.id.facebook);
            layout_map =(RelativeLayout) view.findViewById(R.id.layout_map);

            content = (LinearLayout) view.findViewById(R.id.linearLayout_how);
            address_top = (LinearLayout) view.findViewById(R.id.address_top);

            multimedia =(LinearLayout) view.findViewById(R.id.multimedia);
            other_media_top = (LinearLayout) view.findViewById(R.id.other_media_top);
            other_media = (LinearLayout) view.findViewById(R.id.other_media);

            map_image_over = (ImageView) view.findViewById(R.id.map_image_over);
            backButton = (CustomToCustomButton) view.findViewById(R.id.button_back);

            webView = (WebView) view.findViewById(R.id.descriptionTextView);

            title = (TextView) view.findViewById(R.id.text_title);
            start_end_date = (TextView) view.findViewById(R.id.start_end_date);
            address_text = (TextView) view.findViewById(R.id.address_text);


            alertDateLayout  =(RelativeLayout) view.findViewById(R.id.alertDateLayout);
            alertAdditionalInfoLinearLayout = (LinearLayout) view.findViewById(R.id.alertAdditionalInfoLinearLayout);
            // The info text and the links container are looked up inside the additional-info
            // block, not in the whole layout.
            alertAdditionalInfoTextView = (TextView) alertAdditionalInfoLinearLayout
                    .findViewById(R.id.alertAdditionalInfoTextView);
            linksLayout =  (LinearLayout) alertAdditionalInfoLinearLayout.findViewById(R.id.listView);




            // Happens when the instance was recreated without newInstance. savedInstanceState must
            // then carry alert_id.
            if(alert == null){
                alert = Alert.getAlertWithId(savedInstanceState.getString("alert_id"));
            }

            //  fill in the Contents of TextViews, Button etc...
            setupView(inflater);

            // Runs after setupView, and needs mOverlayView and top_image already bound because
            // onScrollChanged uses them.
            setUpAnimationView();









        }catch(InflateException e)
        {

        }


        return view;

    }

    private void setUpAnimationView() {
        // These two sizes set the range over which onScrollChanged fades the overlay.
        mFlexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        mActionBarSize = Utils.getActionBarSize(getActivity());

        scrollView.setScrollViewCallbacks(this);
    }

    private void setupView(LayoutInflater inflater) {
        // With no alert, nothing is filled in and the host activity is finished in the else
        // branch.
        if(alert!=null) {

            title.setText(alert.getTitle()!=null?alert.getTitle():"");


            if (alert.getDate() != null) {
                // Uses the default locale with a long date style and a short time style.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT);
                String startDate = dateFormat.format(alert.getDate());
                start_end_date.setText(startDate);

            }else {

                alertDateLayout.setVisibility(View.GONE);

            }

            // The subscription icon is hidden for every alert.
            areas_subscription.setVisibility(View.GONE);

            // The calendar button is offered only from API 14 and only when the alert has a date.
            // Otherwise INVISIBLE keeps its layout space.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && alert.getDate()!=null) {


                calendar.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    @Override
                    public void onClick(View view) {

                        // ACTION_EDIT with the calendar event item type asks a calendar app to
                        // open a prefilled event. The start and end extras, under both key pairs,
                        // hold the same alert time, so the event has zero length.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("title", alert.getTitle());
                        if(alert.getAddress()!=null)intent.putExtra("eventLocation", alert.getAddress());
                        intent.putExtra("eventColor",   ApplicationController.getApplication().getButtonColor());
                        intent.putExtra("eventTimezone", Time.getCurrentTimezone());


                        Date publishedAt = alert.getDate();

                        intent.putExtra("dtstart", publishedAt.getTime());
                        intent.putExtra("dtend", publishedAt.getTime());
                        intent.putExtra("beginTime", publishedAt.getTime());
                        intent.putExtra("endTime", publishedAt.getTime());


                        intent.putExtra("allDay", false);
                        if (alert.getAlert_description() != null) {
                            // fromHtml(...).toString() drops the markup, so the event description
                            // is plain text.
                            intent.putExtra("description", Html.fromHtml(alert.getAlert_description()).toString());
                        }
                        // Uses the same request code as the image viewer below, so the host
                        // activity receives both results under one code.
                        getActivity().startActivityForResult(intent, 2124);
                        getActivity()
                                .overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


                    }
                });



            }else  calendar.setVisibility(View.INVISIBLE);


    /////////////////////// back button  ////////////////

            if(show_list_button) backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {

                    // Finishes the whole host activity rather than popping this fragment.
                    getActivity().finish();
                }
            });

            else backButton.setVisibility(View.INVISIBLE);
   /////////////////////////////// text ////////////////////////////////////////////////

            if (alert.getAlert_description() != null) {

                // The description is flattened by fromHtml(...).toString(), which removes tags and
                // decodes entities. It is then trimmed and loaded with no base URL.
                webView.loadDataWithBaseURL(null, Html.fromHtml(alert.getAlert_description()).toString().trim(), "text/html", "UTF-8", null);



            }

            ///////////////////////////// alert address ////////////////////////////////////////////////

            if (alert.getAddress() != null) {
                address_top.setVisibility(View.VISIBLE);
                layout_map.setVisibility(View.VISIBLE);
                address_text.setText(alert.getAddress());

                // Directions need both coordinates. A value of 0.0 in either one counts as unset
                // and hides the button.
                if (alert.getLocation_lng() != 0.0 && alert.getLocation_lat() != 0.0) {
                    directionsButton.setVisibility(View.VISIBLE);

                    directionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a known location the start parameter stays empty. The
                            // destination is the URI-encoded address text.
                            String currentLocation = "";
                            if(location != null){
                                currentLocation = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                            }

                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + currentLocation + "&daddr=" + Uri.encode(alert.getAddress())));
                            getActivity().startActivity(myIntent);
                            getActivity()
                                    .overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        }
                    });

                } else directionsButton.setVisibility(View.GONE);


                // Requires only a non-zero latitude. Together with the enclosing address check,
                // this matches the condition onViewCreated uses to add the map.
                if (alert.getLocation_lat() != 0) {

                    map_image_over.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String currentLocation = "";
                            if(location != null){
                                currentLocation = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                            }

                            // Unlike the directions button, the destination here is the
                            // coordinates. For example, lat 40.5 and lng -3.7 give "40.5,-3.7".
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?saddr=" + currentLocation + "&daddr="
                                            + String.valueOf(alert.getLocation_lat())
                                            + "," + String.valueOf(alert.getLocation_lng())));
                            getActivity().startActivity(myIntent);

                            getActivity()
                                    .overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        }
                    });

                } else layout_map.setVisibility(View.GONE);



            }
            else{
                address_top.setVisibility(View.GONE);
                layout_map.setVisibility(View.GONE);
            }

            ///////////////// brochure ///////////////////

            other_media.setVisibility(View.GONE);
            other_media_top.setVisibility(View.GONE);

            ///////////////// image ///////////////////

            progressBar.setVisibility(View.GONE);

            // The header image is shown only for a URL that URLUtil.isValidUrl accepts. Otherwise
            // it is hidden in the else branch.
            if(alert.getImage() !=null && URLUtil.isValidUrl(alert.getImage())){
                top_image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance()
                        .displayImage(alert.getImage(), top_image,options,new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,View loadingView) {}
                            @Override
                            public void onLoadingFailed(String imageUri,View loadingView,FailReason failReason) {}
                            @Override
                            public void onLoadingCancelled(String imageUri,	View loadingView) {}

                            @Override
                            public void onLoadingComplete(String imageUri, final View view,
                                                          Bitmap loadedImage) {

                                // The observer is held in a final variable so the listener can
                                // unregister itself from it after the first pass.
                                final ViewTreeObserver vto = view
                                        .getViewTreeObserver();
                                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                                    @Override
                                    public boolean onPreDraw() {
                                        // Cap the image height at 240dp and crop it
                                        if (view.getMeasuredHeight() >=  Math.round(density * 240))
                                        {
                                            view.getLayoutParams().height = Math.round(density * 240);
                                            ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        try {
                                            // Removing the listener after the first pre-draw
                                            // applies the cap only once. An observer that is no
                                            // longer alive throws IllegalStateException, which is
                                            // ignored. Returning true lets the frame draw.
                                            vto.removeOnPreDrawListener(this);
                                        } catch (IllegalStateException e) {
                                        }
                                        return true;
                                    }
                                });
                            }
                        });

                // A tap opens ImageViewActivity with the same image URL.
                clickableImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        getActivity()
                                .startActivityForResult(
                                        new Intent(getActivity(),
                                                ImageViewActivity.class)
                                                .putExtra("url",
                                                        alert.getImage()),
                                        2124);

                    }
                } );


                // The multimedia section is hidden in both branches.
                multimedia.setVisibility(View.GONE);

            } else
            {
                multimedia.setVisibility(View.GONE);
                top_image.setVisibility(View.GONE);
            }

            ///////////////// alert add info///////////////////

            List<AlertLink> alertLinks =  alert.getAlertLinkListWithAlertId();
            // The block is made visible when there is more info or at least one link. Nothing here
            // hides it again.
            if(alert.getMore_info() != null || (alertLinks != null && alertLinks.size()!=0)){
                alertAdditionalInfoLinearLayout.setVisibility(View.VISIBLE);
            }
            if(alert.getMore_info() != null){

                // A valid URL becomes a link labelled with the alert_additional_info string.
                // LinkMovementMethod is what makes the link respond to taps in a TextView. Any
                // other text is shown as it is.
                if(URLUtil.isValidUrl(alert.getMore_info())){
                    alertAdditionalInfoTextView.setText(Html.fromHtml("<a href=\"" + alert.getMore_info() + "\">" + getResources().getString(R.string.alert_additional_info) + "</a>"));
                    alertAdditionalInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            else {
                    alertAdditionalInfoTextView.setText(alert.getMore_info());
                }
            }

            if(alertLinks != null && alertLinks.size()!=0){

                // Each accepted row is added after its own divider. A link whose URL fails
                // isValidUrl is skipped along with its divider.
                for (AlertLink alertLink : alertLinks) {

                    ViewHolder holder = new ViewHolder();

                    View line_view = inflater.inflate(R.layout.view_line, linksLayout, false);

                    View  row  = inflater.inflate(R.layout.row_alert_link_list, linksLayout, false);

                    holder.alertLinkLinearLayout = (LinearLayout) (row.findViewById(R.id.alertLinkLinearLayout));
                    holder.alertLinkDescription = (TextView) row.findViewById(R.id.alertLinkDescription);

                    if(URLUtil.isValidUrl(alertLink.getUrl())){
                        holder.alertLinkDescription.setText(Html.fromHtml("<a href=\"" +alertLink.getUrl()+"\">" + alertLink.getDescription() + "</a>"));
                        holder.alertLinkDescription.setMovementMethod(LinkMovementMethod.getInstance());


                        linksLayout.addView(line_view);
                        linksLayout.addView(row);

                    }
                }


                // A closing divider after the last row. It is added even when every link was
                // skipped.
                View line_view = inflater.inflate(R.layout.view_line, linksLayout, false);
                linksLayout.addView(line_view);

            }
        }
        else {
            // There is no alert to show, so the host activity is closed.
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same reload as in onCreateView, for when this runs with alert still null.
        if(alert == null){
            alert = Alert.getAlertWithId(savedInstanceState.getString("alert_id"));
        }

        // The map is added only when the latitude is non-zero and an address exists, the same case
        // in which setupView leaves layout_map visible.
        if(alert!=null && alert.getLocation_lat() != 0 && alert.getAddress() != null){
            try {
                // On first use the child map fragment is added and given this callback. Once
                // retained, it is reused: if its map is already available onMapReady runs at once,
                // otherwise the callback is registered again.
                if (supportMapFragment == null) {
                    supportMapFragment = CustomSupportMapFragment.newInstance();
                    getChildFragmentManager().beginTransaction().add(R.id.map_google,supportMapFragment ).commit();
                    supportMapFragment.setMapCallback(this);

                } else {       // map fragment already exists
                    if ((supportMapFragment.getMap()) != null) {
                        onMapReady(supportMapFragment.getMap());
                    } else supportMapFragment.setMapCallback(this);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

        // Once the map exists, every scroll event animates the camera back to the alert at zoom
        // 14.
        if(mapScrollable != null){

            mapScrollable.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(
                                    alert.getLocation_lat(),
                                    alert.getLocation_lng())
                            , 14f));
        }
        // Translate overlay and image
        float flexibleRange = mFlexibleSpaceImageHeight - mActionBarSize;
        // ScrollUtils.getFloat clamps its first argument between the bounds. The overlay moves up
        // with the scroll until only action-bar height of it remains. The image moves at half
        // speed, using integer division, so scrollY 101 gives -50.
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        ViewHelper.setTranslationY(top_image, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));

        // Change alpha of overlay
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 0.75f));
    }

    /**
     * Required by ObservableScrollViewCallbacks. No action is needed on touch down or up.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
