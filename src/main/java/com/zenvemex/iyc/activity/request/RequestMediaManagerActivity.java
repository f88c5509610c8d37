/*
 * Lets the user browse and edit a list of RequestTemplateMedia received in the MEDIAS intent
 * extra. One item is shown large in imageView and all items appear in a horizontal TwoWayView
 * strip. Swipes and strip taps change the shown item, and long presses ask to delete it. New
 * images come from a chooser that offers picking an image or taking a camera photo into a temp
 * file, and onActivityResult appends the result. mMedias is shared by the strip adapter, the large
 * view and now_showing, which indexes into it. Back returns the edited list as RESULT_OK under the
 * same MEDIAS key.
 */
package com.zenvemex.iyc.activity.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.adapter.MediaAdapter;
import com.zenvemex.iyc.util.FileUtils;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.SimpleGestureFilter;
import com.zenvemex.iyc.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class RequestMediaManagerActivity extends BaseFragmentActivity implements SimpleGestureFilter.SimpleGestureListener {

    /**
     * Key used for the incoming extra, the returned result extra and the saved instance state.
     */
    public static final String MEDIAS = "MEDIAS";
    /**
     * Tags the chooser launch started from listener_add_media.
     */
    private static final int ISSUE_MEDIA_REQUEST_CODE = 1102;
    private static final String CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";
    private ImageView imageView;
    /**
     * Index in mMedias of the item shown large. It is set to -1 once the last item is deleted, and
     * moveLeft/moveRight do nothing while it is -1.
     */
    private int now_showing;
    private List<RequestTemplateMedia> mMedias;
    private SimpleGestureFilter detector;
    private TwoWayView twoWayView;
    /**
     * Absolute path of the temp file handed to the camera. It is cleared after the photo is added,
     * so a later result without data cannot add the same file twice.
     */
    private String mCurrentPhotoPath;
    private final View.OnClickListener listener_add_media = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The chooser's main intent picks any image via ACTION_GET_CONTENT, and the camera
            // capture is added as an extra initial choice.
            Intent pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // The camera needs a file to write into before it starts. Its path is kept because
                // the camera returns no image Uri. If the file cannot be created nothing is
                // launched.
                File f = Utils.createImageTempFile(getBaseContext());
                mCurrentPhotoPath = f.getAbsolutePath();
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.request_new_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
                startActivityForResult(chooserIntent, ISSUE_MEDIA_REQUEST_CODE);
            } catch (Exception e) {
                // Any failure, including failing to create the temp file, only shows this message.
                Toast.makeText(getBaseContext(), R.string.error_io_memory, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys match those written in onSaveInstanceState.
        mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
        mMedias = savedInstanceState.getParcelableArrayList(MEDIAS);
        // onCreate built the strip from the intent's list; it must show the restored one.
        reloadTwoWayView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // The detector sees every touch before normal dispatch. Its result is ignored and dispatch
        // always continues, so swipes are noticed over child views without consuming the events.
        detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // A left swipe advances to the next item and a right swipe goes back. Any other direction
        // is ignored.
        switch(direction) {

            case SimpleGestureFilter.SWIPE_LEFT:
                moveRight();
                break;
            case SimpleGestureFilter.SWIPE_RIGHT:
                moveLeft();
                break;
        }
    }

    @Override
    public void onDoubleTap() {
    }

    private void moveLeft(){
        // Stops at the first item. For example, with three items at index 0, nothing happens.
        if(now_showing != -1 && now_showing > 0) {
            now_showing--;
            showMedia(mMedias.get(now_showing));
        }
    }

    private void moveRight() {
        // Stops at the last item: with three items, index 2 cannot advance because 2 < 2 is false.
        if(now_showing != -1 && now_showing < mMedias.size() - 1) {
            now_showing++;
            showMedia(mMedias.get(now_showing));
        }
    }

    public void showMedia(final RequestTemplateMedia media) {
        if(media != null) {
            // indexOf finds the first equal element, so now_showing follows the item actually
            // passed in, whether it came from a swipe, a strip tap or a deletion.
            now_showing = mMedias.indexOf(media);
            imageView.setVisibility(View.VISIBLE);
            // A plain absolute file path does not pass this check. For such items the image loader
            // is skipped and the view keeps whatever bitmap it already holds.
            if(URLUtil.isValidUrl(media.getMedia_url())) {
                ImageLoader.getInstance().displayImage(media.getMedia_url(), imageView);
            }
            // The long-click listener is rebound on every call, so a long press always deletes the
            // item currently shown.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    deleteMedia(media);
                    return false;
                }

            });
        }
    }

    /**
     * Asks for confirmation and changes nothing unless the positive button is pressed.
     */
    public void deleteMedia(final RequestTemplateMedia media) {
        if(media != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            int index = mMedias.indexOf(media);
                            if(index != -1) {
                                if(mMedias.remove(media)) {
                                    reloadTwoWayView();
                                    // Stepping back one place keeps the same item in view when an
                                    // earlier item was removed. For example, with [a, b, c]
                                    // showing c (index 2), deleting a leaves [b, c] and index 1,
                                    // which is still c. Deleting the shown first item gives -1,
                                    // which is clamped to 0 so the next item is shown.
                                    now_showing--;
                                    if(now_showing == -1) {
                                        now_showing = 0;
                                    }
                                    if(mMedias.size() > 0) {
                                        showMedia(mMedias.get(now_showing));
                                    } else {
                                        // With no items left, the large view is hidden and -1
                                        // blocks swipes.
                                        now_showing = -1;
                                        imageView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.request_media_remove)).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.cancel, dialogClickListener).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK adds media. Any result code other than OK or CANCELED does nothing.
        if (resultCode == Activity.RESULT_OK) {
            // A data Intent without a Uri (or none at all) means the camera wrote into the file at
            // mCurrentPhotoPath.
            if(data == null || data.getData() == null) {
                if (mCurrentPhotoPath != null) {
                    imageView.setImageBitmap(Utils.adjustBitmapToResource(imageView, mCurrentPhotoPath));
                    // The MIME type is looked up by parsing the file path as a Uri.
                    String type = getContentResolver().getType(Uri.parse(mCurrentPhotoPath));
                    mMedias.add(new RequestTemplateMedia(type, mCurrentPhotoPath));
                    mCurrentPhotoPath = null;
                    reloadTwoWayView();
                } else {
                    Toast.makeText(this, R.string.error_image_nonrecoverable, Toast.LENGTH_SHORT).show();
                }
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    String path;
                    try {
                        // Resolves the returned Uri to a file path. A null path shows the error
                        // and adds nothing.
                        path = FileUtils.getPath(this, uri);
                        if (path == null) {
                            Utils.toast(this, getString(R.string.error_image_nonrecoverable)).show();
                        } else {
                            String mime = getContentResolver().getType(uri);
                            // Only MIME types starting with 'i', such as image/jpeg, are added. A
                            // null type or any other type is silently ignored.
                            if (mime != null && mime.charAt(0) == 'i') {
                                RequestTemplateMedia newMedia = new RequestTemplateMedia(mime, path);
                                ImageLoader.getInstance().displayImage(newMedia.getMedia_url(), imageView);
                                mMedias.add(newMedia);
                                reloadTwoWayView();
                            }
                        }
                    } catch (Exception e) {
                        // On any failure the large view shows the add_image placeholder and the
                        // list is left unchanged.
                        e.printStackTrace();
                        imageView.setImageResource(R.drawable.add_image);
                        Toast.makeText(this, getString(R.string.error_image_nonrecoverable), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED ) {
            // Deletes the temp file prepared for the camera when the chooser is cancelled.
            Utils.removeTempFile(mCurrentPhotoPath);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the edited list, exactly as the on-screen back button does, rather than
        // cancelling.
        finishWithResult();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @SuppressLint("WrongViewCast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The list must hold at least one item, because mMedias.get(0) is read a few lines below.
        mMedias = getIntent().getParcelableArrayListExtra(MEDIAS);
        this.detector = new SimpleGestureFilter(this,this);
        // These are the swipe thresholds passed to SimpleGestureFilter: minimum velocity, and
        // minimum and maximum distance.
        this.detector.setSwipeMinVelocity(20);
        this.detector.setSwipeMinDistance(150);
        this.detector.setSwipeMaxDistance(1000);
        imageView = (ImageView) findViewById(R.id.imageView_how_1);
        Button back = (Button) findViewById(R.id.button_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult();
                overridePendingTransition(0, R.anim.zoom_out);
            }
        });
        Button add_photo = (Button) findViewById(R.id.locationButton);
        showMedia(mMedias.get(0));
        reloadTwoWayView();
        // When Utils.isImageCaptureAvailable returns false, the add button is hidden, so the
        // chooser is never launched.
        if (Utils.isImageCaptureAvailable(this)) {
            add_photo.setOnClickListener(listener_add_media);
        } else add_photo.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_PHOTO_PATH, mCurrentPhotoPath);
        // The list is copied into an ArrayList because the Bundle call needs that type, while
        // mMedias is declared only as List.
        outState.putParcelableArrayList(MEDIAS, new ArrayList<RequestTemplateMedia>(mMedias));
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(MEDIAS, new ArrayList<RequestTemplateMedia>(mMedias));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressWarnings("rawtypes")
    private void reloadTwoWayView() {
        if (twoWayView == null) {
            setUpTwoWayView();
        }
        if (twoWayView.getAdapter() == null) {
            MediaAdapter mediaAdapter = new MediaAdapter(getBaseContext(), mMedias);
            twoWayView.setAdapter(mediaAdapter);
        } else {
            ((MediaAdapter) twoWayView.getAdapter()).refresh(mMedias);
        }
    }

    private void setUpTwoWayView() {
        twoWayView = (TwoWayView) findViewById(R.id.list);
        try {
            // A failure here is ignored, and the item listeners below are still attached.
            twoWayView.setLongClickable(true);
        } catch (Exception e) {
        }
        twoWayView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from mMedias, so position indexes directly into it.
                deleteMedia(mMedias.get(position));
                return false;
            }
        });
        twoWayView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showMedia(mMedias.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        twoWayView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMedia(mMedias.get(position));
            }
        });
    }
}
