/*
 * Lists a Request's comments and, for a logged-in user, lets them post new ones. newInstance keeps
 * the request in fields and retains the instance, so it survives the activity being rebuilt.
 * onCreateView inflates the layout, then setupView wires the send button, the list and the
 * progress bar, and calls reloadListView. That reloads the comments from mRequest into a
 * CommentAdapter and passes the count to the delegate. loadComments and sendComment call
 * JurisdictionService asynchronously. Their callbacks read the comments from mRequest again rather
 * than from the callback's arguments, and they share the progress bar and loading dialog with the
 * rest of the class.
 */
package com.zenvemex.iyc.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.CommentAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class RequestViewCommentsFragment extends Fragment{

	/**
	 * Created on first use in getLoadingDialog and reset to null in onAttach, so each attached
	 * activity gets its own dialog.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Because the instance is retained, this field can still hold a view attached to the previous
	 * activity's container when onCreateView runs again.
	 */
	private ViewGroup view;
	private List<RequestComment> mRequestComments;
	private Request mRequest;
	/**
	 * Optional; while null, the comment count is not reported.
	 */
	private CommentsCountDelegate delegate;
    private Context context;

    public void setCommentsCountDelegate(CommentsCountDelegate delegate){
    	this.delegate = delegate;
    }
    
    /**
     * The request goes into fields, not an arguments Bundle, and survives only because
     * setRetainInstance(true) keeps this object. The request must not be null, since its comments
     * are read at once.
     */
    public static RequestViewCommentsFragment newInstance(Request request){
    	
    	RequestViewCommentsFragment fragment = new RequestViewCommentsFragment();
		fragment.setRetainInstance(true);
		fragment.mRequest = request;
		fragment.mRequestComments = fragment.mRequest.getRequestComments();
		
		return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // A retained instance comes back with a new activity: the dialog is built again for it.
        loadingDialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	 super.onCreateView(inflater, container, savedInstanceState);

         // Takes any view left from before out of its parent, so a retained fragment does not stay
         // in the old container.
         if (this.view != null) {
             ViewGroup parent = (ViewGroup) this.view.getParent();
             if (parent != null)
                 parent.removeView(this.view);
         }
         // An InflateException is caught with no handling; view keeps its previous value, and
         // setupView is skipped.
         try {
        	// Instantiate  view
             view = (ViewGroup) inflater.inflate(R.layout.fragment_request_view_comments, container, false);
    	    
    	    setupView();
    	    
         }catch (InflateException e) {
         }
		return view;
    }
    
    /////////////////////////////////
	//
	// Getters
	//
	/////////////////////////////////
	public LoadingDialog getLoadingDialog() {
		// The dialog is created lazily and bound to whichever activity is attached at the first
		// call after onAttach.
		if (loadingDialog == null){
			loadingDialog = new LoadingDialog(getActivity());
		}
		return loadingDialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is checked first so that onDestroy does not build a dialog only to find it is
		// not showing.
		if (loadingDialog != null && getLoadingDialog().isShowing()){
			getLoadingDialog().dismiss();
		}
	}
    
	/////////////////////////////////////////////////
	//
	// View Helpers
	//
	////////////////////////////////////////////////
	
	private ListView mListView;

    /**
     * Hides the comment input from logged-out users. For others it styles and wires the send
     * button in the jurisdiction's button color, then sets up the list and loads it.
     */
    @SuppressLint("WrongViewCast")
	void setupView() {
    	
    	RelativeLayout commentInputLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
    	// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
    	// one without a leading "#".
    	final String jurisdictionColor = ApplicationController.getCurrentJurisdiction().getColor_button();

        if(!ApplicationUser.isUserLoggedIn()){
            commentInputLayout.setVisibility(View.GONE);
        }else{
            final Button sendCommentButton = (Button) view.findViewById(R.id.sendCommentButton);

            sendCommentButton.setBackgroundColor(Color.parseColor(jurisdictionColor));
            sendCommentButton.setTextColor(Color.parseColor("#ffffff"));

            sendCommentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Login is checked again at click time, as it may have changed since the view
                    // was set up.
                    if (ApplicationUser.isUserLoggedIn()) {
                        sendComment();
                    } else {
                        Utils.toast(getActivity(), getString(R.string.error_comments_only_auth_users)).show();
                    }
                }
            });

            // Filled style: a press inverts it to transparent with colored text, and ACTION_UP or
            // ACTION_CANCEL puts it back.
            sendCommentButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // PRESSED
                            sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
                            sendCommentButton.setTextColor(Color.parseColor(jurisdictionColor));
                            break;

                        case MotionEvent.ACTION_UP:
                            sendCommentButton.setBackgroundColor(Color.parseColor(jurisdictionColor));
                            sendCommentButton.setTextColor(Color.parseColor("#ffffff"));
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            sendCommentButton.setBackgroundColor(Color.parseColor(jurisdictionColor));
                            sendCommentButton.setTextColor(Color.parseColor("#ffffff"));
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // gets the tap.
                    return false;
                }
            });

            // On Lollipop and later the button starts in outline style. A view holds only one
            // OnTouchListener, so this one replaces the listener above, and a press fills the
            // button instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
                sendCommentButton.setTextColor(Color.parseColor(jurisdictionColor));

                sendCommentButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // PRESSED
                                sendCommentButton.setBackgroundColor(Color.parseColor(jurisdictionColor));
                                sendCommentButton.setTextColor(Color.parseColor("#ffffff"));
                                break;

                            case MotionEvent.ACTION_UP:
                                sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
                                sendCommentButton.setTextColor(Color.parseColor(jurisdictionColor));
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
                                sendCommentButton.setTextColor(Color.parseColor(jurisdictionColor));
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
            }
        }
    	
    	TextView textViewLetter = (TextView) view.findViewById(R.id.textViewLetterRight);
    	
    	mListView = (ListView) view.findViewById(R.id.listView);
    	// The letter view shows in place of the list while the adapter has no rows.
    	mListView.setEmptyView(textViewLetter);
    	
    	// loadComments uses this field, so it must not be called before setupView has run.
    	mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

    	reloadListView();
    }

    /**
     * Builds the adapter on the first call; later calls refresh the same adapter with the new
     * list. Each call then reports the list size to the delegate.
     */
    private void reloadListView(){
    	
    	// Read from the request each time, so changes the service made to the request's comments
    	// show up.
    	mRequestComments = mRequest.getRequestComments();
    	
    	if (mListView.getAdapter() == null){
    		CommentAdapter commentAdapter = new CommentAdapter(getActivity(), mRequestComments);
            mListView.setAdapter(commentAdapter);
    	}else{
    		((CommentAdapter)mListView.getAdapter()).refresh(mRequestComments);
    	}
    	
    	if (delegate != null){
    		delegate.updateCommentsCount(mRequestComments.size());
    	}
    }
    
    private ProgressBar mProgressBar;
    
    public void loadComments(){
    	
    	mProgressBar.setVisibility(View.VISIBLE);
    	JurisdictionService.loadRequestComments(mRequest, new ServiceUtils.CompletionHandlerWithError() {
			
			@Override
			public void call(boolean success, GsonOpen010Error error) {
				
				// Hides the progress bar and reloads whether or not the load succeeded.
				mProgressBar.setVisibility(View.GONE);
				reloadListView();
				
				// Only codes of 501 and above go to the global handler: a 503 is handled there,
				// while a 500 or 404 just leaves the list as reloaded.
				if(error != null && error.code >= 501){
					ServicesErrorHandler.globalErrorHandler(error, getActivity());
				}
				
			}
		});
    }

	private void sendComment(){
		
		final EditText commentEditText = (EditText) view.findViewById(R.id.newCommentET);
		
		// Posting needs a request token; without one the user only sees the not-allowed toast.
		if (mRequest != null && mRequest.getToken() != null){

            // More than 10 characters are needed, whitespace included, as the text is not trimmed:
            // 10 characters are refused and 11 are accepted.
            if (commentEditText.getText() != null && commentEditText.getText().toString().length() > 10) {

                getLoadingDialog().getWindow().addFlags(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
                getLoadingDialog().showWithMessage(getString(R.string.request_view_comments_dialog_content));

                // The text is read again here, at send time, not stored beforehand.
                JurisdictionService.sendRequestComment(mRequest, commentEditText.getText().toString(), new ServiceUtils.CompletionHandlerWithError() {

                    @Override
                    public void call(boolean success, GsonOpen010Error error) {

                        if (success) {
                            // On success the input is cleared and the list is reloaded before the
                            // dialog is hidden.
                            commentEditText.setText(null);
                            reloadListView();

                            getLoadingDialog().hide();
                        } else {
                            // An error object goes to the global handler. A failure without one
                            // shows a retry prompt in the same dialog.
                            if (error != null) {
                                getLoadingDialog().hide();
                                ServicesErrorHandler.globalErrorHandler(error, getActivity());
                            } else {
                                getLoadingDialog().showErrorWithMessage(getString(R.string.error_sending_comment),
                                        false, new LoadingDialog.OnActionListener() {

                                            @Override
                                            public void onRetry() {
                                                // Calling sendComment again reads the current text
                                                // and runs every check once more, so edits made
                                                // meanwhile are sent.
                                                sendComment();
                                            }

                                            @Override
                                            public void onCancel() {
                                                getLoadingDialog().hide();
                                            }
                                        });
                            }
                        }
                    }
                });
            } else {
                Utils.toast(getActivity(), getString(R.string.error_comments_short)).show();
            }
        } else {
            Utils.toast(getActivity(), getString(R.string.error_comments_no_allow)).show();
        }
	}
	
	/////////////////////////////////////////////
	//
	// Delegate
	//
	/////////////////////////////////////////////
	public interface CommentsCountDelegate{
		/**
		 * Called after each reloadListView with the number of comments now listed, 0 when there
		 * are none.
		 */
		void updateCommentsCount(int number);
	}
	
}
