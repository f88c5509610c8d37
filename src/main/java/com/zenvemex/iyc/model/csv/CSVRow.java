/*
 * Holds one CSV map point and lets it be put in a Parcel. writeToParcel writes the name, latitude,
 * longitude and metadata list in that order. The Parcel constructor reads them back in the same
 * order, rebuilding the list through CSVRowMetadata.CREATOR.
 */
package com.zenvemex.iyc.model.csv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One point of a CSV map: its name, position and the optional fields read from its line.
 */
public class CSVRow implements Parcelable {
	public String name;
	public Double latitude;
	public Double longitude;
	public ArrayList<CSVRowMetadata> optionals;

	public CSVRow(String name, double latitude, double longitude)
	{
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		// optionals starts empty so addOptional can append without a null check; the Parcel
		// constructor takes the list that createTypedArrayList builds instead.
		optionals = new ArrayList<CSVRowMetadata>();
	}

	public void addOptional(String key, String value, String icon, String type)
	{
		optionals.add(new CSVRowMetadata(key, value, icon, type));
	}

	public String getName()
	{
		return name;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes reach this row.
	 */
	public List<CSVRowMetadata> getOptionals()
	{
		return optionals;
	}

	/***********************************
	 * Parcelable Implementation
	 **********************************/
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeTypedList(optionals);
	}

	public static final Parcelable.Creator<CSVRow> CREATOR = new Parcelable.Creator<CSVRow>() {
		public CSVRow createFromParcel(Parcel in) {
			return new CSVRow(in);
		}

		public CSVRow[] newArray(int size) {
			return new CSVRow[size];
		}
	};

	public CSVRow(Parcel parcel)
	{
		name = parcel.readString();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		optionals = parcel.createTypedArrayList(CSVRowMetadata.CREATOR);
	}
}
