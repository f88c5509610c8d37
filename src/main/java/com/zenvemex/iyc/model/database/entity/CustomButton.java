/*
 * Represents a jurisdiction's button both as a row in its own SQLite table and as a Parcelable.
 * loadBulkData replaces all buttons of one jurisdiction from Gson objects in a single transaction
 * and passes each button's dependencies to Dependency. getCustomButtonsForJurisdiction reads the
 * buttons back ordered by sequence. The database helper runs the SQL strings from getCreateTable
 * and getDropTable when it creates or upgrades the schema.
 */
package com.zenvemex.iyc.model.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.gson.GsonCustomButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomButton implements Parcelable
{
 	/**
 	 * The table name follows the class's simple name, so renaming the class renames the table.
 	 */
 	public static final String TABLE_NAME = CustomButton.class.getSimpleName();
	public static final String COLUMN_BUTTON_CODE = "button_code"; 
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_ICON = "icon"; 
	public static final String COLUMN_TYPE = "type"; 
	public static final String COLUMN_SEQUENCE = "sequence"; 
	public static final String COLUMN_TARGET_URL = "target_url";
	
	public static final String COLUMN_JURISDICTION_ID = "jurisdiction_id"; 
	
	public static final String TYPE_URL = "url";
	public static final String TYPE_MENU = "menu";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_PHONE = "phone";
	/**
	 * The stored type value for this kind is "app".
	 */
	public static final String TYPE_CSV = "app";
	public static final String TYPE_CORDOVA = "cordova";
	
	public static final String STRING_TYPE_URL = "url";
	public static final String STRING_TYPE_MENU = "menu";
	public static final String STRING_TYPE_FILE = "file";
	public static final String STRING_TYPE_PHONE = "phone";
	public static final String STRING_TYPE_CSV = "app";
	
	

	private String button_code; 
	/**
	 * Not a table column: rows read from the database leave it at 0, and only the parcel carries
	 * it.
	 */
	private int button_id;
	private String label; 
	private String type;
	private String icon; 
	private int sequence; 
	private String targetUrl;
	
	
	/**
	 * button_code is the primary key across all jurisdictions, so a code already stored under
	 * another jurisdiction cannot be inserted again. Rows are removed along with their
	 * jurisdiction only while foreign keys are enabled.
	 */
	public static String getCreateTable()
	{
		return "CREATE TABLE " + TABLE_NAME +
				"(" + COLUMN_BUTTON_CODE + " TEXT NOT NULL PRIMARY KEY, " +
				COLUMN_LABEL + " TEXT, " +
				COLUMN_ICON + " TEXT, " +
				COLUMN_TYPE + " TEXT, " +
				COLUMN_SEQUENCE + " INTEGER, " +
				COLUMN_TARGET_URL + " TEXT, " +
				COLUMN_JURISDICTION_ID + " TEXT NOT NULL, " +
				"FOREIGN KEY(" + COLUMN_JURISDICTION_ID + ") REFERENCES " + Jurisdiction.TABLE_NAME + "(" + COLUMN_JURISDICTION_ID + ") ON DELETE CASCADE);";
	}
	
	public static String getDropTable()
	{
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	public String getButton_code() {
		return button_code;
	}
	
	

	public int getButton_id() {
		return button_id;
	}

	public void setButton_id(int button_id) {
		this.button_id = button_id;
	}


	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	
	/**
	 * Deletes the jurisdiction's existing rows, then inserts one row per Gson object. Any
	 * exception skips setTransactionSuccessful, so endTransaction rolls back and the old rows
	 * stay. SQLiteDatabase.insert reports a conflict, such as a duplicate button_code, by
	 * returning -1 instead of throwing, so that row is simply absent.
	 */
	public static void loadBulkData(Collection<GsonCustomButton> customButtonList, Jurisdiction jurisdiction)
	{
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		db.beginTransaction();		
		
		try 
		{
			// The same one-element array serves as the delete argument and as the jurisdiction
			// value of every inserted row.
			String[] jurisdictionId = {jurisdiction.getJurisdiction_id()};
			db.delete(CustomButton.TABLE_NAME, CustomButton.COLUMN_JURISDICTION_ID + " = ?", jurisdictionId);
	
			for (GsonCustomButton gsonCustomButton : customButtonList)
			{
				ContentValues values = new ContentValues();
				values.put(COLUMN_BUTTON_CODE, gsonCustomButton.getButton_code());
				values.put(COLUMN_LABEL, gsonCustomButton.getLabel());
				values.put(COLUMN_ICON, gsonCustomButton.getIcon());
				values.put(COLUMN_TYPE, gsonCustomButton.getType());
				values.put(COLUMN_SEQUENCE, gsonCustomButton.getSequence());
				values.put(COLUMN_TARGET_URL, gsonCustomButton.getUrl());
				values.put(COLUMN_JURISDICTION_ID, jurisdictionId[0]);
				
				db.insert(TABLE_NAME, null, values);
				
				// Dependencies are tied to the button code and are loaded only when the list is
				// non-null and non-empty.
				if (gsonCustomButton.getDependencies() != null && gsonCustomButton.getDependencies().size() != 0)
					Dependency.loadBulkData(gsonCustomButton.getDependencies(), gsonCustomButton.getButton_code());	
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns an empty list, not null, when the jurisdiction has no buttons. Rows come back in
	 * ascending sequence order: sequences 3, 1, 2 are returned as 1, 2, 3. Cursor indices 0 to 5
	 * follow the projection order.
	 */
	public static List<CustomButton> getCustomButtonsForJurisdiction(String jurisdiction_id)
	{
		SQLiteDatabase db = ApplicationController.getDatabaseInstance();
		String[] projection = { COLUMN_BUTTON_CODE, COLUMN_LABEL, COLUMN_ICON, COLUMN_TYPE, COLUMN_SEQUENCE, COLUMN_TARGET_URL };
				
		Cursor customButtonCursor = db.query(TABLE_NAME, projection,
								COLUMN_JURISDICTION_ID + " = ?", new String[] {jurisdiction_id},
								null, null, COLUMN_SEQUENCE);
		
		List<CustomButton> customButtons = new ArrayList<CustomButton>();
		
		if (customButtonCursor.moveToFirst())
		{
			do 
			{
				CustomButton customButton = new CustomButton();
				customButton.button_code = customButtonCursor.getString(0);
				customButton.label = customButtonCursor.getString(1);
				customButton.icon = customButtonCursor.getString(2);
				customButton.type = customButtonCursor.getString(3);
				customButton.sequence = customButtonCursor.getInt(4);
				customButton.targetUrl = customButtonCursor.getString(5);
				customButtons.add(customButton);
			} 
			while (customButtonCursor.moveToNext());
		}
		customButtonCursor.close();
		
		return customButtons;
	}
	
	/***********************************
	 * Parcelable Implementation
	 **********************************/
	public CustomButton(){}
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The Parcel constructor must read the fields in exactly this order, or the values land in
		// the wrong fields.
		dest.writeString(button_code);
		dest.writeInt(button_id);
		dest.writeString(label);
		dest.writeString(icon);
		dest.writeString(type);
		dest.writeInt(sequence);
		dest.writeString(targetUrl);	
	}
	
	public static final Parcelable.Creator<CustomButton> CREATOR = new Parcelable.Creator<CustomButton>() {
        public CustomButton createFromParcel(Parcel in) {
            return new CustomButton(in);
        }

        public CustomButton[] newArray(int size) {
            return new CustomButton[size];
        }
    };
    /**
     * Reads the seven values in the order writeToParcel wrote them: code, id, label, icon, type,
     * sequence, target URL.
     */
    public CustomButton(Parcel parcel)
    {
    	button_code = parcel.readString();
    	button_id = parcel.readInt();
    	label = parcel.readString();
    	icon = parcel.readString();
    	type = parcel.readString();
    	sequence = parcel.readInt();
    	targetUrl = parcel.readString();
    }
}
