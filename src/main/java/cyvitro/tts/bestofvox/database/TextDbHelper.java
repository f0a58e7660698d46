/*
 * Opens the database named by a string resource and creates its one table, text, with an
 * autoincrement _id, a nullable checked column and non-null text.
 */
package cyvitro.tts.bestofvox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cyvitro.tts.witch.R;

public final class TextDbHelper extends SQLiteOpenHelper
{
  private String tag;
  public TextDbHelper(Context context, int version)
  {
    super(context, context.getString(R.string.app_dbname), null, version);
    this.tag = (context.getString(R.string.voice_name) + "." + getClass().getSimpleName());
  }

  @Override
  public final void onCreate(SQLiteDatabase database)
  {
    database.execSQL("create table IF NOT EXISTS text(_id integer primary key autoincrement, checked text, text text not null );");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    // Re-running the IF NOT EXISTS create leaves an existing table and its rows as they are, so an
    // upgrade changes no schema.
    onCreate(database);
  }
}
