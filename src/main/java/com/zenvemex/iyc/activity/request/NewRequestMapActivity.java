/*
 * Lets the user choose a point for a new request on a map of the current jurisdiction, then
 * returns the chosen address and coordinates to the calling activity. onCreate sets the starting
 * camera from the incoming LATLNG extra, draws the jurisdiction perimeter and request markers, and
 * connects the address field, search, locate-me and accept controls. Each camera move inside the
 * perimeter waits one second and then reverse-geocodes the target in lookUpAddress. Name searches
 * go through getByNameLocation and move the camera, and location_by_name tells the camera listener
 * to skip its own lookup meanwhile. Both paths store latLng_result and address_result, which
 * finishWithResult returns only when the point lies inside the perimeter.
 */
package com.zenvemex.iyc.activity.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.custom.CustomMarker;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.LocationService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewRequestMapActivity extends BaseFragmentActivity
{
    /**
     * Result key for the chosen Address, which may be null in the returned bundle.
     */
    public static final String ADDRESS = "address";
    /**
     * Used both to read the optional starting point from the incoming intent and as the result key
     * for the chosen point.
     */
    public static final String LATLNG = "LatLng";

	/**
	 * Disabled and relabelled while a reverse lookup is pending, and re-enabled by lookUpAddress
	 * when it finishes.
	 */
	Button acceptButton;
	private EditText addressTV;
	private DisplayImageOptions optionsThumb;

    private GoogleMap map;
    /**
     * Last position reported by the camera listener. addressLookupTask reads it when it fires, so
     * it geocodes where the camera is after the delay, not where it was when the task was posted.
     */
    private CameraPosition currentCameraPosition;

    private RelativeLayout background;
    private CircledImageView image_left;
    private ImageView service_image, status;
    private TextView txtTitle, txtAddress;
    private Button commentsCount, flagCount, followCount;
    private Animation fadeOutAnimation;

    /**
     * Marker titles are indices into this list, so markers and this list must be rebuilt together,
     * as onLoadRequestsInMap does.
     */
    private List<Request> requests;

    /**
     * Perimeter points kept so onLoadRequestsInMap can redraw the overlay after map.clear()
     * removes it.
     */
    List<LatLng> latLngs;

    /**
     * Shown only at zoom 15 or less. See the camera listener.
     */
    private Polygon polygon;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It is used
     * only to delay address lookups.
     */
    private Handler  locationHandler = new Handler();

    private Runnable addressLookupTask = new Runnable()
    {
        @Override
        public void run()
        {
            lookUpAddress(currentCameraPosition.target);
        }
    };
    /**
     * True while a name search is under way. While it is set, the camera listener neither clears
     * the field nor schedules a reverse lookup.
     */
    private boolean location_by_name;

    /**
     * Point that Accept returns. Null means Accept shows the out-of-bounds toast and stays open.
     */
    private LatLng latLng_result;
    private Address address_result;
    private ProgressBar loadingAddressProgressBar;
    /**
     * First built from the jurisdiction's two bound corners, then replaced by a box around the
     * perimeter when that box can be built. It is passed to both geocoding calls and tested in
     * onMapLoaded.
     */
    private LatLngBounds bounds;
    private AlertDialog alert;
    /**
     * Set once the map reports it has loaded. Until then the goTo methods build a camera position
     * but do not move the camera.
     */
    private boolean map_loaded_callback;
    private ProgressDialog dialog;
    /**
     * False when the jurisdiction's geo data could not be read. The starting point is then used
     * without a bounds check.
     */
    private boolean check_in_bounds = true;

    /**
     * The perimeter split into parallel arrays for LocationService.pointInPolygon: verticesX holds
     * latitudes and verticesY holds longitudes.
     */
    int verticesNumber;
    double verticesX[];
    double verticesY[];


	/**
	 * The map, controls and listeners are set up here. Request markers appear only after the map
	 * has loaded or a remote load succeeds, and both happen after this method returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_map);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.wait));

        background = (RelativeLayout) findViewById(R.id.included);
        image_left = (CircledImageView) background.findViewById(R.id.image_left);
        status = (ImageView) background.findViewById(R.id.imageView_s);
        service_image = (ImageView) background.findViewById(R.id.service_image);
        txtTitle = (TextView) background.findViewById(R.id.textView_title);
        txtAddress = (TextView) background.findViewById(R.id.textView_address);
        commentsCount = (Button) background.findViewById(R.id.button_count_comments);
        flagCount = (Button) background.findViewById(R.id.button_count_flag);
        followCount = (Button) background.findViewById(R.id.button_count_follow);

        background.setVisibility(View.GONE);
        background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getResources()));

        // Optional starting point from the caller. When it is null, onMapLoaded warns the user and
        // opens at the jurisdiction centre.
        final LatLng latLng = getIntent().getParcelableExtra(LATLNG);


		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_sr);
		map = mapFragment.getMap();
		// The blue location dot is shown, but the built-in button is hidden because the locateMe
		// button replaces it.
		map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Early move at zoom 20 so the map does not open elsewhere. onMapLoaded repositions the
        // camera at zoom 17 or at the centre.
        if (latLng != null)
        {
            CameraPosition camPos = new CameraPosition.Builder()
             .target(latLng)
             .zoom(20)
             .build(); 
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }

        
        // Requests come from local storage first. When there are none, they are fetched and the
        // markers are redrawn on success. Failures with code 501 or above go to the global
        // handler, and other failures show nothing.
        requests = Request.getRequestsForCurrentJurisdiction();

        if (requests.size() == 0)
        {
            JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError()
            {
                @Override
                public void call(boolean success, GsonOpen010Error error)
                {
                    if (success)
                    {
                       requests = Request.getRequestsForCurrentJurisdiction();
                       onLoadRequestsInMap();
                    }
                    else if (error != null && error.code >= 501)
                    {
                        ServicesErrorHandler.globalErrorHandler(error, NewRequestMapActivity.this);
                    }
                }
            });
        }

        try
        {
            // geoBound must hold at least two coordinates for the corners below. Fewer throws, and
            // the catch turns off bounds checking.
            final List<Coordinate> geoBound = ApplicationController.getCurrentJurisdiction().getGeo_bound();
            final List<Coordinate> geoPerimeter = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();

            
            // A perimeter of 4 coordinates gives two arrays of length 4, with index i of each
            // array describing the same vertex.
            verticesNumber = geoPerimeter.size();
            verticesX = new double[verticesNumber];
            verticesY = new double[verticesNumber];
            for(int i = 0; i< verticesNumber; i++)
            {
                verticesX[i] = geoPerimeter.get(i).getLatitude();
                verticesY[i] = geoPerimeter.get(i).getLongitude();
            }
            
            LatLng northeast = geoBound.get(0).getLatLng();
            LatLng southwest = geoBound.get(1).getLatLng();

            // LatLngBounds requires the southwest latitude to be no greater than the northeast
            // one. For example, if get(0) has latitude 40.3 and get(1) has 40.5, they are swapped.
            // Longitudes are not compared.
            if(northeast.latitude < southwest.latitude)
            {
                northeast = geoBound.get(1).getLatLng();
                southwest = geoBound.get(0).getLatLng();
            }

            bounds = new LatLngBounds(southwest, northeast);

            check_in_bounds = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            check_in_bounds = false;
        }


        // With a starting point inside bounds, or with no bounds check, the camera goes there at
        // zoom 17. A point outside bounds goes to the centre. With no starting point, the
        // out-of-bounds toast shows and the camera goes to the centre. Markers are drawn in every
        // case.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                // Set before goToJurisdictionCenterLocation is called below, because that method
                // only animates once this flag is true.
                map_loaded_callback = true;

                if (latLng != null)
                {
                    if (check_in_bounds)
                    {
                        if (bounds.contains(latLng))
                        {
                            CameraPosition camPos = new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(17)
                            .build(); 
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                        }
                        else goToJurisdictionCenterLocation();
                    }
                    else
                    {
                        CameraPosition camPos = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(17)
                        .build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                    }
                }
                else
                {
                    Utils.toast(NewRequestMapActivity.this, getString(R.string.request_new_out_of_jurisdiction_bounds)).show();

                    goToJurisdictionCenterLocation();
                }

                onLoadRequestsInMap();
            }
        });

        // Tapping empty map hands showRequest a null id.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng latLng)
			{
				showRequest(null);
			}
		 });

        // Each marker's title is its request's index, which showRequest turns back into a request.
        // Returning true consumes the event, so the map's own info window and camera response do
        // not run, and the explicit move below replaces them.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
                showRequest(marker.getTitle());                
                map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                return true;
			}
		 });

        // Coordinates whose getLatLng throws are skipped individually. If none remain, no polygon
        // is drawn, builder.build() throws IllegalStateException, and bounds keeps the
        // corner-based value set above.
        try
        {
            List<Coordinate> perimeter = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();

            latLngs = new ArrayList<LatLng>();
            
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            
            for (Coordinate coordinate : perimeter)
            {
                
                try
                {
                    latLngs.add(coordinate.getLatLng());
                    builder.include(coordinate.getLatLng());
                }
                catch (Exception e)
                {
                }
                
            }
            
            if (latLngs.size() != 0)
            {
                polygon = map.addPolygon(new PolygonOptions()
                        .addAll(latLngs).strokeColor(Color.TRANSPARENT)
                        .fillColor(ApplicationController.getApplication().getMapOverlayColor()));
            }
            
            bounds = builder.build();
        }
        catch (Exception e)
        {
        }
		
		loadingAddressProgressBar = (ProgressBar) findViewById(R.id.loadingAddressProgressBar);
		addressTV = (EditText) findViewById(R.id.newRequestMap_addressET);
		// Lets long addresses wrap across as many lines as needed instead of scrolling sideways.
		addressTV.setHorizontallyScrolling(false);
		addressTV.setMaxLines(Integer.MAX_VALUE);	
		// When the field shows the unknown-address text and the user adds characters, only the new
		// characters are kept. For example, typing "M" after the placeholder leaves "M" with the
		// cursor at the end. The first-character test stops this from firing when setText inserts
		// the placeholder itself, since that insertion starts with the placeholder's own first
		// character.
		addressTV.addTextChangedListener(new TextWatcher()
		{ 
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                if (charSequence != null && charSequence.toString().contains(getResources().getString(R.string.request_new_unknown_address)) && (count - before > 0))
                {
                    CharSequence newText = charSequence.subSequence(start, start + count);
                    if (newText.charAt(0) != getResources().getString(R.string.request_new_unknown_address).charAt(0))
                    {
                        addressTV.setText(newText);
                        Editable etext = addressTV.getText();
                        Selection.setSelection(etext, etext.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
               
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
               
            }
        });
		// Pressing search on the keyboard runs a name search. Unlike the search button, this path
		// neither shows the progress dialog nor sets location_by_name.
		addressTV.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					String search_text = addressTV.getText().toString();
					try
					{
						String hint = ApplicationController.getCurrentJurisdiction().getKey_name();
						if (hint == null)
						{
							Utils.toast(NewRequestMapActivity.this, getString(R.string.error_request_new_text_search)).show();
						}
						else
						{
							// Adds the jurisdiction key name when the text lacks its first four
							// letters, case-insensitively. For a key name "Springfield", "Main St"
							// becomes "Main St Springfield". A key name shorter than four
							// characters makes substring throw, which ends in the error toast.
							if (!search_text.toLowerCase().contains(hint.toLowerCase().substring(0, 4)))
							{
								search_text += " " + hint;
								addressTV.setText(search_text);
							}
							getByNameLocation(search_text);
							handled = true;
							addressTV.clearFocus();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Utils.toast(NewRequestMapActivity.this, getString(R.string.error_request_new_text_search)).show();
					}
				}
				return handled;
			}
		});
		// Tapping the field selects its text when it has focus and clears the placeholder, so the
		// user can type a search at once.
		addressTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (addressTV.hasFocus())
					addressTV.selectAll();
				
				if (addressTV.getText() != null && addressTV.getText().toString().contains(getString(R.string.request_new_unknown_address)))
				{
					addressTV.setText(null);
				}
			}
		});

		ImageButton locateMe = (ImageButton) findViewById(R.id.imageButton);
		locateMe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
               goToCurrentLocation();
			}
		});

		// Search button: runs the same name search as the keyboard action, but shows the progress
		// dialog and sets location_by_name first. Both are undone on each error path.
		ImageButton getLocationByNameButton = (ImageButton) findViewById(R.id.shareButton);
		getLocationByNameButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (addressTV.getText() != null)
				{
					dialog.show();
					// Set before the search starts so the camera movement it causes does not start
					// a reverse lookup.
					location_by_name = true;
					String search_text = addressTV.getText().toString();
					try
					{
						String hint = ApplicationController.getCurrentJurisdiction().getKey_name();
						if (hint == null)
						{
							dialog.dismiss();
							location_by_name = false;
							Utils.toast(NewRequestMapActivity.this, getString(R.string.error_request_new_text_search)).show();
						}
						else
						{
							if (!search_text.toLowerCase().contains(hint.toLowerCase().substring(0, 4)))
							{
								search_text += " " + hint;
								addressTV.setText(search_text);
							}
							getByNameLocation(search_text);
							addressTV.clearFocus();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						dialog.dismiss();
						location_by_name = false;
						Utils.toast(NewRequestMapActivity.this, getString(R.string.error_request_new_text_search)).show();
					}
				}
			}
		});
		
		// Accept only closes the screen when finishWithResult accepts the point. Otherwise it
		// shows a toast and the activity stays open.
		acceptButton = (Button) findViewById(R.id.requestMap_aceptarButton);	
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishWithResult();
				overridePendingTransition(0, R.anim.zoom_out);
			}
		});
		
		map.setOnCameraChangeListener(new  GoogleMap.OnCameraChangeListener()
		{
            // Per-listener memory of the previous camera target and zoom.
            LatLng last_target = null;
            float last_zoom = 0;
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
                currentCameraPosition = cameraPosition;
                if (last_target != null && (last_target.latitude == cameraPosition.target.latitude || 
                   last_target.longitude == cameraPosition.target.longitude || last_zoom != cameraPosition.zoom))
                {
                    last_target = cameraPosition.target;

                    last_zoom = cameraPosition.zoom;
                }
                else
                {

                    // Hides the perimeter overlay when zoomed in past 15. For example, it is
                    // visible at the centre view (zoom 15) and hidden at the zoom-17 views used
                    // elsewhere.
                    if (polygon != null)
                    {
                        if (cameraPosition.zoom <= 15) 
                            polygon.setVisible(true);
                        else
                            polygon.setVisible(false);
                    }

                   if (!location_by_name)
                   {
                       addressTV.clearFocus();
                       // Only targets inside the perimeter are geocoded. Outside it, the field
                       // shows the unknown-address text, no lookup is scheduled and no point is
                       // kept, so Accept refuses it.
                       if (LocationService.pointInPolygon(verticesNumber,verticesX,verticesY, cameraPosition.target.latitude, cameraPosition.target.longitude))
                       {
                           // Clears the field and hint, shows the spinner and blocks Accept until
                           // the lookup callback re-enables it.
                           addressTV.setText("");
                           addressTV.setHint("");
                           loadingAddressProgressBar.setVisibility(View.VISIBLE);
                           acceptButton.setEnabled(false);
                           acceptButton.setText(getString(R.string.loading));
                           // Resolve the address only once the camera has stayed still for a second
                           locationHandler.removeCallbacks(addressLookupTask);
                           locationHandler.postDelayed(addressLookupTask, 1000);
                       }
                       else
                       {
                           latLng_result = null;
                           addressTV.setText(getString(R.string.request_new_unknown_address));
                       }
                   } 
                }
			}
		});
	}

    /**
     * Returns RESULT_CANCELED with no extras, so the caller receives no point.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }
    
    /**
     * The image options and fade animation are built here, after onCreate. showRequest and
     * addMarker use them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        optionsThumb = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
    }
    
    /**
     * Renders a view that has never been attached into a bitmap for a marker icon. The raw pixel
     * counts passed to measure have mode bits of zero, so they act as UNSPECIFIED specs and the
     * view takes its content size. The bitmap is sized to that measured size. The context must be
     * an Activity because of the cast.
     */
    private static Bitmap createBitmapFromView(Context context, View view)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    
    
    /**
     * Rebuilds everything drawn on the map. map.clear() also removes the perimeter overlay, so it
     * is re-added first. Then one marker is added per request, numbered from 0 in list order. When
     * the local list is empty, a remote load starts, but its callback only reports errors and does
     * not redraw.
     */
    public void onLoadRequestsInMap()
    {
        if (map != null)
        {
            map.clear();
            
            if (latLngs != null && latLngs.size() > 0)
            {
                polygon = map.addPolygon(new PolygonOptions()
                        .addAll(latLngs).strokeColor(Color.TRANSPARENT)
                        .fillColor(ApplicationController.getApplication().getMapOverlayColor()));
            }
            requests = Request.getRequestsForCurrentJurisdiction();
            
            if (requests.size() == 0)
            {
                JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError()
                {
                    @Override
                    public void call(boolean success, GsonOpen010Error error)
                    {
                        if (error != null && error.code >= 501)
                        {
                            ServicesErrorHandler.globalErrorHandler(error, NewRequestMapActivity.this);
                        }
                    }
                });
            }
            
            int index = 0;
            
            for (Request request : requests)
            {
                addMarker(new CustomMarker(request, index));
                index++;
            }
        }     
    }
    
    /**
     * When the request card is visible, it fades out and hides. If a marker was tapped, the tapped
     * request is rendered when the fade ends. When the card is hidden, the request for id is
     * rendered straight away, and that request is null for a null id.
     */
    private void showRequest(final String id)
    {
        if (background.getVisibility() != View.GONE)
        {
            if(id != null)
            {
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                       
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    	Utils.renderRequest(getRequestById(id), background, NewRequestMapActivity.this, image_left, optionsThumb, 
                    	        service_image, txtTitle, status, txtAddress, commentsCount, 
                    	        flagCount, followCount);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                       
                    }
                });
            }
            else
            {
                // Removes any listener left by an earlier tap, so a plain hide does not render a
                // stale request when the fade ends.
                fadeOutAnimation.setAnimationListener(null);
            }

            background.startAnimation(fadeOutAnimation);
            background.setVisibility(View.GONE);

        }
        else
        {
        	Utils.renderRequest(getRequestById(id), background, NewRequestMapActivity.this, image_left, optionsThumb, 
	        	        service_image, txtTitle, status, txtAddress, commentsCount, 
	        	        flagCount, followCount);
        }
    }

    /**
     * Converts a marker title back into a request. For example, "3" gives requests.get(3). A null
     * id, a non-numeric title or an index out of range all give null through the swallowed
     * exception.
     */
    private Request getRequestById(String id)
    {
        Request request = null;

        try
        {
           request = (id != null) ? requests.get(Integer.valueOf(id)) : null;
        }
        catch (Exception e) { }

        return request;
    }

	/**
	 * A latitude of exactly 0 counts as no position. In that case nothing is geocoded and Accept
	 * is simply re-enabled. Otherwise the target is stored before the lookup, so a failed lookup
	 * keeps the camera point selected, while a successful one goes through onUpdateLocation, which
	 * replaces it.
	 */
	private void lookUpAddress(LatLng latLng)
	{
        if (latLng != null && latLng.latitude != 0)
        {
            latLng_result = latLng;
            LocationService.getLocation(latLng, bounds,verticesNumber,verticesX,verticesY,new  LocationService.LocationCompletionHandler()
            {
                @Override
                public void call(boolean success, Address address)
                {
                    // The spinner, hint and Accept button are restored whether the lookup succeeds
                    // or fails.
                    loadingAddressProgressBar.setVisibility(View.GONE);
                    addressTV.setHint(R.string.request_new_map_address_hint);
                    if (success)
                    {
                        onUpdateLocation(address, false);
                    }
                    else
                    {
                        onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
                    }
                    acceptButton.setEnabled(true);
                    acceptButton.setText(getApplicationContext().getString(R.string.request_new_map_button));
                }
            });
        }
        else
        {
            acceptButton.setEnabled(true);
            acceptButton.setText(getApplicationContext().getString(R.string.request_new_map_button));
        }
	}
	
	/**
	 * Names of three characters or fewer are ignored. latLng_result is cleared first, so Accept
	 * refuses until a result arrives. The progress dialog is dismissed as soon as the search
	 * starts, without waiting for the callback.
	 */
	private void getByNameLocation(String name)
	{
		if (name != null && name.length() > 3)
		{
            latLng_result = null;
			LocationService.getLocationByName(name, bounds,new  LocationService.LocationCompletionHandler()
			{
				@Override
				public void call(boolean success, Address address)
				{
					if (success)
					{
						onUpdateLocation(address, true);
					}
					// Cleared after onUpdateStreet has set it to true, whatever the outcome, so
					// camera moves after the search resolve addresses again.
					location_by_name = false;
				}
			});
		}
		else location_by_name = false;
		dialog.dismiss();
	}
	
    /**
     * Accepts an address only when its latitude is not 0 and it has at least one address line,
     * since getMaxAddressLineIndex returns -1 when it has none. An accepted address sets both
     * results and shows its first line. Any other non-null address shows the placeholder and a
     * dialog offering the jurisdiction centre. Both results are reset first, so a rejected address
     * leaves nothing for Accept to return.
     */
    public void onUpdateLocation(Address address, boolean locationByName)
    {
        address_result = null;
        latLng_result = null;
        if (address != null)
        {		
            if (address.getLatitude() != 0 && address.getMaxAddressLineIndex() != -1)
            {
                address_result = address;
                latLng_result = new LatLng(address.getLatitude(), address.getLongitude());
                onUpdateStreet(address.getAddressLine(0), latLng_result, locationByName);
            }
            else
            {
                onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_new_map_not_found_title)).setCancelable(true)
                        .setNegativeButton(getString(R.string.request_new_map_not_found_negative_button), new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                               goToJurisdictionCenterLocation();
                            }
                        }).setPositiveButton(getString(R.string.request_new_map_not_found_positive_button), new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                            dialog.dismiss();
                        }
                    });

                // Dismisses any earlier not-found dialog so repeated failures do not stack
                // dialogs.
                if (alert != null && alert.isShowing())
                {
                    alert.dismiss();
                }
                alert = builder.create();
                alert.show();
            }
        }
        else onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
    }
	
	/**
	 * Shows streetName in the field. For a name search, it also animates the camera to latLng at
	 * zoom 17, so latLng must be non-null whenever locationByName is true. The flag is written
	 * last, and getByNameLocation's callback clears it again afterwards.
	 */
	public void onUpdateStreet(final String streetName, LatLng latLng, boolean locationByName)
	{
		if (dialog.isShowing())
			dialog.dismiss();
		if (addressTV == null)
			addressTV = (EditText) findViewById(R.id.newRequestMap_addressET);
        if (locationByName)
        {
        	CameraPosition camPos = new CameraPosition.Builder()
	 		     .target(latLng)
	 		     .zoom(17)
	 		     .build();
        	map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
        addressTV.setText(streetName);
        location_by_name = locationByName;
	}


	
	/**
	 * Uses the map's current fix when one exists. Otherwise it waits for the first fix through a
	 * listener that removes itself after one use. In both cases the camera only moves when the map
	 * has already loaded.
	 */
	private void goToCurrentLocation()
	{
		Location location = map.getMyLocation();
		LatLng to_location;
		
		if (location != null)
		{
            to_location = new LatLng(location.getLatitude(), location.getLongitude());

	   		CameraPosition camPos = new CameraPosition.Builder()
	   		     .target(to_location)
	   		     .zoom(17)
	   		     .build(); 

            if (map_loaded_callback) map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos)); 
		}
		else
		{
			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
			{
				@Override
				public void onMyLocationChange(Location location)
				{
					if (location != null)
					{
						LatLng to_location = new LatLng(location.getLatitude(), location.getLongitude());
	 			   		CameraPosition camPos = new CameraPosition.Builder()
	 			   		     .target(to_location)
	 			   		     .zoom(17)
	 			   		     .build(); 
	 			   		 if (map_loaded_callback) map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
	 			   		map.setOnMyLocationChangeListener(null);		
					}
				}
			});
		}
	}
	
	/**
	 * Centres on the jurisdiction at zoom 15, which keeps the perimeter overlay visible. A missing
	 * jurisdiction or centre shows an error toast.
	 */
	private void goToJurisdictionCenterLocation()
	{
		try
		{
	        LatLng to_location = ApplicationController.getCurrentJurisdiction().getCenterLatLng();
	        
	        CameraPosition camPos = new CameraPosition.Builder()
	        .target(to_location)
	        .zoom(15)
	        .build(); 
	
	        if (map_loaded_callback) map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Utils.toast(NewRequestMapActivity.this, getString(R.string.error_loading_center_location)).show();
		}
	}
	
	/**
	 * Returns RESULT_OK only for a stored point inside the perimeter. The address in the bundle
	 * may still be null. Any other case shows a toast and keeps the activity open.
	 */
	private void finishWithResult()
	{
		Bundle conData = new Bundle();
		conData.putParcelable(ADDRESS, address_result);
		conData.putParcelable(LATLNG, latLng_result);

        if (latLng_result != null && LocationService.pointInPolygon(verticesNumber,verticesX,verticesY, latLng_result.latitude,latLng_result.longitude))
        {
            Intent intent = new Intent();
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            Toast.makeText(NewRequestMapActivity.this, getResources().getString(R.string.request_location_out_of_jurisdiction_bounds), Toast.LENGTH_SHORT).show();
        }
		
	}

    /**
     * Builds a marker icon from a layout with the request's status image over the marker
     * background, then adds the marker with the request's index as its title. A request whose
     * service has no icon URL, or one that is neither a valid URL nor a data URI, gets no marker.
     */
    private void addMarker(final CustomMarker customMarker)
    {
        final View view = getLayoutInflater().inflate(R.layout.custom_view_marker_layout, null);

        final ImageView service_image_view = (ImageView) view.findViewById(R.id.imageView_back);
        ImageView image_status = (ImageView) view.findViewById(R.id.imageView_top);

        service_image_view.setImageResource(R.drawable.map_marker);

        Service service = customMarker.request.getService();

        image_status.setImageResource(customMarker.request.getStatusImageSmall());

        if (service != null && service.getService_icon_url() != null && 
              (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:")))
        {
            if (service.getService_icon_url().contains("data:"))
            {
                // For a data URI, the text after the first comma is Base64-decoded into the icon
                // image, and the marker is added at once.
                byte[] bytes = android.util.Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                service_image_view.setImageBitmap(Utils.convertBytesToBitmap(bytes));
               
                map.addMarker(new MarkerOptions()
                        .position(customMarker.request.getLocationLatLng())
                        .title(String.valueOf(customMarker.index))
                        .icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(this, view))));
            }
            else
            {
                // The remote icon loads asynchronously, so the marker is added 300 ms later.
                // Whatever the image view holds at that moment is copied into the icon once, and a
                // later download does not change that marker.
                final Handler handler = new Handler();

                ImageLoader.getInstance().displayImage(service.getService_icon_url(), service_image_view, optionsThumb);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        map.addMarker(new MarkerOptions()
                                .position(customMarker.request.getLocationLatLng())
                                .title(String.valueOf(customMarker.index))
                                .icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(NewRequestMapActivity.this, view))));
                    }
                }, 300);
            }
        }
    }

}
