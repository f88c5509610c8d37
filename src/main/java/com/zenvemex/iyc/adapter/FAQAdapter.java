/*
 * Turns a list of question-and-answer items into list rows, putting both texts into each row; the
 * slide-expandable list decides whether the answer part is open. The constructor copies the list,
 * and nothing here replaces it, so later changes to the caller's list are not seen.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.gson.FAQInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the help questions: the question is the row's toggle and the answer sits in its
 * expandable part, which the slide-expandable wrapper opens.
 */
public class FAQAdapter extends BaseAdapter {

	private final List<FAQInfo> questions;
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView question;
		TextView answer;
	}

	public FAQAdapter(Context context, List<FAQInfo> questions) {
		// Copied once and never changed by the adapter, so getCount and getItem always agree.
		this.questions = new ArrayList<FAQInfo>(questions);
		// A non-Activity context throws ClassCastException on the cast, which switches to the
		// system inflater service.
		try {
			mInflater = ((Activity) context).getLayoutInflater();
		} catch (ClassCastException e) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public FAQInfo getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, so the view lookups run once per
		// inflated row, not on every bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_faq_item, parent, false);
			holder = new ViewHolder();
			holder.question = (TextView) convertView.findViewById(R.id.toggle);
			holder.answer = (TextView) convertView.findViewById(R.id.faqAnswerTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FAQInfo info = getItem(position);
		holder.question.setText(info.getQuestion());
		holder.answer.setText(info.getAnswer());
		return convertView;
	}
}
