package com.zenvemex.iyc.model.csv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One optional field. In CSV.getOptionals() value names the CSV column to read; on a CSVRow it
 * holds that column's cell. type "boolean" and "link" change how the field is shown; a missing
 * type is plain text ("string").
 */
public class CSVRowMetadata implements Parcelable {
	public static final String TYPE_STRING = "string";

	private String key;
	private String value;
	private String icon;
	private String type;

	public CSVRowMetadata(String key, String value, String icon, String type)
	{
		this.key = key;
		this.value = value;
		this.icon = icon;
		this.type = type == null ? TYPE_STRING : type;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getType()
	{
		return type;
	}

	/***********************************
	 * Parcelable Implementation
	 **********************************/
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(key);
		dest.writeString(value);
		dest.writeString(icon);
		dest.writeString(type);
	}

	public static final Parcelable.Creator<CSVRowMetadata> CREATOR = new Parcelable.Creator<CSVRowMetadata>() {
		public CSVRowMetadata createFromParcel(Parcel in) {
			return new CSVRowMetadata(in);
		}

		public CSVRowMetadata[] newArray(int size) {
			return new CSVRowMetadata[size];
		}
	};

	public CSVRowMetadata(Parcel parcel)
	{
		key = parcel.readString();
		value = parcel.readString();
		icon = parcel.readString();
		type = parcel.readString();
	}
}
