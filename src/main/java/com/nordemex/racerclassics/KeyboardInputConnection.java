/*
 * Wraps the field's input connection so that single backspaces and typed key events also edit the
 * end of the KeyboardEditText text directly. Each key event is still passed on to the wrapped
 * connection.
 */
package com.nordemex.racerclassics;

import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public final class KeyboardInputConnection extends InputConnectionWrapper
{
  public final KeyboardEditText editText;

  public KeyboardInputConnection(final KeyboardEditText editText, InputConnection target)
  {
    super(target, true);
    this.editText = editText;
  }

  public final boolean deleteSurroundingText(int beforeLength, int afterLength)
  {
    Log.d("ClassicsJava::ClassicsPlayerActivity::", "keyboard delete surrounding text");
    if (beforeLength == 1 && afterLength == 0)
    {
      // A one-character backspace becomes a DEL press and release sent through sendKeyEvent below;
      // the release is not sent if the press returns false.
      return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    } else
    {
      return super.deleteSurroundingText(beforeLength, afterLength);
    }
  }

  public final boolean sendKeyEvent(final KeyEvent keyevent)
  {
    if (keyevent.getAction() == KeyEvent.ACTION_DOWN)
    {
      if (keyevent.getKeyCode() == KeyEvent.KEYCODE_DEL)
      {
        // Edits act on the end of the text, not at the cursor: DEL on "abc" leaves "ab", and on
        // empty text it does nothing.
        final int i = this.editText.getText().length();
        if (i > 0)
        {
          this.editText.getText().delete(i - 1, i);
        }
      } else if (keyevent.getUnicodeChar() != 0)
      {
          this.editText.getText().append((char) keyevent.getUnicodeChar());
      }
    }
    return super.sendKeyEvent(keyevent);
  }
}
