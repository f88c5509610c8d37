package com.zenvemex.iyc.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvemex.iyc.R;

/**
 * One dialog with two states: a wait state (spinner and message) and an error state (heading,
 * message, retry and cancel buttons). The heading and button labels keep what was last set.
 */
public class LoadingDialog extends Dialog {

	public static interface OnActionListener {
		void onRetry();

		void onCancel();
	}

	private TextView waitTextView;
	private TextView messageTextView;
	private ProgressBar progressBar;
	private View buttonsLayout;
	private Button retryButton;
	private Button cancelButton;
	private OnActionListener listener;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);

		waitTextView = (TextView) findViewById(R.id.loadingWaitTextView);
		messageTextView = (TextView) findViewById(R.id.loadingMessageTextView);
		progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
		buttonsLayout = findViewById(R.id.loadingButtonsLayout);
		retryButton = (Button) findViewById(R.id.loadingRetryButton);
		cancelButton = (Button) findViewById(R.id.loadingCancelButton);

		waitTextView.setText(context.getString(R.string.error_title_default));
		retryButton.setText(context.getString(R.string.loading_retry));
		cancelButton.setText(context.getString(R.string.loading_cancel));

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRetry();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
	}

	/**
	 * Shows the wait state with the message.
	 */
	public void showWithMessage(String message) {
		waitTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.GONE);
		messageTextView.setText(message);
		show();
	}

	/**
	 * Shows the error state. The buttons call the listener, which decides whether the dialog
	 * closes.
	 */
	public void showErrorWithMessage(String message, boolean cancelable, OnActionListener listener) {
		this.listener = listener;
		setCancelable(cancelable);
		waitTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.VISIBLE);
		messageTextView.setText(message);
		show();
	}

	public void setWaitTextViewText(String text) {
		waitTextView.setText(text);
	}

	public void setRetryButtonText(String text) {
		retryButton.setText(text);
	}

	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}
}
