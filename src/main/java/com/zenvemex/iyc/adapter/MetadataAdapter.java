/*
 * Builds one input row per ServiceMetadata for the new-request form and writes each edit straight
 * into the static NewRequestActivity.requestTemplate, finding the entry by the metadata's code.
 * The row kind follows the metadata: a non-variable item shows only its description,
 * "multivaluelist" gets one checkbox per value, "singlevaluelist" a spinner backed by
 * MetadataValuesAdapter, "datetime" a field that opens DatePickerDialogFragment, and anything else
 * a text field whose input type follows "number" or "text". getView inflates a new row on every
 * call without using convertView, and fills it from the template's current values. requestTemplate
 * must be set and hold an entry for each code before the list is shown, and the context must be a
 * NewRequestActivity for the date picker.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;
import com.zenvemex.iyc.util.DatePickerDialogFragment;
import com.zenvemex.iyc.util.RequestTemplateMetadata;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetadataAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<ServiceMetadata> mServiceMetadatas;
	private LayoutInflater mInflater;

	public MetadataAdapter(Context context, List<ServiceMetadata> metadatas) {
		mContext=context;
		try {
	        // An Activity context gives its own inflater; any other context makes the cast throw
	        // and falls back to the system service.
	        mInflater = ((Activity) context).getLayoutInflater();
	    } catch (ClassCastException e) {
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		// A null list becomes an empty one, so getCount returns 0 rather than failing.
		if (metadatas!=null){
			mServiceMetadatas = new ArrayList<ServiceMetadata>(metadatas);
		} else {
			mServiceMetadatas = new ArrayList<ServiceMetadata>();
		}
	}

	public int getCount() {
		return mServiceMetadatas.size();
	}

	public ServiceMetadata getItem(int position) {
		return mServiceMetadatas.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ServiceMetadata serviceMetadata= this.getItem(position);
		// Read once per bind to preset the widgets; each listener looks its entry up again by code
		// when it fires, so it writes to whatever template is current at that moment.
		final RequestTemplateMetadata requestTemplateMetadata=NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
		View view=null;
		// Constant items reuse the text entry layout with the field hidden, tagged with their
		// code.
		if (!serviceMetadata.isVariable()) {//is constant
			view=mInflater.inflate(R.layout.row_request_item_text_entry, parent, false);
			TextView tvDescription=(TextView)view.findViewById(R.id.textViewDescription);
			tvDescription.setText(serviceMetadata.getDescription());
			view.findViewById(R.id.editTextEntry).setVisibility(View.GONE);
			view.setTag(serviceMetadata.getCode());
		} else {
			if (serviceMetadata.getDatatype().equals(RequestTemplateMetadata.DATATYPE_MULTIVALUELIST)) {//is Multivalued
				view=mInflater.inflate(R.layout.row_request_item_multivalued, parent, false);
				TextView tvDescription=(TextView)view.findViewById(R.id.textViewDescription);
				tvDescription.setText(serviceMetadata.getDescription());
				LinearLayout llContent=(LinearLayout)view.findViewById(R.id.multivaluedContent);
				
				List<ServiceMetadataValue> values=serviceMetadata.getServiceMetadataValues();
				// Keys already chosen; a null list leaves every box unchecked.
				List<String> selectedValues=requestTemplateMetadata.getValues();
				for (ServiceMetadataValue serviceMetadataValue : values) {
					CheckBox checkbox=new CheckBox(mContext);
					checkbox.setTextColor(mContext.getResources().getColor(R.color.grey));
					checkbox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.btn_check));
					// The leading tab spaces the label away from the check drawable.
					checkbox.setText("\t"+serviceMetadataValue.getName());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// Before Honeycomb the left padding shrinks by 10 dp in pixels: at density
						// 2.0 that is (int)(20 + 0.5) = 20 px; later versions get a fixed 5/10 px
						// padding.
						float scale = mContext.getResources().getDisplayMetrics().density;
						// Convert the dps to pixels, based on density scale
						checkbox.setPadding(checkbox.getPaddingLeft()-(int)(10*scale + 0.5f), checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());
					} else {
						checkbox.setPadding(5, 10, 5, 10);
					}

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 5, 5, 5);
					checkbox.setLayoutParams(params);
					
					checkbox.requestLayout();
					llContent.addView(checkbox);
					// Checked state is set before the listener is attached, so restoring a stored
					// choice does not toggle it back out of the template.
					if (selectedValues!=null && selectedValues.contains(serviceMetadataValue.getKey())) {
						checkbox.setChecked(true);
					} else {
						checkbox.setChecked(false);
					}
                    // Captured per checkbox so each listener toggles its own key.
                    final String valueString = serviceMetadataValue.getKey();
					checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							RequestTemplateMetadata requestTemplateMetadata=NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
							// Every change, checked or unchecked, hands the key to toggleValue, so
							// the box state and the template change together.
							requestTemplateMetadata.toggleValue(valueString);
						}
					  }
					);
					
				}
			
			} else {
				if (serviceMetadata.getDatatype().equals("singlevaluelist")) {//SingleValued
					view=mInflater.inflate(R.layout.row_request_item_singlevalued, parent, false);
					TextView tvDescription=(TextView)view.findViewById(R.id.textViewDescription);
					tvDescription.setText(serviceMetadata.getDescription());
					Spinner spinner=(Spinner)view.findViewById(R.id.spinnerEntry);
					List<ServiceMetadataValue> values=serviceMetadata.getServiceMetadataValues();
					MetadataValuesAdapter adapter=new MetadataValuesAdapter(mContext, values);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Preselects the first value whose key equals the stored value; with no match
					// the spinner stays on its first item.
					for (int i=0;i<values.size();i++){
						if (values.get(i).getKey().equals(requestTemplateMetadata.getValue())) {
							spinner.setSelection(i);
							break;
						}
					}
					
					// Spinner also reports its initial selection after layout, so the shown item's
					// key is written to the template even if the user picks nothing.
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
							// The selected item is the ServiceMetadataValue from
							// MetadataValuesAdapter, and only its key is stored.
							ServiceMetadataValue serviceMetadataValue=(ServiceMetadataValue)parent.getSelectedItem();
							RequestTemplateMetadata requestTemplateMetadata=NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
							requestTemplateMetadata.setValue(serviceMetadataValue.getKey());
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					
				} else {
					if (serviceMetadata.getDatatype().equals("datetime")) {//DateTime

						view=mInflater.inflate(R.layout.row_request_item_date_entry, parent, false);
						TextView tvDescription=(TextView)view.findViewById(R.id.textViewDescription);
						// The label comes from a fixed string resource, not from the metadata
						// description.
						tvDescription.setText(mContext.getString(R.string.request_new_datepicker_text));
						
						final EditText editTV=(EditText)view.findViewById(R.id.editTextEntry);
						editTV.setTag(serviceMetadata.getCode());						
						// Both the whole row and the field open the picker, so a tap anywhere on
						// the row works; the cast needs mContext to be a NewRequestActivity.
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The picker receives the code and the field it is tied to.
								final DatePickerDialogFragment datePicker = new DatePickerDialogFragment(mContext, serviceMetadata.getCode(),editTV);
								datePicker.show(((NewRequestActivity) mContext).getSupportFragmentManager(), "datePicker");
								
							}
						});
						
						editTV.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								final DatePickerDialogFragment datePicker = new DatePickerDialogFragment(mContext, serviceMetadata.getCode(),editTV);
								datePicker.show(((NewRequestActivity) mContext).getSupportFragmentManager(), "datePicker");
							}
						});
						
						if (requestTemplateMetadata.getValue()!=null) {
							// The stored value is parsed with a numeric zone offset (Z, as in
							// "+0100") and shown as a long localized date; a value that fails to
							// parse leaves the field empty.
							SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							try {
								Date date=dateFormatIn.parse(requestTemplateMetadata.getValue());
								editTV.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

					} else {//String
						
						view=mInflater.inflate(R.layout.row_request_item_text_entry, parent, false);

						TextView tv=(TextView)view.findViewById(R.id.textViewDescription);
						tv.setText(serviceMetadata.getDescription());
						
						EditText et=(EditText)view.findViewById(R.id.editTextEntry);
						// "number" gives a numeric keyboard, "text" a four-line multi-line field,
						// and any other type, including null, single-line text.
						if (serviceMetadata.getDatatype()!=null && serviceMetadata.getDatatype().equals("number")) {
							et.setInputType(InputType.TYPE_CLASS_NUMBER);
							et.setHint(R.string.request_new_metadata_hint);
						} else if (serviceMetadata.getDatatype()!=null && serviceMetadata.getDatatype().equals("text")) {
							et.setLines(4);
							et.setRawInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
							et.setHint(R.string.request_new_metadata_hint);
						} else {
							et.setInputType(InputType.TYPE_CLASS_TEXT);
							et.setHint(R.string.request_new_metadata_hint);
						}
						// Filled before the watcher is added, so loading the stored value triggers
						// no write back.
						et.setText(requestTemplateMetadata.getValue());
					
					
						et.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
							
							@Override
							public void afterTextChanged(Editable s) {
								// Each edit stores the field's whole current text, not just the
								// change.
								RequestTemplateMetadata requestTemplateMetadata=NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());
								requestTemplateMetadata.setValue(s.toString());
							}
						});
					}
				}
			}
		}

		return view;
	}

	/**
	 * A null list just empties the adapter before the notify.
	 */
	public void refresh(List<ServiceMetadata> list) {
		mServiceMetadatas.clear();
		if (list!=null)	mServiceMetadatas.addAll(list);
		notifyDataSetChanged();	
	}

}
