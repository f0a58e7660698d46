package cyvitro.tts.bestofvox.row;

/**
 * Ordinals are stored in RowData.type and used as adapter view types; reordering changes both.
 */
public enum RowType {NAV_ROW, SETTING_ROW, SEPARATOR_ROW, EXPORT_ROW;}
