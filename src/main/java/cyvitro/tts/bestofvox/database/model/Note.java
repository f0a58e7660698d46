/*
 * Maps rows of the text table to objects through a static TextQueries that callers must set first;
 * loadAll reads every row through it, and delete removes one row by id.
 */
package cyvitro.tts.bestofvox.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import cyvitro.tts.bestofvox.database.TextQueries;
import cyvitro.tts.bestofvox.query.SelectQuery;

public final class Note {
	/**
	 * Zero marks a note not read from the table, and delete does nothing for it.
	 */
	public int id = 0;
	public String text = "";
	public String checked = "0";
	public static TextQueries store;

	  /**
	   * Returns null, not an empty list, when store has not been set. Otherwise it returns every
	   * row, newest first by autoincrement id.
	   */
	  public static ArrayList<Note> loadAll() {
		    if (store == null) {
		    	return null;
		    }
		    Cursor cursor = store.query(400, null, "_id  DESC");
		    ArrayList<Note> notes = new ArrayList<>();
		    while (cursor.moveToNext()) {
		      Note note = new Note();
		      note.loadFrom(cursor);
		      notes.add(note);
		    }
		    cursor.close();
		    	return notes;
		  }

	  public final void delete() {

		    // Without a store there is no database to reach, so the call does nothing.
		    if ((this.id != 0) && (store != null)) {
	    	  SQLiteDatabase database = store.dbHelper.getWritableDatabase();
		      SelectQuery query = TextQueries.selectionFor(410, String.valueOf(this.id)).where(null, null);
		      query.build();
		      database.delete(query.table, query.selection.toString(), query.selectionArgs());
		    }
		  }

  public final void loadFrom(Cursor cursor) {
    this.id = cursor.getInt(cursor.getColumnIndex("_id"));
    this.text = cursor.getString(cursor.getColumnIndex("text"));
    // Columns are looked up by name, so the cursor must include _id, text and checked; checked can
    // come back null because the schema allows it.
    this.checked = cursor.getString(cursor.getColumnIndex("checked"));
  }
}
