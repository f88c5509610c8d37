/*
 * Static helpers shared by the app's screens. They decode and downsample bitmaps, manage camera
 * temp files and MediaStore saves, bind news, CSV and request items to views, build alert dialogs,
 * and show full-screen pickers that switch the current jurisdiction or language through
 * ApplicationController. The two pickers share the static dialog field, so their item and back-key
 * handlers act on whichever picker was opened last. View binding goes through the ImageLoader
 * singleton, which has to be initialised before those helpers run.
 */
package com.zenvemex.iyc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.csv.CSVViewActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.adapter.JurisdictionAdapter;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonLanguage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Target box for adjustBitmapToResource. The sample factor is the smaller of the two side
     * ratios, so the side with the smaller ratio ends at or above 450 pixels.
     */
    private static final int RESOLUTION_X = 450;
    private static final int RESOLUTION_Y = 450;
    private static final int QUALITY_IMAGE = 70; //In percentage

    /**
     * Used as the SharedPreferences file name rather than as a key, so removeDefaultJurisdiction
     * empties the whole file.
     */
    public final static String PREFS_LAST_JURISDICTION = "ZENVEMEX_IYC_LAST_JURISDICTION";

    /**
     * The lazy .*? stops at the first closing quote, so src="a.png" alt="b" yields only
     * src="a.png".
     */
    public static final String PATTERN_IMAGE_SRC = "(src=[\"'].*?[\"'])";
    /**
     * Matches an img tag up to its first closing angle bracket.
     */
    public static final String PATTERN_IMAGE_TAG = "(<img.*?>)";
    public static final String PATTERN_IMAGE_URL = "(http.*(\\.jpg|\\.png|\\.jpeg){1,1})";

    /**
     * Each call to showJurisdictionPicker or showLanguagePicker overwrites this field. Their click
     * and back-key handlers dismiss whatever dialog it holds at that moment.
     */
    public static AlertDialog dialog;

    /**
     * Both times are truncated to whole minutes before subtracting, so the result counts minute
     * boundaries crossed. With now at 125,000 ms and date at 59,000 ms, it returns 2 - 0 = 2 after
     * only 66 seconds. A null date returns Integer.MAX_VALUE, so it reads as older than any
     * threshold; a future date gives a negative count.
     */
    public static int minutesSinceDate(Date date) {
        if (date == null) {
            return Integer.MAX_VALUE;
        }
        return (int) (((Calendar.getInstance().getTimeInMillis() / 60000)) - (date.getTime() / 60000));
    }

    /**
     * Checks if Google Play Services is available on the device. If the error is
     * recoverable, the user is sent to the store to install it.
     *
     * @return true if Google Play Services is available, false otherwise
     */
    public static boolean checkPlayServices(Context context) {
        // Every result other than SUCCESS returns false. Only recoverable errors also show a toast
        // and open the store page, and any exception from that launch is printed and ignored.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    Toast.makeText(context, context.getString(R.string.error_google_services), Toast.LENGTH_SHORT).show();
                    Intent gms = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    context.startActivity(gms);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when at least one activity matching the default category can handle
     * ACTION_IMAGE_CAPTURE.
     */
    public static boolean isImageCaptureAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() != 0;
    }

    public static Bitmap convertBytesToBitmap(byte[] bytes) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
            int scale = 1;

            // Doubles scale while halving once more still leaves both sides at 20 px or more. For
            // 400x300: scale 2 (100,75 ok), 4 (50,37 ok), 8 (25,18 fails), so it decodes at 1/8,
            // about 50x37.
            while (true) {
                if ((options.outWidth / scale / 2 >= 20) && (options.outHeight / scale / 2 >= 20)) {
                    scale *= 2;
                } else {
                    break;
                }
            }
            // A fresh Options object clears inJustDecodeBounds so the second pass returns real
            // pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            options.inPurgeable = true;
            bm = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        } catch (NullPointerException e) {

        }
        // Returns null when bytes is null, since the NullPointerException is caught, and when the
        // data can't be decoded. Undecodable data leaves outWidth at -1, so the loop stops at
        // scale 1.
        return bm;
    }

    /**
     * Decodes the photo at photoPath downsampled toward 450x450 and makes imageView visible. The
     * bitmap is only returned, so the caller must set it on the view.
     */
    public static Bitmap adjustBitmapToResource(ImageView imageView, final String photoPath) {
        /* There isn't enough memory to open up more than a few camera photos, so pre-scale the target bitmap into which the file is decoded */
        // Get the dimensions of the View
        int targetW = RESOLUTION_X;
        int targetH = RESOLUTION_Y;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // This bounds-only decode fills outWidth and outHeight; an unreadable file leaves both at
        // -1.
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        if ((targetW > 0) || (targetH > 0)) {
            // A 3000x2000 photo gives min(6, 4) = 4 and decodes at about 750x500. A photo under
            // 450 px on either side gives 0, which BitmapFactory treats like 1, so no downsampling
            // happens.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        // The same options object is reused, so this flag must be reset or the second decode would
        // again return no pixels.
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap scaledBitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        imageView.setVisibility(View.VISIBLE);

        return scaledBitmap;
    }

    /**
     * Creates an empty file for a camera capture. The leading dot gives a hidden name on
     * Unix-style file systems, and createTempFile adds a random number before ".PNG", so two calls
     * in the same second don't collide. Throws IOException when the file can't be created.
     */
    public static File createImageTempFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = ".IMG_" + timeStamp + "_";
        // When getStorageDir returns null, File.createTempFile falls back to the system temporary
        // directory.
        return File.createTempFile(imageFileName, ".PNG", getStorageDir(context));
    }

    /**
     * Returns the dcim/IYC folder on external storage and creates it on first use. Returns null
     * when storage isn't mounted or the folder can't be made.
     */
    private static File getStorageDir(Context context) {
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = new File(Environment.getExternalStorageDirectory() + "/dcim/IYC");
            // mkdirs also returns false when the folder already exists, so exists() decides
            // between reuse and failure.
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    return null;
                }
            }
        }
        return storageDir;
    }

    /**
     * A null path is ignored, and the result of delete is not checked, so a missing file goes
     * unnoticed.
     */
    public static void removeTempFile(String path) {
        if (path != null) {
            try {
                File f = new File(path);
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends RESULT_OK with an empty Intent, so onActivityResult sees success but no extras, then
     * closes the activity.
     */
    public static void finishWithResult(Activity activity) {
        Intent intent = new Intent();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Loads the entry's image into top_image when its URL is valid; otherwise hides the image and
     * the progress bar. A tap on overlayView opens ImageViewActivity with the URL as the "url"
     * extra and request code 2124. That tap is wired at once when isImageClicked is set, or after
     * loading when the image is taller than 240 dp.
     */
    public static void showImageFromRss(final Context context, final NewsEntry entry, final ImageView top_image, final float density, boolean isImageClicked, final ProgressBar progressBar, final View overlayView) {
        String image_in = entry.getImage();
        top_image.setVisibility(View.VISIBLE);
        if (entry.getImage() != null && URLUtil.isValidUrl(entry.getImage())) {
            top_image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(entry.getImage(), top_image, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String url, View view) {

                }

                @Override
                public void onLoadingFailed(String url, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {

                    int width = loadedImage.getWidth();
                    int height = loadedImage.getHeight();

                    // The height check waits for a pre-draw pass, because the measured height with
                    // the new bitmap is known only after layout.
                    final ViewTreeObserver vto = view.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        public boolean onPreDraw() {
                            // With density 2.0 the cap is 480 px, so a view measured at 900 px is
                            // set to 480 and becomes tappable.
                            if (view.getMeasuredHeight() > Math.round(240 * density)) {
                                view.getLayoutParams().height = Math.round(240 * density);
                                overlayView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", entry.getImage()), 2124);
                                    }
                                });
                            }
                            try {
                                // The listener removes itself after the first pass so the cap runs
                                // once. If the observer is no longer alive, removal throws
                                // IllegalStateException, which is swallowed.
                                vto.removeOnPreDrawListener(this);
                            } catch (IllegalStateException e) {
                            }
                            return true;
                        }
                    });

                    // Both sides must be 20 px or less for the image and progress bar to be
                    // hidden, so a 20x30 image stays visible.
                    if (width <= 20 && height <= 20) {
                        view.setVisibility(View.GONE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
            if (isImageClicked) {
                overlayView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", entry.getImage()), 2124);
                    }
                });
            }

        } else if (image_in != null && URLUtil.isValidUrl(image_in)) {
            top_image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(image_in, top_image);
            if (isImageClicked) {
                overlayView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String image_in = entry.getImage();
                        ((Activity) context).startActivityForResult(new Intent(context, ImageViewActivity.class).putExtra("url", image_in), 2124);
                    }
                });
            }
        } else {
            // No valid URL: both views are hidden, and progressBar may be null.
            top_image.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null row changes nothing, so the views keep their previous state. Otherwise the background
     * is shown, and tapping it opens CSVViewActivity with the row as the ROW extra.
     */
    public static void renderCSV(final CSVRow csvRow, View background, final Activity activity, TextView txtTitle, TextView txtAddress) {
        if (csvRow != null) {
            background.setVisibility(View.VISIBLE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CSVViewActivity.class);
                    intent.putExtra(CSVViewActivity.ROW, csvRow);
                    activity.startActivity(intent);
                }
            });
            txtTitle.setText(csvRow.getName());
            // The first optional field's value is used as the address line, and any exception
            // while reading it hides that line. With no optionals, the address text is left as it
            // was.
            if (csvRow.getOptionals() != null && csvRow.getOptionals().size() > 0) {
                try {
                    txtAddress.setText(csvRow.getOptionals().get(0).getValue());
                } catch (Exception e) {
                    txtAddress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds one request to a list row. A null request leaves every view untouched. Otherwise a tap
     * opens RequestViewActivity with the request id and "jurisdiction_id" extras.
     */
    public static void renderRequest(final Request request, View background, final Activity activity, ImageView image_left, final DisplayImageOptions optionsThumb, final ImageView service_image, TextView txtTitle, ImageView status, TextView txtAddress, TextView commentsCount, TextView flagCount, TextView followCount) {
        if (request != null) {
            background.setVisibility(View.VISIBLE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, RequestViewActivity.class);
                    intent.putExtra(RequestViewActivity.SERVICE_REQUEST_ID, request.getService_request_id());
                    intent.putExtra("jurisdiction_id", request.getJurisdiction_id());
                    activity.startActivity(intent);
                }
            });
            // Invalid or missing media URLs show the no_image_cuad placeholder, so a reused row
            // never keeps an old thumbnail.
            if (request.getMedia_url() != null && URLUtil.isValidUrl(request.getMedia_url())) {
                ImageLoader.getInstance().displayImage(request.getMedia_url(), image_left, optionsThumb);
            } else {
                image_left.setImageResource(R.drawable.no_image_cuad);
            }
            Service service = request.getService();
            if (service != null) {
                // Icons are accepted either as a valid URL or as any string containing "data:",
                // which is decoded inline rather than fetched.
                if (service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
                    if (service.getService_icon_url().contains("data:")) {
                        // For a value shaped like "data:<type>;base64,<payload>", only the text
                        // after the first comma is Base64-decoded. It goes through
                        // convertBytesToBitmap, so it is downsampled and may become null.
                        byte[] decoded = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                        Bitmap bmp = convertBytesToBitmap(decoded);
                        service_image.setImageBitmap(bmp);
                    } else {
                        // URL icons load asynchronously without a target view; the bitmap is set
                        // on service_image only when loading completes.
                        ImageLoader.getInstance().loadImage(service.getService_icon_url(), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                service_image.setImageBitmap(loadedImage);
                            }
                        });
                    }

                }
                // The comments count shows only for social services; when the request has no
                // service, its visibility stays as it was.
                if (service.isSocial()) {
                    commentsCount.setVisibility(View.VISIBLE);
                    commentsCount.setText(String.valueOf(request.getComments_count()));
                } else {
                    commentsCount.setVisibility(View.GONE);
                }
            }
            txtTitle.setText(request.getRequest_description());
            // getStatusImage supplies a drawable resource id, not a bitmap.
            status.setImageResource(request.getStatusImage());
            txtAddress.setText(request.getAddress_string());
            flagCount.setText(String.valueOf(request.getSupporting_count()));
            followCount.setText(String.valueOf(request.getFollowing_count()));
        }
    }

    /**
     * Not cancelable, so the user must press OK to close it.
     */
    public static AlertDialog toastMessageResetPasswordSent(Context ctx, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getResources().getString(R.string.login_recover_password_title))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Cancelable error dialog with the default error title; OK just dismisses.
     */
    public static AlertDialog toast(Context ctx, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getString(R.string.error_title_default))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument:
     * BUTTON_NEGATIVE for exit, BUTTON_POSITIVE for changing jurisdiction. Back can't close it.
     */
    public static AlertDialog selectableToast(Context ctx, String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.error_title_default))
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(ctx.getString(R.string.exit, onClickListener), onClickListener)
                .setPositiveButton(ctx.getString(R.string.change_jurisdiction, onClickListener), onClickListener);
        return builder.create();
    }

    /**
     * apply() writes asynchronously and removes every key in that preferences file.
     */
    public static void removeDefaultJurisdiction() {
        SharedPreferences settings = ApplicationController.getApplication().getSharedPreferences(PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE);
        settings.edit().clear().apply();
    }

    /**
     * Shows a full-screen list of jurisdictions only when there are two or more; with none or one
     * it does nothing.
     */
    public static void showJurisdictionPicker(View v, final Activity activity, final LoadingDialog loadingDialog) {

        final List<Jurisdiction> jurisdictionList = Jurisdiction.getJurisdictionsList();
        if (jurisdictionList != null && jurisdictionList.size() > 1) {
            LayoutInflater inflater = activity.getLayoutInflater();
            JurisdictionAdapter adapter = new JurisdictionAdapter(activity, Jurisdiction.getJurisdictionsList());

            View contentView = inflater.inflate(R.layout.custom_view_alert_content, null);
            TextView title = (TextView) contentView.findViewById(R.id.title);
            title.setText(activity.getResources().getString(R.string.sidebar_jurisdiction_chooser_title));
            ListView listView = (ListView) contentView.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Closes the picker through the shared static field before acting on the
                    // choice.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Jurisdiction newJurisdiction = jurisdictionList.get(position);
                    // Shows a blocking loading dialog and switches only when no jurisdiction is
                    // set or the id differs. Picking the current one just closes the picker.
                    if (ApplicationController.getCurrentJurisdiction() == null || !newJurisdiction.getJurisdiction_id().equals(ApplicationController.getCurrentJurisdiction().getJurisdiction_id())) {
                        loadingDialog.showWithMessage(activity.getResources().getString(R.string.sidebar_jurisdiction_dialog_wait));
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        ApplicationController.setCurrentJurisdiction(newJurisdiction);
                    }
                }
            });

            // Gives the content a fixed height of 1000 px.
            contentView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1000));
            // The constructor that takes a theme needs API 11, so older devices get the default
            // look.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                dialog = new AlertDialog.Builder(activity)
                        .setView(contentView)
                        .create();
            } else {
                dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setView(contentView)
                        .create();
            }
            // Full-screen window parameters are built from the dialog's own attributes and applied
            // at the end, after show().
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Back dismisses only once a jurisdiction is set. Returning true for every key
                    // keeps back from cancelling by default, so with no jurisdiction the user has
                    // to pick one.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (ApplicationController.getCurrentJurisdiction() != null)
                            dialog.dismiss();
                    }
                    return true;
                }
            });
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Shows a radio list of languages only when there are at least two. A change restarts
     * MainActivity in the chosen language.
     */
    public static void showLanguagePicker(final Activity activity) {
        final List<GsonLanguage> languages = ApplicationController.getDefaultData().getLanguages();
        if (languages != null && languages.size() > 1) {
            LayoutInflater inflater = activity.getLayoutInflater();

            View contentView = inflater.inflate(R.layout.custom_view_language, null);
            TextView title = (TextView) contentView.findViewById(R.id.title);
            title.setText(activity.getResources().getString(R.string.sidebar_language_chooser_title));
            RadioGroup radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);

            for (GsonLanguage gsonLanguage : languages) {

                RadioButton radioButton = new RadioButton(activity);
                // Each button's id is its list index, so checkedId maps straight back through
                // languages.get. indexOf returns the first equal entry, so entries must be
                // distinct under equals.
                radioButton.setId(languages.indexOf(gsonLanguage));
                radioButton.setTextSize(18f);
                radioButton.setText(gsonLanguage.getKey());
                // The current language is checked before the change listener is attached, so
                // building the list never triggers a restart. getCurrentGsonLanguage must be
                // non-null here.
                if (ApplicationController.getCurrentGsonLanguage().getKey().equals(gsonLanguage.getKey())) {
                    radioButton.setChecked(true);
                }
                radioGroup.addView(radioButton);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Picking the third button gives checkedId 2 and languages.get(2).
                    GsonLanguage newGsonLanguage = languages.get(checkedId);
                    if (!newGsonLanguage.getKey().equals(ApplicationController.getCurrentGsonLanguage().getKey())) {
                        ApplicationController.setCurrentGsonLanguage(newGsonLanguage);
                        Intent mainActivityIntent = new Intent(ApplicationController.getApplication(), MainActivity.class);
                        mainActivityIntent.putExtra("changed_language", true);
                        // The current activity finishes and MainActivity starts with
                        // "changed_language" so the UI is rebuilt with the new language.
                        activity.finish();
                        activity.startActivity(mainActivityIntent);
                    }
                }
            });

            contentView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1000));

            dialog = new AlertDialog.Builder(activity)
                    .setView(contentView)
                    .create();
            dialog.show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Back closes only when a current language exists, and true is returned for
                    // every key, as in the jurisdiction picker.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (ApplicationController.getCurrentGsonLanguage() != null)
                            dialog.dismiss();
                    }
                    return true;
                }
            });


        }
    }

    /**
     * OK runs the caller's listener. The dialog is cancelable, so back or an outside tap can close
     * it without calling that listener.
     */
    public static AlertDialog toast(Context ctx, String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getString(R.string.error_title_default))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok), onClickListener);
        return builder.create();
    }

    /**
     * Not cancelable, so one of the two buttons must be chosen.
     */
    public static AlertDialog noFollowingRequests(Context ctx, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(ctx.getString(R.string.error_request_following_empty))
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.go_to_request_list), positive)
                .setNegativeButton(ctx.getString(R.string.back), negative);
        return builder.create();
    }

    public static AlertDialog noUserRequests(Context ctx, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        AlertDialog alertDialog;
        // With more than one jurisdiction, the message refers to the current jurisdiction; both
        // branches use the same buttons.
        if (Jurisdiction.getCount() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getString(R.string.error_user_request_empty_current_jurisdiction))
                    .setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.start_add_request_button), positive)
                    .setNegativeButton(ctx.getString(R.string.back), negative);
            alertDialog = builder.create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setMessage(ctx.getString(R.string.error_user_request_empty))
                    .setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.start_add_request_button), positive)
                    .setNegativeButton(ctx.getString(R.string.back), negative);
            alertDialog = builder.create();
        }
        return alertDialog;
    }

    /**
     * Blocking network read. On Android it must run off the main thread, and
     * NetworkOnMainThreadException is not an IOException, so it would not be caught. A malformed
     * URL, an I/O error or undecodable data gives null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    public static String saveImageToMediaStore(Bitmap inImage, String imageTitle) {
        Context context = ApplicationController.getApplication().getApplicationContext();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns the content URI of the new MediaStore row as a string; its file path
        // is then looked up.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, imageTitle, null);
        return convertMediaUriToPath(Uri.parse(path), context);
    }

    /**
     * Reads the DATA column of the first row for the URI to get the file path.
     */
    private static String convertMediaUriToPath(Uri uri, Context context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        final Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        final String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Replaces the locale in the app's resource configuration with the current language, so
     * strings loaded afterwards use it; views already inflated keep their old text.
     */
    public static void setPreferenceLanguage(Context ctx) {
        final Resources res = ctx.getResources();
        GsonLanguage currentLanguage = ApplicationController.getCurrentGsonLanguage();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();
        // The language's value is used as the Locale language code.
        conf.locale = new Locale(currentLanguage.getValue());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Resolves the actionBarSize attribute to pixels, or -1 when it has no dimension value.
     */
    public static int getActionBarSize(Activity activity) {
        final TypedValue typedValue = new TypedValue();
        final int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        final int indexOfActionBarSize = 0;
        final TypedArray ta = activity.obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = ta.getDimensionPixelSize(indexOfActionBarSize, -1);
        // Returns the TypedArray to its pool; it must not be read afterwards.
        ta.recycle();
        return actionBarSize;
    }

}
