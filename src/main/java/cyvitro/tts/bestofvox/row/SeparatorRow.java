/*
 * Draws a section header in the drawer: it inflates separator_row once, keeps its label TextView
 * in a holder on the view's tag, and sets the RowData label on each bind.
 */
package cyvitro.tts.bestofvox.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cyvitro.tts.bestofvox.drawer.Row;
import cyvitro.tts.bestofvox.drawer.RowData;
import cyvitro.tts.witch.R;

public final class SeparatorRow
  implements Row
{
  private final LayoutInflater inflater;
  private final RowData data;

  public SeparatorRow(LayoutInflater inflater, RowData rowData)
  {
    this.inflater = inflater;
    this.data = rowData;
  }

  @Override
  public final int getViewType()
  {
    return RowType.SEPARATOR_ROW.ordinal();
  }

  @Override
  public final View bindView(View view)
  {
    SeparatorHolder holder;
    if (view == null)
    {
      view = this.inflater.inflate(R.layout.separator_row, null);
      holder = new SeparatorHolder((TextView)view.findViewById(R.id.separator_label));


      view.setTag(holder);
    } else {
      holder = (SeparatorHolder)view.getTag();
    }

    // An empty label, as in the last drawer entry, leaves the header with no text; RowData's icon
    // and background are not used here.
    holder.label.setText(this.data.label);
    return view;
  }

  static final class SeparatorHolder
  {
    final TextView label;

    SeparatorHolder(TextView label)
    {
      this.label = label;
    }
  }
}
