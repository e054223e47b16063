/*
 * Creates and opens the SQLite file holding the contacts and messages tables for
 * ContactDataSource. onCreate first drops four tables, including two settings tables it never
 * recreates, and then creates contacts and messages; any exception there is only logged. onUpgrade
 * only logs the two version numbers.
 */
package com.mitenix.neearly.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table and column names used by ContactDataSource when it builds queries.
     */
    public static final String TABLE_CONTACTS = "contacts";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_UNREAD_MSGS = "unread_msgs";
    public static final String TABLE_MESSAGES = "messages";
    public static final String COLUMN_ID = "id";

    private static final String DATABASE_NAME = "neearly.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which here
     * changes no tables.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation SQL statement
    private static final String CREATE_TABLE_CONTACTS =
    	    "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS 
    	    + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " 
    	    + COLUMN_USERNAME + " TEXT NOT NULL UNIQUE, " 
    	    + "contact_name TEXT, " 
    	    + "avatar TEXT, " 
    	    + "gender CHAR, " 
    	    + "age INTEGER, " 
    	    + "status TEXT, " 
    	    + COLUMN_UNREAD_MSGS + " INTEGER);";

    /**
     * Each message holds the id of its contact row; contact usernames are UNIQUE, which addContact
     * relies on when insert fails.
     */
    private static final String CREATE_TABLE_MESSAGES = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES 
    	    + "(id INTEGER PRIMARY KEY AUTOINCREMENT, "
    	    + "other TEXT, " 
    	    + "mine INT, " 
    	    + "date INT, " 
    	    + "content TEXT, " 
    	    + "contacts_id INTEGER NOT NULL, " 
    	    + "FOREIGN KEY(contacts_id) REFERENCES contacts(id)" + ");";

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Failures are only logged, so onCreate returns normally and the helper then records the
        // database as created at this version.
        try
        {
        	Log.d("MyDBHelper", "Delete Tables");
        	
        	database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        	database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        	database.execSQL("DROP TABLE IF EXISTS " + "settings");
        	database.execSQL("DROP TABLE IF EXISTS " + "global_settings");
        	
        	Log.d("MyDBHelper", "Creating contacts table");
        	
        	database.execSQL(CREATE_TABLE_CONTACTS);
        	
        	Log.d("MyDBHelper", "Creating messages table");
        	
        	database.execSQL(CREATE_TABLE_MESSAGES);
        }
        catch (Exception e)
        {
            Log.e("MyDBHelper", "Error creating database: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	try
    	{
    		Log.d("MyDBHelper", "Update from version " + oldVersion + " to version " + newVersion);
    	}
    	catch (Exception e)
    	{
    		Log.e("MyDBHelper", "Error updating database: " + e.getMessage());
    	}
    }
}
