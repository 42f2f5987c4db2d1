/*
 * Activity that only runs the platform onCreate and sets no content view.
 */
package com.bravetro.xiialive;

import android.app.Activity;
import android.os.Bundle;

public class WarnMessage extends Activity
{
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
  }
}
