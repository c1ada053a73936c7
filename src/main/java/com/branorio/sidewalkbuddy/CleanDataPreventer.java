/*
 * Activity that closes itself as soon as it is created, so starting it shows no screen.
 */
package com.branorio.sidewalkbuddy;

import android.app.Activity;
import android.os.Bundle;

public class CleanDataPreventer extends Activity
{

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass call must come first, since Android throws if an activity's onCreate
        // skips it.
        super.onCreate(savedInstanceState);
        finish();
    }

}
