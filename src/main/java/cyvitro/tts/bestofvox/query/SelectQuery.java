package cyvitro.tts.bestofvox.query;

import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A select on one table: where() collects clauses with their arguments, build() joins the clauses
 * with AND into selection.
 */
public final class SelectQuery {
  public String table;
  public SQLiteQueryBuilder queryBuilder;
  public final StringBuilder selection = new StringBuilder();
  private final List<String> clauses = new ArrayList<String>();
  private final List<String> args = new ArrayList<String>();

  /**
   * An empty clause adds nothing, so where(null, null) returns the query unchanged.
   */
  public final SelectQuery where(String clause, String arg) {
    if (clause == null || clause.length() == 0) {
      return this;
    }
    this.clauses.add("(" + clause + ")");
    if (arg != null) {
      this.args.add(arg);
    }
    return this;
  }

  public final void build() {
    this.selection.setLength(0);
    this.selection.append(String.join(" AND ", this.clauses));
  }

  public final String[] selectionArgs() {
    return this.args.toArray(new String[0]);
  }
}
