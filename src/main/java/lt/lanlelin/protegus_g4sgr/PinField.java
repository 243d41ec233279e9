/*
 * An EditText that tells a registered listener when Back is released before the input method
 * handles it, passing the field and its current text; other keys go through unchanged.
 */
package lt.lanlelin.protegus_g4sgr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PinField extends EditText {

  private OnEditTextImeBackListener imeBackListener;

  public PinField(Context context) {
    super(context);
  }

  public PinField(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinField(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Only the key-up half of the press is reported, so one Back press gives one callback; with
      // no listener set nothing is reported.
      if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
        imeBackListener.onImeBack(this, this.getText().toString());
      }
    }
    return super.dispatchKeyEvent(event);
  }


  public void setOnEditTextImeBackListener(OnEditTextImeBackListener listener) {
    imeBackListener = listener;
  }
}
