/*
 * Draws one export entry in the drawer from its RowData's icon, label and background, inflating
 * image_text_row and keeping a view holder on the tag so recycled views skip repeated findViewById
 * lookups.
 */
package cyvitro.tts.bestofvox.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvitro.tts.bestofvox.drawer.Row;
import cyvitro.tts.bestofvox.drawer.RowData;
import cyvitro.tts.witch.R;

public final class ExportRow
  implements Row
{
  private final RowData data;
  private final LayoutInflater inflater;

  public ExportRow(LayoutInflater inflater, RowData rowData)
  {
    this.data = rowData;
    this.inflater = inflater;
  }

  @Override
  public final int getViewType()
  {
    return RowType.EXPORT_ROW.ordinal();
  }

  @Override
  public final View bindView(View view)
  {
    ExportHolder holder;

    if (view == null)
    {
      view = this.inflater.inflate(R.layout.image_text_row, null);

      holder = new ExportHolder((ImageView)view.findViewById(R.id.image_text_image), (TextView)view.findViewById(R.id.image_text_text), (LinearLayout)view.findViewById(R.id.image_text_layout));

      view.setTag(holder);
    } else {
      // The list recycles only views of the same view type, so a reused view here was built by the
      // branch above and carries an ExportHolder tag.
      holder = (ExportHolder)view.getTag();
    }
    holder.image.setImageResource(this.data.icon.intValue());
    holder.text.setText(this.data.label);
    // Background must be non-null; RowData's three-argument constructor leaves it null.
    holder.layout.setBackgroundResource(this.data.background.intValue());
    return view;
  }

  static final class ExportHolder
  {
    final ImageView image;
    final TextView text;
    final LinearLayout layout;

    ExportHolder(ImageView image, TextView text, LinearLayout layout)
    {
      this.image = image;
      this.text = text;
      this.layout = layout;
    }
  }
}
