/*
 * Builds the fixed drawer contents in display order: a header, one navigation row and the settings
 * row, then a second header, six export rows, and a trailing separator. The list is handed to
 * DrawerRowAdapter, which turns each entry into a Row by its type.
 */
package cyvitro.tts.bestofvox.drawer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cyvitro.tts.bestofvox.row.RowType;
import cyvitro.tts.witch.R;

public final class RowList
{
  public final List<RowData> rows = new ArrayList<>();

  public RowList(Context context)
  {
    this.rows.add(new RowData(RowType.SEPARATOR_ROW.ordinal(), Integer.valueOf(R.drawable.transparent), context.getResources().getString(R.string.params)));
    // Navigation and export entries use the byte overload because their rows bind the background
    // resource and need it non-null.
    this.rows.add(new RowData(RowType.NAV_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_settings), context.getResources().getString(R.string.tts_param), (byte)0));
    // Icon and label stay null, since the settings row is built from the Context alone.
    this.rows.add(new RowData(RowType.SETTING_ROW.ordinal(), null, null));
    this.rows.add(new RowData(RowType.SEPARATOR_ROW.ordinal(), Integer.valueOf(R.drawable.transparent), context.getResources().getString(R.string.export_title)));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_ring_volume), context.getResources().getString(R.string.ringtone), (byte)0));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_ring_volume), context.getResources().getString(R.string.contact_ringtone), (byte)0));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.setting_notification), context.getResources().getString(R.string.notification), (byte)0));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_alarms), context.getResources().getString(R.string.alarm), (byte)0));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_attachment), context.getResources().getString(R.string.attachment), (byte)0));
    this.rows.add(new RowData(RowType.EXPORT_ROW.ordinal(), Integer.valueOf(R.drawable.ic_action_save), context.getResources().getString(R.string.wav_file), (byte)0));
    // The empty label means this last separator shows no text.
    this.rows.add(new RowData(RowType.SEPARATOR_ROW.ordinal(), Integer.valueOf(R.drawable.transparent), ""));
  }
}
