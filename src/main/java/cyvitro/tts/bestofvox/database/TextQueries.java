/*
 * Wraps the text database for reads. The constructor opens a helper whose schema version is the
 * app's versionCode. selectionFor turns a numeric type code into a SelectQuery on the text table.
 * query then runs it through a count-only SQLiteQueryBuilder when one is attached, or as a plain
 * table query otherwise. Note reuses selectionFor and dbHelper to delete rows.
 */
package cyvitro.tts.bestofvox.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;

import cyvitro.tts.bestofvox.query.SelectQuery;

public final class TextQueries {
  public TextDbHelper dbHelper;

  public TextQueries(Context context)
  {
    int version;
    try
    {
      // Tying the schema version to versionCode means each app update with a higher code runs the
      // helper's onUpgrade.
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      // Fallback database version when the package info is unavailable
      version = 2;
    }
    this.dbHelper = new TextDbHelper(context, version);
  }

  /**
   * With a null projection the builder takes its columns from this map, so the query selects
   * count(*) rather than the table's columns.
   */
  private static SQLiteQueryBuilder buildCountProjection()
  {
    HashMap<String, String> projectionMap = new HashMap<>();
    projectionMap.put("count", "count(*)");
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setProjectionMap(projectionMap);
    return queryBuilder;
  }

  // Selection types: 400 all rows, 410 by id, 430 row count, 440 same text, 450 checked count
  public static SelectQuery selectionFor(int type, String arg) {
    SelectQuery query = new SelectQuery();
     switch (type)
      {  case 400:
          query.table = "text";
	break;
        case 410:
          query.table = "text";
	// Returns at once; arg is the row id as a string, for example "7" gives _id=? bound to 7.
	return query.where("_id=?", arg);
        case 430:
           query.table = "text";
          query.queryBuilder = buildCountProjection();
	break;
        case 450:
           query.table = "text";
 	     SelectQuery checkedQuery = query.where("checked=?", "1");
 	     checkedQuery.queryBuilder = buildCountProjection();
	return checkedQuery;

	case 440:
		query.table = "text";
		return query.where("text=?", arg);
	default:
          throw new UnsupportedOperationException("Unknown selection type : " + type);
    }
    return query;
  }
  
  public final Cursor query(int type, String arg, String orderBy) { 
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    SelectQuery query = selectionFor(type, arg).where(null, null);
    query.build();
    if (query.queryBuilder != null) {
      query.queryBuilder.setTables(query.table);
      return query.queryBuilder.query(database, null, query.selection.toString(), query.selectionArgs(), null, null, orderBy, null);
    }
    return database.query(query.table, null, query.selection.toString(), query.selectionArgs(), null, null, orderBy, null);
  }
}
