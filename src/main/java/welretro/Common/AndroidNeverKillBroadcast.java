/*
 * Reacts to any broadcast, whatever its action, by starting FakeService with
 * TranslucentClockService's start action; a failure is printed, not thrown.
 */
package welretro.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidNeverKillBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context cContext, Intent cIntent)
	{
		try {
			Intent in = new Intent(cContext, FakeService.class);
			in.setAction(TranslucentClockService.ACTION_STARTCLOCK);
			cContext.startService(in);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
