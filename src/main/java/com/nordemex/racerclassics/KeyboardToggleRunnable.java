/*
 * Shows or hides the soft keyboard depending on type: 0 forces it open on the activity's hidden
 * keyboard field, and any other value hides it from the activity window.
 */
package com.nordemex.racerclassics;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardToggleRunnable implements Runnable
{
  public final int type;
  /**
   * Its class must match type, a KeyboardFocusRunnable for 0 and a ClassicsPlayerActivity
   * otherwise, or the cast in run throws.
   */
  public final Object target;

  public KeyboardToggleRunnable(final Object target, final int type)
  {
    this.type = type;
    this.target = target;
  }

  public final void run()
  {
    switch (type)
    {
      case 0:
        final KeyboardFocusRunnable runnable = (KeyboardFocusRunnable) this.target;
        InputMethodManager inputmethodmanager = (InputMethodManager)runnable.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputmethodmanager != null)
        {
          Log.d("ClassicsJava::ClassicsPlayerActivity::", "  shown");
          inputmethodmanager.showSoftInput(runnable.activity.mDummyKeyboardView, InputMethodManager.SHOW_FORCED);
        }
        break;
      default:
        {
          {
            final ClassicsPlayerActivity activity = (ClassicsPlayerActivity) this.target;
            final InputMethodManager methodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (methodManager != null)
            {
              // The window token comes from the activity's currently focused view, so some view
              // must hold focus when this runs.
              methodManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
            }
            break;
          }
        }
    }
  }
}
