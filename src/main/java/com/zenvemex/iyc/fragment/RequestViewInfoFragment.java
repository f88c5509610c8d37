/*
 * Shows the details of one request: its description, address with jurisdiction, sent date, status,
 * up to two media thumbnails and a non-interactive map, plus complaint, support and follow
 * buttons. The request sits in a static field set by newInstance, so every instance reads the same
 * request, and nothing is filled in if the view is built while that field is null. onCreateView
 * inflates the layout and calls reloadRequestData, which fills the views, attaches the child map
 * fragment and then renders the three action buttons. When a logged-in user taps a button for an
 * action not yet taken, it shows the shared progress dialog, calls JurisdictionService, and on
 * success re-renders only that button by reading the request again. onMapReady runs once the child
 * map is available; it centres the map on the request and places a marker chosen from the
 * request's service.
 */
package com.zenvemex.iyc.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.GalleryActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestMedia;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;
import java.util.List;

/**
 * Acts as the map callback, so the child CustomSupportMapFragment delivers its GoogleMap to
 * onMapReady here.
 */
public class RequestViewInfoFragment extends Fragment implements CustomSupportMapFragment.MapCallback {
    private View view;
    private DisplayImageOptions mOptionsThumb;
    /**
     * Static, so it is shared by all instances and outlives any one fragment; each call to
     * newInstance overwrites it with the request to show.
     */
    public static Request request;
    private ProgressDialog dialog;

    public static RequestViewInfoFragment newInstance(Request request) {
        RequestViewInfoFragment requestViewInfoFragment = new RequestViewInfoFragment();
        // A retained instance keeps its fields, including view and the thumbnail options, across
        // configuration changes, which is why onCreateView has to detach a leftover view.
        requestViewInfoFragment.setRetainInstance(true);
        RequestViewInfoFragment.request = request;
        return requestViewInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnail options: the ImageView is cleared before loading so a reused view never shows
        // a stale image, results are cached on disk, images are subsampled by powers of two, and
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory. EXIF
        // orientation is honoured.
        mOptionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance may still hold the view from an earlier creation, attached to a
        // parent that no longer applies; it is removed there before a fresh layout is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }
        // If inflation throws InflateException it is swallowed, and the method returns whatever
        // view held before, which may be null.
        try {
            view = inflater.inflate(R.layout.fragment_request_view_info, container, false);
            // With no request set, the layout is returned with its default contents and no map
            // fragment is added.
            if (request != null) reloadRequestData();
        } catch (InflateException e) {
        }
        return view;
    }

    /**
     * Needs view to be inflated, since every widget is looked up through it, and request to be
     * non-null. Its jurisdiction is dereferenced without a check. Public, so it can be called
     * again to redraw everything from the current request.
     */
    public void reloadRequestData() {
        // Progress dialog shown while a complaint, support or follow is being sent
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.wait));
        dialog.setCancelable(false);
        // Reuses the map fragment tagged "map_request" in this fragment's child manager if one
        // exists. Otherwise it adds a new one there. In both cases this fragment becomes the map
        // callback, so onMapReady runs here.
        CustomSupportMapFragment customSupportMapFragment = (CustomSupportMapFragment) getChildFragmentManager().findFragmentByTag("map_request");
        RelativeLayout images_container = (RelativeLayout) view.findViewById(R.id.images);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.textView4);
        TextView sentDateTextView = (TextView) view.findViewById(R.id.textViewTextRight);
        TextView addressTextView = (TextView) view.findViewById(R.id.textView_address);
        Button statusButton = (Button) view.findViewById(R.id.button_status);

        // commit() is asynchronous, so a newly added map fragment becomes ready only later, and
        // onMapReady runs after this method has returned.
        if (customSupportMapFragment == null) {
            customSupportMapFragment = CustomSupportMapFragment.newInstance();
            customSupportMapFragment.setMapCallback(this);
            getChildFragmentManager().beginTransaction().add(R.id.map_sr, customSupportMapFragment, "map_request").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        } else {
            customSupportMapFragment.setMapCallback(this);
        }
        if (request.getRequest_description() != null) {
            descriptionTextView.setText(request.getRequest_description());
        }

        // Starts empty so a missing address still yields a label. Example: a null address with
        // jurisdiction name Centre gives " (Centre)".
        String address = "";
        if (request.getAddress_string() != null) {
            address = request.getAddress_string();
        }
        // Append jurisdiction name
        addressTextView.setText(address + " (" + request.getJurisdiction().getName() + ")");

        if (request.getRequested_datetime() != null) {
            // Formats the date in LONG style and the time in SHORT style, using the device locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            sentDateTextView.setText(getString(R.string.request_view_date, dateFormat.format(request.getRequested_datetime())));
        }

        // Without a status, the button keeps the text and icon from the layout.
        if (request.getStatus() != null) {
            statusButton.setText(request.getStatusString(getResources()));
            // getStatusImageSmall supplies a drawable resource id, drawn above the button text.
            statusButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(request.getStatusImageSmall()), null, null);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.images_slide);
        ImageView imageView2 = (ImageView) view.findViewById(R.id.images_slide2);

        List<RequestMedia> medias = request.getRequestMedia();

        // The media area appears only when the request has at least one media item. With a null or
        // empty list the whole container is hidden.
        if (medias != null && medias.size() != 0) {
            images_container.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // The first thumbnail is loaded from the request's own media URL, not from the first
            // entry of medias.
            ImageLoader.getInstance().displayImage(request.getMedia_url(), imageView, mOptionsThumb);
            // Only the first thumbnail opens GalleryActivity, and the intent carries no extras.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), GalleryActivity.class);
                    startActivity(i);
                }
            });

            // Example: with one media item the second view is hidden. With two or more, it is
            // shown only if the second entry's URL passes URLUtil.isValidUrl.
            if (medias.size() > 1) {
                if (URLUtil.isValidUrl(medias.get(1).getMedia_url())) {
                    imageView2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(medias.get(1).getMedia_url(), imageView2, mOptionsThumb);
                }
            } else {
                imageView2.setVisibility(View.GONE);
            }
        } else {
            images_container.setVisibility(View.GONE);
        }

        // Each render method catches its own exceptions, so a failure in one button does not stop
        // the others from being drawn.
        requestComplaintRender();
        requestSupportRender();
        requestFollowRender();
    }

    /**
     * The label always shows the complaint count. If the user is logged out, a tap only shows a
     * sign-in toast. If the request is already complained about, the icon is tinted and a tap
     * shows an "already complained" toast. Otherwise a tap sends the complaint, and on success
     * this method runs again to redraw the button. Any exception is printed and ignored, which can
     * leave the button partly updated.
     */
    private void requestComplaintRender() {
        try {
            final Button complaintButton = (Button) view.findViewById(R.id.complainButton);
            complaintButton.setText(getString(R.string.request_view_complaint_title, request.getComplaining_count()));

            if (ApplicationUser.isUserLoggedIn()) {
                if (request.isComplaining()) {
                    Drawable complainedIcon = getResources().getDrawable(R.drawable.ic_complain_b);
                    try {
                        // If the application or its button colour is unavailable, the
                        // NullPointerException is ignored and the icon keeps its own colours.
                        complainedIcon.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                    }
                    complaintButton.setCompoundDrawablesWithIntrinsicBounds(null, complainedIcon.mutate(), null, null);

                    complaintButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.toast(getActivity(), getString(R.string.error_already_complainted)).show();
                        }
                    });

                } else {
                    complaintButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is not cancelable, so the screen stays blocked until the
                            // service callback dismisses it.
                            dialog.show();
                            JurisdictionService.sendRequestComplaint(request, new ServiceUtils.CompletionHandlerWithError() {
                                @Override
                                public void call(boolean success, GsonOpen010Error error) {
                                    // The dialog is dismissed before the result is handled, on
                                    // both success and failure.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (success) {
                                        requestComplaintRender();
                                    } else if (error != null) {
                                        ServicesErrorHandler.globalErrorHandler(error, getActivity());
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                complaintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.toast(getActivity(), getString(R.string.only_auth)).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same three-state logic as requestComplaintRender, using the supporting count,
     * the supporting flag and the support call. It redraws itself after a successful send.
     */
    private void requestSupportRender() {
        try {
            final Button supportButton = (Button) view.findViewById(R.id.button_support);
            supportButton.setText(getString(R.string.request_view_support_title, request.getSupporting_count()));

            if (ApplicationUser.isUserLoggedIn()) {
                if (request.isSupporting()) {
                    Drawable supportedIcon = getResources().getDrawable(R.drawable.ic_support_b);
                    try {
                        supportedIcon.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                    }
                    supportButton.setCompoundDrawablesWithIntrinsicBounds(null, supportedIcon.mutate(), null, null);

                    supportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.toast(getActivity(), getString(R.string.request_view_already_supported)).show();
                        }
                    });

                } else {
                    supportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                            JurisdictionService.sendRequestSupport(request, new ServiceUtils.CompletionHandlerWithError() {
                                @Override
                                public void call(boolean success, GsonOpen010Error error) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (success) {
                                        // Redraw support button with latest info
                                        requestSupportRender();
                                    } else if (error != null) {
                                        ServicesErrorHandler.globalErrorHandler(error, getActivity());
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.toast(getActivity(), getString(R.string.only_auth)).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same three-state logic as requestComplaintRender, using the following count, the
     * following flag and the follow call.
     */
    private void requestFollowRender() {
        try {
            final Button followButton = (Button) view.findViewById(R.id.button_follow);
            followButton.setText(getString(R.string.request_view_follow_title, request.getFollowing_count()));
            if (ApplicationUser.isUserLoggedIn()) {
                // Set proper icon for current following state
                if (request.isFollowing()) {
                    Drawable follow_tap = getResources().getDrawable(R.drawable.ic_follow_b);
                    // Button color may be unavailable
                    try {
                        follow_tap.setColorFilter(ApplicationController.getApplication().getButtonColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                    }
                    followButton.setCompoundDrawablesWithIntrinsicBounds(null, follow_tap.mutate(), null, null);

                    // Hint user that request has already been successfully followed
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.toast(getActivity(), getString(R.string.request_view_already_followed)).show();
                        }
                    });
                } else {
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.show();
                            JurisdictionService.sendRequestFollow(request, new ServiceUtils.CompletionHandlerWithError() {
                                @Override
                                public void call(boolean success, GsonOpen010Error error) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (success) {
                                        // Redraw follow button with latest info
                                        requestFollowRender();
                                    } else if (error != null) {
                                        ServicesErrorHandler.globalErrorHandler(error, getActivity());
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.toast(getActivity(), getString(R.string.only_auth)).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng latLng;

        map.setMyLocationEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        // Move map to point related to request
        if (request.getLocation_lat() != -1) {
            // Reached only when the latitude is not -1; with -1 the camera is not moved and no
            // marker is added.
            latLng = request.getLocationLatLng();
            // Zoom level 16 frames the point closely enough to show the nearby streets.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

            // clear() removes earlier markers, so the map never holds more than the one marker for
            // this request.
            if (request.getService_code() != null) {
                map.clear();
                final Service service = request.getService();
                // Service may be null
                if (service != null) {
                    // The icon must be either a valid URL or contain "data:". Any other value,
                    // including null, leaves the map without a marker.
                    if (service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {

                        if (service.getService_icon_url().contains("data:")) {
                            // Takes everything after the first comma as the Base64 payload.
                            // Example: "data:image/png;base64,AAAA" yields "AAAA".
                            String base64 = service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1);
                            byte[] iconBytes = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap bitmap = Utils.convertBytesToBitmap(iconBytes);
                            map.addMarker(new MarkerOptions().position(latLng).title(request.getAddress_string()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                        } else {
                            // The load is asynchronous, so the marker appears only when the image
                            // arrives. Only the completion callback is overridden, so a failed
                            // load adds no marker.
                            ImageLoader.getInstance().loadImage(service.getService_icon_url(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    map.addMarker(new MarkerOptions().position(latLng).title(request.getAddress_string()).icon(BitmapDescriptorFactory.fromBitmap(loadedImage)));
                                }
                            });
                        }
                    }
                } else {
                    // When the request has a service code but no Service object, the bundled
                    // default marker is used, without a title.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker);
                    map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                }
            }
        }

    }

}
