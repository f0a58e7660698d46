/*
 * Immutable description of one drawer row: its RowType ordinal, icon resource, label and optional
 * background resource.
 */
package cyvitro.tts.bestofvox.drawer;

public final class RowData
{
  public final int type;
  public final Integer icon;
  public final String label;
  public final Integer background;
  private final Integer tint;

  public RowData(int type, Integer icon, String label)
  {
    this.type = type;
    this.icon = icon;
    this.label = label;
    // Left null here; ExportRow and NavRow call intValue on it, so their rows need the flagged
    // overload.
    this.background = null;
    this.tint = null;
  }

  // Overload that gives the row a transparent background
  public RowData(int type, Integer icon, String label, byte flag)
  {
    this.type = type;
    this.icon = icon;
    this.label = label;
    this.background = Integer.valueOf(android.R.color.transparent);
    this.tint = null;
  }
}
