/*
 * Provides the app's SQLite database. On construction it either opens an existing file, letting
 * the framework run onCreate or onUpgrade, or seeds a new file by copying a bundled asset of the
 * same name. Each writable connection turns on foreign keys, which the cascading deletes in table
 * schemas rely on. onUpgrade rebuilds tables for specific version pairs and otherwise drops and
 * recreates them. A second read-write handle comes from openDatabase and getSqliteDatabase, and
 * close shuts both.
 */
package com.zenvemex.iyc.model.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.AlertLink;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Dependency;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.database.entity.RequestMedia;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper
{
	private static final String DB_NAME = "DBImproveYourCity";
	/**
	 * Raising this makes the framework call onUpgrade on the next open, with the stored version as
	 * oldVersion.
	 */
	private static final int DB_VERSION = 5;
	
	private Context context;
	private SQLiteDatabase sqliteDatabase;

	/**
	 * Static, and overwritten by every construction; copyDataBase and openDatabase build the file
	 * path from it.
	 */
	private static String DB_PATH;
	
	static final String ENABLE_FOREIGN_KEYS = "PRAGMA foreign_keys=ON";
	
	@SuppressLint("SdCardPath")
	public SQLiteOpenHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		
		// From API 17 on, the path comes from the app's data directory instead of a fixed
		// /data/data prefix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		else
			DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

		// Any exception while creating or opening becomes an Error, so construction fails hard.
		// I/O errors during the copy are caught inside copyDataBase and never reach here.
		try {
			this.createDataBase();
		}
		catch (Exception e) {
			throw new Error("Unable to create database");
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		
		if (!db.isReadOnly())
			db.execSQL(ENABLE_FOREIGN_KEYS);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Jurisdiction is created first because tables such as CustomButton declare foreign keys
		// that reference it.
		db.execSQL(Jurisdiction.getCreateTable());
		db.execSQL(Request.getCreateTable());
		// The same Coordinate schema is created under two table names.
		db.execSQL(Coordinate.getCreateTable("PerimeterCoordinate"));
		db.execSQL(Coordinate.getCreateTable("BoundCoordinate"));
		db.execSQL(CustomButton.getCreateTable());
		db.execSQL(Dependency.getCreateTable());
		db.execSQL(AlertCategory.getCreateTable());
		db.execSQL(AlertLink.getCreateTable());
		db.execSQL(NewsCategory.getCreateTable());
		db.execSQL(Alert.getCreateTable());
		db.execSQL(NewsSource.getCreateTable());
		db.execSQL(NewsEntry.getCreateTable());
		db.execSQL(RequestComment.getCreateTable());
		db.execSQL(RequestMedia.getCreateTable());
		db.execSQL(Service.getCreateTable());
		db.execSQL(ServiceMetadata.getCreateTable());
		db.execSQL(ServiceMetadataValue.getCreateTable());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{	
		// Each check needs an exact pair, so a jump of several versions, such as 2 to 5, matches
		// none of these single steps.
		if(oldVersion == 2 && newVersion == 3)
		{
			db.execSQL(Alert.getDropTable());
			db.execSQL(AlertLink.getCreateTable());
			db.execSQL(Alert.getCreateTable());
		}
	
		if(oldVersion == 3 && newVersion == 4)
		{
			db.execSQL(NewsEntry.getDropTable());
			db.execSQL(NewsSource.getDropTable());
			db.execSQL(NewsCategory.getDropTable());
			db.execSQL(NewsCategory.getCreateTable());
			db.execSQL(NewsSource.getCreateTable());
			db.execSQL(NewsEntry.getCreateTable());
		}
		
		// The else pairs only with this check. Every other pair, including 2 to 3 and 3 to 4 after
		// their own steps, therefore also drops all tables and recreates them empty.
		if(oldVersion == 4 && newVersion == 5)
		{
			//Recreate the button table and add the dependency table
			db.execSQL(CustomButton.getDropTable());
			db.execSQL(CustomButton.getCreateTable());
			db.execSQL(Dependency.getCreateTable());
		}
		else
		{
			//Delete old tables
			db.execSQL(ServiceMetadataValue.getDropTable());
			db.execSQL(ServiceMetadata.getDropTable());
			db.execSQL(Service.getDropTable());
			db.execSQL(RequestMedia.getDropTable());
			db.execSQL(RequestComment.getDropTable());
			db.execSQL(NewsEntry.getDropTable());
			db.execSQL(NewsSource.getDropTable());
			db.execSQL(Alert.getDropTable());
			db.execSQL(NewsCategory.getDropTable());
			db.execSQL(Coordinate.getDropTable("PerimeterCoordinate"));
			db.execSQL(Coordinate.getDropTable("BoundCoordinate"));
			db.execSQL(Request.getDropTable());
			db.execSQL(AlertCategory.getDropTable());
			db.execSQL(AlertLink.getDropTable());
			db.execSQL(Dependency.getDropTable());
			db.execSQL(CustomButton.getDropTable());
			// Jurisdiction is dropped last, after the tables that reference it.
			db.execSQL(Jurisdiction.getDropTable());

			//Create new tables with new columns
			db.execSQL(Jurisdiction.getCreateTable());
			db.execSQL(Request.getCreateTable());
			db.execSQL(Coordinate.getCreateTable("PerimeterCoordinate"));
			db.execSQL(Coordinate.getCreateTable("BoundCoordinate"));	
			db.execSQL(CustomButton.getCreateTable());
			db.execSQL(Dependency.getCreateTable());
			db.execSQL(AlertCategory.getCreateTable());
			db.execSQL(NewsCategory.getCreateTable());
			db.execSQL(AlertLink.getCreateTable());
			db.execSQL(Alert.getCreateTable());
			db.execSQL(NewsSource.getCreateTable());
			db.execSQL(NewsEntry.getCreateTable());
			db.execSQL(RequestComment.getCreateTable());
			db.execSQL(RequestMedia.getCreateTable());
			db.execSQL(Service.getCreateTable());
			db.execSQL(ServiceMetadata.getCreateTable());
			db.execSQL(ServiceMetadataValue.getCreateTable());
		}
	}

	/**
	 * Opens a separate handle directly on the file, outside the helper's own connection.
	 * getSqliteDatabase returns null until this has run.
	 */
	public void openDatabase()
	{
		sqliteDatabase = SQLiteDatabase.openDatabase(DB_PATH +DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close()
	{
		// Closes the handle from openDatabase before the helper closes its own connection.
		if (sqliteDatabase != null && sqliteDatabase.isOpen())
			sqliteDatabase.close();
		
		super.close();
	}
	
	public SQLiteDatabase getSqliteDatabase()
	{
		return sqliteDatabase;
	}
	
	public void createDataBase()
	{
		// When the file exists, getWritableDatabase runs onCreate, onUpgrade and onOpen as the
		// stored version requires.
		if (databaseExists() ) 
			this.getWritableDatabase();
		else
		{ 
			// Opening and closing once lets the helper create the databases directory and the
			// file, so the copy below has somewhere to write; the copy then overwrites that file
			// with the asset.
			this.getReadableDatabase().close();
			copyDataBase();
				
		}
	}

	private boolean databaseExists()
	{
		// Looks at the location given by Context.getDatabasePath, not DB_PATH.
		File sqliteDatabaseFile = context.getDatabasePath(DB_NAME);
		return sqliteDatabaseFile.exists();
	}

	public void copyDataBase() 
	{
		byte[] buffer = new byte[1024];
		OutputStream databaseOutputFile;
		InputStream databaseInputFile;
		int length;
		
		String databasePath = DB_PATH + DB_NAME;
		 
		try {
			databaseInputFile = context.getAssets().open(DB_NAME);		
			databaseOutputFile = new FileOutputStream(databasePath);
 
			// read returns -1 at end of stream, which ends the loop. A 2500-byte asset is written
			// as 1024, 1024 and 452 bytes.
			while ((length = databaseInputFile.read(buffer)) > 0) {
				databaseOutputFile.write(buffer, 0, length);
				databaseOutputFile.flush();
			}
			databaseInputFile.close();
			databaseOutputFile.close();
		} catch (IOException e) {  
			e.printStackTrace();
		}
	}
}
