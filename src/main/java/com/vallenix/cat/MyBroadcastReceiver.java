/*
 * Shows a long toast saying the test time is over whenever a broadcast, such as the test's
 * duration alarm, arrives.
 */
package com.vallenix.cat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Toast.makeText(context, "Your test time is over", Toast.LENGTH_LONG).show();
	}
}
