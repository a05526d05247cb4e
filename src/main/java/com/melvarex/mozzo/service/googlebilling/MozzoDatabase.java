package com.melvarex.mozzo.service.googlebilling;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's SQLite database: favourites, file dates of the downloaded issues and Google
 * purchases. init may be called any number of times; the first call with a context opens it.
 */
public class MozzoDatabase
{
	private static SQLiteDatabase db = null;
	
	public static synchronized void init(Context context)
	{
		if (db != null)
			return;
		
		db = new SQLiteOpenHelper(context, "mozzo.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase d)
			{
				// Date has millisecond precision so that rows added in the same second keep their order.
				d.execSQL("CREATE TABLE FCCS_Favoris (ContentID TEXT, PageNum INTEGER, Description TEXT, Date TEXT DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now')))");
				d.execSQL("CREATE TABLE FCCS_FileInfos (ContentID TEXT PRIMARY KEY, MZDate TEXT, IADate TEXT)");
				d.execSQL("CREATE TABLE MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INTEGER)");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {}
		}.getWritableDatabase();
	}
	
	/**
	 * A query as SQLiteDatabase.query (distinct rows when asked), positioned before its first row;
	 * null when no row matches.
	 */
	public static synchronized Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, boolean distinct)
	{
		Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
		if (c.getCount() == 0)
		{
			c.close();
			return null;
		}
		return c;
	}
	
	public static synchronized void insert(String sql)
	{
		execute(sql);
	}
	
	/** The same, with the values of the statement's ? given apart. */
	public static synchronized void insert(String sql, Object[] args)
	{
		try
		{
			db.execSQL(sql, args);
		}
		catch (Exception e) { Log.e("MOZZO", "SQL error: " + sql, e); }
	}
	
	public static synchronized void delete(String sql)
	{
		execute(sql);
	}
	
	private static void execute(String sql)
	{
		try
		{
			db.execSQL(sql);
		}
		catch (Exception e) { Log.e("MOZZO", "SQL error: " + sql, e); }
	}
}
