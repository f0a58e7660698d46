/*
 * Turns the drawer's RowData list into Row objects once, at construction, and serves them to a
 * list view: getItemViewType and getView delegate to the Row at each position, and that Row
 * inflates or recycles its own view. View types are RowType ordinals, so getViewTypeCount must
 * cover every ordinal the rows report.
 */
package cyvitro.tts.bestofvox.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cyvitro.tts.bestofvox.drawer.Row;
import cyvitro.tts.bestofvox.drawer.RowData;
import cyvitro.tts.bestofvox.row.ExportRow;
import cyvitro.tts.bestofvox.row.NavRow;
import cyvitro.tts.bestofvox.row.RowType;
import cyvitro.tts.bestofvox.row.SeparatorRow;
import cyvitro.tts.bestofvox.row.VoiceSettingsRow;

public class DrawerRowAdapter extends BaseAdapter {
  /**
   * Filled once in the constructor; later changes to the source list are not seen.
   */
  private final List<Row> rows = new ArrayList<>();

  public DrawerRowAdapter(Context context, List<RowData> rowDataList)
  {
    Iterator<RowData> iterator = rowDataList.iterator();
    while (iterator.hasNext())
    {
      RowData rowData = iterator.next();
      // Types are compared by ordinal; an entry whose type matches no case adds no row, so
      // positions count only the kept entries.
      if (rowData.type == RowType.NAV_ROW.ordinal())
      {
        this.rows.add(new NavRow(LayoutInflater.from(context), rowData));
        continue;
      }
      if (rowData.type == RowType.SEPARATOR_ROW.ordinal())
      {
        this.rows.add(new SeparatorRow(LayoutInflater.from(context), rowData));
        continue;
      }
      if (rowData.type == RowType.SETTING_ROW.ordinal())
      {
        // The settings row ignores its RowData and is given the Context instead.
        this.rows.add(new VoiceSettingsRow(LayoutInflater.from(context), context));
        continue;
      }
      if (rowData.type != RowType.EXPORT_ROW.ordinal())
        continue;
      this.rows.add(new ExportRow(LayoutInflater.from(context), rowData));
    }
  }

  @Override
  public int getCount()
  {
    return this.rows.size();
  }

  @Override
  public Object getItem(int position)
  {
    // Returns the boxed position, not the Row.
    return Integer.valueOf(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public int getItemViewType(int position)
  {
    return this.rows.get(position).getViewType();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    return this.rows.get(position).bindView(convertView);
  }

  @Override
  public int getViewTypeCount()
  {
    return RowType.values().length;
  }
}
