/*
 * Text field for the activity's on-screen keyboard. It logs key events, routes input-method edits
 * through KeyboardInputConnection and marks the keyboard inactive when Back is pressed.
 */
package com.nordemex.racerclassics;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public final class KeyboardEditText extends EditText
{
  public final ClassicsPlayerActivity activity;

  /**
   * Both arguments are the activity; the second serves as the view's context, and the first is
   * kept for the keyboard flag.
   */
  public KeyboardEditText(final ClassicsPlayerActivity activity, ClassicsPlayerActivity context)
  {
      super(context);
    this.activity = activity;
  }

  public final InputConnection onCreateInputConnection(final EditorInfo editorinfo)
  {
    InputConnection inputconnection = super.onCreateInputConnection(editorinfo);
    return new KeyboardInputConnection(this, inputconnection);
  }

  public final boolean onKeyDown(int keyCode, KeyEvent keyevent)
  {
    Log.d("ClassicsJava::ClassicsPlayerActivity::", "onKeyDown " + keyevent.toString());
    return super.onKeyDown(keyCode, keyevent);
  }

  public final boolean onKeyPreIme(int keyCode, KeyEvent keyevent)
  {
    Log.d("ClassicsJava::ClassicsPlayerActivity::", "onKeyPreIme " + keyevent.toString());
    // onKeyPreIme is called before the input method handles the key, so the flag is cleared even
    // when the keyboard closes on this Back; the event still goes on to super.
    if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
    {
      Log.d("ClassicsJava::ClassicsPlayerActivity::", "Back");
      this.activity.mKeyboardActive = false;
    }
    return super.onKeyPreIme(keyCode, keyevent);
  }

  public final boolean onKeyUp(int keyCode, KeyEvent keyevent)
  {
    Log.d("ClassicsJava::ClassicsPlayerActivity::", "onKeyUp " + keyevent.toString());
    return super.onKeyUp(keyCode, keyevent);
  }
}
