/*
 * Receives broadcasts but takes no action on any intent.
 */
package com.prinelin.alan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	public SoundboardIntentReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
