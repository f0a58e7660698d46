package cyvitro.tts.bestofvox.drawer;

import android.view.View;

public abstract interface Row
{
  /**
   * Must be a RowType ordinal, within the adapter's view type count.
   */
  public abstract int getViewType();

  /**
   * Receives null or a recycled view of the same view type.
   */
  public abstract View bindView(View view);
}
