package com.zenvemex.iyc.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.zenvemex.iyc.activity.request.NewRequestActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for a "datetime" metadata field of a new request. The chosen day is stored in
 * NewRequestActivity.requestTemplate under the field's code, in the format MetadataAdapter reads
 * back, and shown in the field as a long date.
 */
@SuppressLint("ValidFragment")
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	private static final String VALUE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private String metadataCode;
	private EditText target;

	public DatePickerDialogFragment()
	{
	}

	public DatePickerDialogFragment(Context context, String metadataCode, EditText target)
	{
		this.metadataCode = metadataCode;
		this.target = target;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Opens on the stored day, or today when nothing is stored yet.
		Calendar calendar = Calendar.getInstance();
		RequestTemplateMetadata metadata = getMetadata();
		if (metadata.getValue() != null)
		{
			try
			{
				calendar.setTime(new SimpleDateFormat(VALUE_FORMAT).parse(metadata.getValue()));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		RequestTemplateMetadata metadata = getMetadata();
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		Date date = calendar.getTime();
		metadata.setValue(new SimpleDateFormat(VALUE_FORMAT).format(date));
		target.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
	}

	private RequestTemplateMetadata getMetadata()
	{
		return NewRequestActivity.requestTemplate.getMetadataWithCode(metadataCode);
	}
}
