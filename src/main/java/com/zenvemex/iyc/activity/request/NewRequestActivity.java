/*
 * Collects a new request into the static requestTemplate, which this activity creates and
 * MetadataAdapter edits, and then submits it. Click handlers open pickers with
 * startActivityForResult: the service dialog, the map, the gallery or camera, and the photo
 * manager. onActivityResult routes each result by request code back into the template and
 * refreshes the matching view. Sending validates the form, posts the request, then uploads the
 * photos from index 0, and only after that opens the sent screen. Every server call goes through a
 * new OnceHandler, and a non-cancelable progress dialog stays up while a call runs.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.CustomMapActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.MetadataAdapter;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FileUtils;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.RequestTemplateMetadata;
import com.zenvemex.iyc.util.UpdateTimes;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.location.GPSTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a new request: its category, description, the category's fields, the place (picked in
 * NewRequestMapActivity), photos and the public flag, all kept in requestTemplate. Sending creates
 * the request, uploads the photos in order and opens NewRequestSentActivity.
 */
public class NewRequestActivity extends BaseActionBarActivity
{
	/**
	 * The request being written. MetadataAdapter and DatePickerDialogFragment write the field
	 * values into it by field code.
	 */
	public static RequestTemplate requestTemplate;

	/**
	 * Distinct codes let onActivityResult tell apart the three screens this activity launches.
	 */
	private static final int LOCATION_REQUEST_CODE = 1201;
	private static final int MEDIA_PICK_REQUEST_CODE = 1202;
	private static final int MEDIA_MANAGER_REQUEST_CODE = 1203;

	/**
	 * Null until a service is picked, and getMissingMessage refuses to send while it is null.
	 * selectService's callback compares against it to drop answers for a service no longer chosen.
	 */
	private Service service;
	/**
	 * These are the fields currently shown, and getMissingMessage checks the required ones among
	 * them.
	 */
	private List<ServiceMetadata> serviceMetadatas = new ArrayList<ServiceMetadata>();
	/**
	 * Created on the first render and refreshed afterwards, so one adapter serves every service
	 * chosen.
	 */
	private MetadataAdapter metadataAdapter;
	/**
	 * The camera's temp file path. It is set only when the chooser offers the camera and is
	 * cleared after every pick result.
	 */
	private String mCurrentPhotoPath;

	private Button serviceButton;
	private TextView serviceDescriptionTextView;
	private EditText descriptionEditText;
	private LinearLayout metadataContainer;
	private Button locationButton;
	private TextView locationTextView;
	private ImageView photoImageView;
	private Button photoButton;
	private CheckBox publicCheckBox;
	private ProgressDialog progressDialog;

	/**
	 * Takes only the first call of a JurisdictionService handler.
	 */
	private abstract static class OnceHandler implements ServiceUtils.CompletionHandlerWithError
	{
		/**
		 * The flag belongs to each instance, so every call site builds its own OnceHandler to
		 * start unconsumed.
		 */
		private boolean called;

		@Override
		public void call(boolean success, GsonOpen010Error error)
		{
			if (!called)
			{
				called = true;
				onResult(success, error);
			}
		}

		abstract void onResult(boolean success, GsonOpen010Error error);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_request);
		getSupportActionBar().setTitle(R.string.request_new_title);

		// Replaces any template left from an earlier screen. All the code below reads from and
		// writes to this new one.
		requestTemplate = new RequestTemplate();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait));
		// Back cannot dismiss the dialog, so it disappears only where a callback dismisses it.
		progressDialog.setCancelable(false);

		serviceButton = (Button) findViewById(R.id.serviceButton);
		serviceDescriptionTextView = (TextView) findViewById(R.id.serviceDescriptionTextView);
		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		metadataContainer = (LinearLayout) findViewById(R.id.metadataContainer);
		locationButton = (Button) findViewById(R.id.locationButton);
		locationTextView = (TextView) findViewById(R.id.locationTextView);
		photoImageView = (ImageView) findViewById(R.id.photoImageView);
		photoButton = (Button) findViewById(R.id.photoButton);
		publicCheckBox = (CheckBox) findViewById(R.id.publicCheckBox);
		Button sendButton = (Button) findViewById(R.id.sendButton);

		serviceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				chooseService();
			}
		});
		locationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickLocation();
			}
		});
		locationTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLocation();
			}
		});
		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no photos yet, the button goes straight to the picker. Once at least one
				// photo exists, it opens the manager instead.
				if (requestTemplate.getMedias().isEmpty())
					addPhoto();
				else
					managePhotos();
			}
		});
		photoImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				managePhotos();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});

		// Restores the service text and its fields when the template already names a service of
		// the current jurisdiction.
		if (requestTemplate.getService_code() != null)
		{
			service = Service.getService(requestTemplate.getService_code(),
					ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
			if (service != null)
			{
				showService();
				renderMetadata(service.getServiceMetadatas());
			}
		}
		// Brings the check box, location and photo views in line with the template's current
		// state.
		publicCheckBox.setChecked(requestTemplate.isPublic());
		updateLocation();
		updatePhotos();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action bar's up arrow behaves the same as the back key.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The services come from the database; when the jurisdiction has none yet they are loaded
	 * first.
	 */
	private void chooseService()
	{
		// When services are already cached, the picker opens without a network round trip.
		if (!ApplicationController.getCurrentJurisdiction().getChildServices().isEmpty())
		{
			showServicePicker(null);
			return;
		}
		// Shown before the load and dismissed first thing in the result, whatever the outcome.
		progressDialog.show();
		JurisdictionService.loadServices(new OnceHandler()
		{
			@Override
			void onResult(boolean success, GsonOpen010Error error)
			{
				progressDialog.dismiss();
				// A success that still leaves no services is reported like a failure. Errors with
				// code 501 or above go to the global handler, while lower codes and a null error
				// get the generic toast.
				if (success && !ApplicationController.getCurrentJurisdiction().getChildServices().isEmpty())
					showServicePicker(null);
				else if (error != null && error.code >= 501)
					ServicesErrorHandler.globalErrorHandler(error, NewRequestActivity.this);
				else
					Utils.toast(NewRequestActivity.this, getString(R.string.request_new_error_services)).show();
			}
		});
	}

	/**
	 * With a null group the list holds the groups, then the services without a group; picking a
	 * group lists its services.
	 */
	private void showServicePicker(String group)
	{
		Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
		// The list mixes String group names with Service objects, and the click handler tells them
		// apart by type.
		final List<Object> entries = new ArrayList<Object>();
		if (group == null)
		{
			for (Service child : jurisdiction.getChildServices())
			{
				String childGroup = child.getService_group();
				// Each non-empty group is added once, in the order it is first met among the child
				// services.
				if (childGroup != null && childGroup.length() > 0 && !entries.contains(childGroup))
					entries.add(childGroup);
			}
			entries.addAll(jurisdiction.getServices(null));
		}
		else
		{
			entries.addAll(jurisdiction.getServices(group));
		}

		String[] labels = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++)
		{
			Object entry = entries.get(i);
			// Labels share indexes with entries, so the dialog's which maps straight back to the
			// picked entry.
			labels[i] = entry instanceof Service ? ((Service) entry).getService_name() : (String) entry;
		}

		// A group list is titled with the group name; the top level uses the generic title.
		new AlertDialog.Builder(this)
				.setTitle(group != null ? group : getString(R.string.request_new_service_title))
				.setItems(labels, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Object entry = entries.get(which);
						if (entry instanceof Service)
							selectService((Service) entry);
						else
							showServicePicker((String) entry);
					}
				}).show();
	}

	/**
	 * The public flag starts as the service's default. The service's fields are loaded again when
	 * the stored ones are older than UpdateTimes.METADATA minutes.
	 */
	private void selectService(final Service selected)
	{
		// The template and check box are reset before any load. This way the old service's fields
		// and flag never stay on screen while the new ones load.
		service = selected;
		requestTemplate.setService_code(selected.getService_code());
		requestTemplate.setPublic(selected.isPublic_requests());
		publicCheckBox.setChecked(selected.isPublic_requests());
		showService();
		// Clears the previous service's field rows and values before anything new is shown.
		showMetadata(new ArrayList<ServiceMetadata>());

		if (!selected.getHas_metadata())
			return;

		final List<ServiceMetadata> stored = selected.getServiceMetadatas();
		if (!stored.isEmpty() && Utils.minutesSinceDate(selected.getReloaded_at()) <= UpdateTimes.METADATA)
		{
			showMetadata(stored);
			return;
		}
		progressDialog.show();
		// Reached when no fields are stored, or when the stored ones are older than the limit.
		JurisdictionService.loadServiceMetadata(selected, new OnceHandler()
		{
			@Override
			void onResult(boolean success, GsonOpen010Error error)
			{
				progressDialog.dismiss();
				// Another service may have been chosen meanwhile.
				if (service != selected)
					return;
				if (success)
				{
					showMetadata(selected.getServiceMetadatas());
				}
				else if (error != null && error.code >= 501)
				{
					ServicesErrorHandler.globalErrorHandler(error, NewRequestActivity.this);
				}
				else if (stored.isEmpty())
				{
					Utils.toast(NewRequestActivity.this, getString(R.string.request_new_error_metadata)).show();
				}
				else
				{
					showMetadata(stored);
				}
			}
		});
	}

	private void showService()
	{
		serviceButton.setText(service.getService_name());
		String description = service.getService_description();
		serviceDescriptionTextView.setText(description);
		// Hides the description line when it is null or empty, so no blank gap remains.
		serviceDescriptionTextView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts empty values for the fields, then shows them.
	 */
	private void showMetadata(List<ServiceMetadata> metadatas)
	{
		// Order matters: the template gets its values before MetadataAdapter builds rows that read
		// them.
		requestTemplate.setServiceMetadatas(metadatas);
		renderMetadata(metadatas);
	}

	/**
	 * One row per field, built by MetadataAdapter from the values in requestTemplate.
	 */
	private void renderMetadata(List<ServiceMetadata> metadatas)
	{
		// Kept so getMissingMessage validates exactly the fields on screen.
		serviceMetadatas = metadatas;
		if (metadataAdapter == null)
			metadataAdapter = new MetadataAdapter(this, metadatas);
		else
			metadataAdapter.refresh(metadatas);

		// Rows are rebuilt from scratch each time. Passing a null convertView means no row is
		// reused, so the container ends with exactly getCount() rows.
		metadataContainer.removeAllViews();
		for (int i = 0; i < metadataAdapter.getCount(); i++)
		{
			metadataContainer.addView(metadataAdapter.getView(i, null, metadataContainer));
		}
	}

	/**
	 * The map opens on the place already picked, else on the device location when there is one.
	 */
	private void pickLocation()
	{
		Intent intent = new Intent(this, NewRequestMapActivity.class);
		// The address string serves as the "place picked" flag; latitude and longitude are only
		// read when it is set.
		if (requestTemplate.getAddress_string() != null)
		{
			intent.putExtra(NewRequestMapActivity.LATLNG,
					new LatLng(requestTemplate.getLocation_lat(), requestTemplate.getLocation_lng()));
		}
		else
		{
			GPSTracker tracker = new GPSTracker(this);
			// When there is no device location, no extra is added.
			Location location = tracker.canGetLocation() ? tracker.getLocation() : null;
			if (location != null)
				intent.putExtra(NewRequestMapActivity.LATLNG, new LatLng(location.getLatitude(), location.getLongitude()));
		}
		// The answer comes back in onActivityResult under LOCATION_REQUEST_CODE.
		startActivityForResult(intent, LOCATION_REQUEST_CODE);
	}

	/**
	 * Shows the picked place alone on a map.
	 */
	private void showLocation()
	{
		Intent intent = new Intent(this, CustomMapActivity.class);
		// This is reachable only from locationTextView, which updateLocation shows only once an
		// address is set.
		intent.putExtra("LatLng", new LatLng(requestTemplate.getLocation_lat(), requestTemplate.getLocation_lng()));
		intent.putExtra("address", requestTemplate.getAddress_string());
		startActivity(intent);
	}

	private void updateLocation()
	{
		if (requestTemplate.getAddress_string() != null)
		{
			locationTextView.setText(requestTemplate.getAddress_string());
			locationTextView.setVisibility(View.VISIBLE);
			locationButton.setText(R.string.request_new_location_change);
		}
		else
		{
			locationTextView.setVisibility(View.GONE);
			locationButton.setText(R.string.request_new_location_button);
		}
	}

	/**
	 * Gallery, plus the camera when a camera app exists (the photo is written into a temp file).
	 */
	private void addPhoto()
	{
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");
		Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.request_new_chooser_title));
		// The camera is offered only when a capture app exists. The temp file is created first
		// because the camera writes its photo straight into the EXTRA_OUTPUT Uri.
		if (Utils.isImageCaptureAvailable(this))
		{
			try
			{
				File f = Utils.createImageTempFile(getBaseContext());
				mCurrentPhotoPath = f.getAbsolutePath();
				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
			}
			catch (Exception e)
			{
				Toast.makeText(this, R.string.error_io_memory, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		startActivityForResult(chooserIntent, MEDIA_PICK_REQUEST_CODE);
	}

	private void managePhotos()
	{
		Intent intent = new Intent(this, RequestMediaManagerActivity.class);
		intent.putParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS,
				new ArrayList<RequestTemplateMedia>(requestTemplate.getMedias()));
		startActivityForResult(intent, MEDIA_MANAGER_REQUEST_CODE);
	}

	private void updatePhotos()
	{
		List<RequestTemplateMedia> medias = requestTemplate.getMedias();
		if (medias.isEmpty())
		{
			photoImageView.setVisibility(View.GONE);
			photoButton.setText(R.string.request_new_photo_button);
		}
		else
		{
			photoImageView.setVisibility(View.VISIBLE);
			// The first photo is the preview, and the button shows the count; for example, three
			// photos format 3 into request_new_photos_button.
			ImageLoader.getInstance().displayImage(medias.get(0).getMedia_url(), photoImageView);
			photoButton.setText(getString(R.string.request_new_photos_button, medias.size()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case LOCATION_REQUEST_CODE:
			// A cancelled map, or one that returns no data, leaves the location unchanged.
			if (resultCode == RESULT_OK && data != null)
				onLocationPicked((LatLng) data.getParcelableExtra(NewRequestMapActivity.LATLNG),
						(Address) data.getParcelableExtra(NewRequestMapActivity.ADDRESS));
			break;
		case MEDIA_PICK_REQUEST_CODE:
			// On cancel, the unused camera file is deleted. On OK, onPhotoPicked decides whether
			// to keep it.
			if (resultCode == RESULT_OK)
				onPhotoPicked(data);
			else
				Utils.removeTempFile(mCurrentPhotoPath);
			// Cleared in both cases, so a later pick cannot reuse a stale camera path.
			mCurrentPhotoPath = null;
			break;
		case MEDIA_MANAGER_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null)
			{
				List<RequestTemplateMedia> medias = data.getParcelableArrayListExtra(RequestMediaManagerActivity.MEDIAS);
				// The returned list replaces the template's photos as a whole, including any
				// removals or reordering.
				requestTemplate.setMedias(medias);
				updatePhotos();
			}
			break;
		}
	}

	/**
	 * The address is the first line of the geocoded address, or the coordinates when the map
	 * found none.
	 */
	private void onLocationPicked(LatLng latLng, Address address)
	{
		// Without coordinates, nothing in the template changes.
		if (latLng == null)
			return;
		requestTemplate.setLocation_lat(latLng.latitude);
		requestTemplate.setLocation_lng(latLng.longitude);
		// getMaxAddressLineIndex returns -1 when the address has no lines. In that case, for
		// example, 40.4168, -3.7038 becomes "40.416800, -3.703800"; Locale.US keeps a decimal
		// point whatever the device locale.
		if (address != null && address.getMaxAddressLineIndex() != -1)
			requestTemplate.setAddress_string(address.getAddressLine(0));
		else
			requestTemplate.setAddress_string(String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude));
		updateLocation();
	}

	/**
	 * The camera answers without a data Uri (the photo is in the temp file); the gallery answers
	 * with the picked image's Uri, which must resolve to a readable image file.
	 */
	private void onPhotoPicked(Intent data)
	{
		RequestTemplateMedia media = null;
		// No data Uri means the answer came from the camera. A null path means no camera file was
		// prepared, so no media is made.
		if (data == null || data.getData() == null)
		{
			if (mCurrentPhotoPath != null)
				media = new RequestTemplateMedia("image/jpeg", mCurrentPhotoPath);
		}
		else
		{
			// A gallery pick leaves the prepared camera file unused, so it is deleted.
			Utils.removeTempFile(mCurrentPhotoPath);
			Uri uri = data.getData();
			String path = FileUtils.getPath(this, uri);
			String mime = getContentResolver().getType(uri);
			// Only a Uri with a local path and an image MIME type is kept, for example
			// "image/png". A video, or a Uri with no path, gets the error toast.
			if (path != null && mime != null && mime.startsWith("image/"))
				media = new RequestTemplateMedia(mime, path);
		}

		if (media == null)
		{
			Utils.toast(this, getString(R.string.error_image_nonrecoverable)).show();
			return;
		}
		// Appending keeps the first photo ever added as the preview.
		requestTemplate.getMedias().add(media);
		updatePhotos();
	}

	/**
	 * The message of the first missing item, or null when the request can be sent.
	 */
	private String getMissingMessage(String description)
	{
		// Checks run in a fixed order (service, description, location, then fields), and only the
		// first missing item is reported.
		if (service == null)
			return getString(R.string.request_new_error_no_service);
		// send passes the trimmed text, so whitespace alone counts as missing.
		if (description.length() == 0)
			return getString(R.string.request_new_error_no_description);
		if (requestTemplate.getAddress_string() == null)
			return getString(R.string.request_new_error_no_location);
		for (ServiceMetadata serviceMetadata : serviceMetadatas)
		{
			// Only fields that are both variable and required are checked, in list order, and the
			// first empty one is named in the message.
			if (serviceMetadata.isVariable() && serviceMetadata.isRequired())
			{
				RequestTemplateMetadata value = requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
				// A multi-value field is empty with no values. A single-value field is empty when
				// null or blank after trimming, for example "  ".
				boolean empty = value == null || (value.isMultivalue() ? value.getValues().isEmpty()
						: value.getValue() == null || value.getValue().trim().length() == 0);
				if (empty)
					return getString(R.string.request_new_error_required_field, serviceMetadata.getDescription());
			}
		}
		return null;
	}

	private void send()
	{
		String description = descriptionEditText.getText().toString().trim();
		String missing = getMissingMessage(description);
		if (missing != null)
		{
			Utils.toast(this, missing).show();
			return;
		}
		requestTemplate.setRequest_description(description);
		// The description and public flag reach the template only after validation passes, right
		// before sending.
		requestTemplate.setPublic(publicCheckBox.isChecked());

		progressDialog.show();
		JurisdictionService.sendRequest(requestTemplate, new OnceHandler()
		{
			@Override
			void onResult(boolean success, GsonOpen010Error error)
			{
				// On success, the dialog stays up because the photo upload follows and dismisses
				// it.
				if (success)
				{
					sendMedias();
					return;
				}
				// On failure, the dialog is dismissed and the form stays as it was, so the user
				// can send again.
				progressDialog.dismiss();
				if (error != null && error.code >= 501)
					ServicesErrorHandler.globalErrorHandler(error, NewRequestActivity.this);
				else
					Utils.toast(NewRequestActivity.this, getString(R.string.request_new_error_sending)).show();
			}
		});
	}

	/**
	 * The request exists once this runs; a failed photo upload is told, and the sent screen still
	 * follows.
	 */
	private void sendMedias()
	{
		// Uploads start at index 0 of the template's photos and use the token requestTemplate
		// holds after the request call succeeded.
		JurisdictionService.sendRequestMediaArray(requestTemplate.getMedias(), 0, requestTemplate.getToken(), new OnceHandler()
		{
			@Override
			void onResult(boolean success, GsonOpen010Error error)
			{
				progressDialog.dismiss();
				if (success)
				{
					showSent();
					return;
				}
				// The alert is not cancelable, so only its button closes it, and that button
				// always leads on to the sent screen.
				AlertDialog alert = Utils.toast(NewRequestActivity.this, getString(R.string.request_new_error_sending_media),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showSent();
							}
						});
				alert.setCancelable(false);
				alert.show();
			}
		});
	}

	/**
	 * The lists load again from the server the next time they open.
	 */
	private void showSent()
	{
		ApplicationController.setRequestsUpdatedDate(true);
		ApplicationController.setMyRequestsUpdatedDate(true);

		Intent intent = new Intent(this, NewRequestSentActivity.class);
		// Reads the values back from requestTemplate after the send calls.
		intent.putExtra(NewRequestSentActivity.ID, requestTemplate.getService_request_id());
		intent.putExtra(NewRequestSentActivity.DESCRIPTION, requestTemplate.getRequest_description());
		intent.putExtra(NewRequestSentActivity.SERVICE_PUBLIC, requestTemplate.isPublic());
		startActivity(intent);
		// finish removes the form, so back from the sent screen does not return to it.
		finish();
	}
}
