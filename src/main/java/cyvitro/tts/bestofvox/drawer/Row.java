/*
 * Drawer row contract: its view type and how it fills a view.
 */
package cyvitro.tts.bestofvox.drawer;

import android.view.View;

public interface Row
{
  int getViewType();

  View bindView(View view);
}
