/*
 * Draws a navigation entry in the drawer with the same image_text_row layout and fields as
 * ExportRow. It reports its own view type, so the list never hands it a view built by an export
 * row.
 */
package cyvitro.tts.bestofvox.row;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvitro.tts.bestofvox.drawer.Row;
import cyvitro.tts.bestofvox.drawer.RowData;
import cyvitro.tts.witch.R;

public final class NavRow
  implements Row
{
  private final RowData data;
  private final LayoutInflater inflater; 

  public NavRow(LayoutInflater inflater, RowData rowData)
  {
    this.data = rowData;
    this.inflater = inflater;
  }

  @Override
  public final int getViewType()
  {
    return RowType.NAV_ROW.ordinal();
  }

  @Override
  @SuppressLint({"InflateParams"})
  public final View bindView(View view)
  {
    if (view == null)
      view = this.inflater.inflate(R.layout.image_text_row, null);
    // Unlike the other rows, the holder is rebuilt and the views are looked up again on every
    // bind, recycled or not.
    NavHolder holder = new NavHolder((ImageView)view.findViewById(R.id.image_text_image), (TextView)view.findViewById(R.id.image_text_text), (LinearLayout)view.findViewById(R.id.image_text_layout));


    view.setTag(holder);
    holder.image.setImageResource(this.data.icon.intValue());
    holder.text.setText(this.data.label);
    holder.layout.setBackgroundResource(this.data.background.intValue());
    return view;
  }

  final class NavHolder
  {
    final ImageView image;
    final TextView text;
    final LinearLayout layout;

    NavHolder(ImageView image, TextView text, LinearLayout layout)
    {
      this.image = image;
      this.text = text;
      this.layout = layout;
    }
  }
}
