/*
 * Reports soft-keyboard changes by watching the height this layout is offered on each measure
 * pass. A taller previous height means the keyboard appeared, and a shorter one means it went
 * away. The listener set through setOnSoftKeyboardListener receives these callbacks; with none
 * set, measuring works as in LinearLayout.
 */
package cyvitro.tts.bestofvox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {

	public interface OnSoftKeyboardListener {
		/** Called when the soft keyboard is presented to the user. */
		void onSoftKeyboardShown();

		/** Called when the soft keyboard is hidden. */
		void onSoftKeyboardHidden();
	}

	private OnSoftKeyboardListener listener;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getMeasuredHeight still holds the previous pass's height here, because super.onMeasure
		// runs afterwards; equal heights fire nothing.
		if (listener != null) {
			final int measuredHeight = getMeasuredHeight();
			final int currentHeight = MeasureSpec.getSize(heightMeasureSpec);

			if (measuredHeight > currentHeight) {
				listener.onSoftKeyboardShown();
			} else if (measuredHeight < currentHeight) {
				listener.onSoftKeyboardHidden();
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		this.listener = listener;
	}
}
