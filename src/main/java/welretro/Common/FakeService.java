/*
 * Forwards a start-clock command to TranslucentClockService with the same action, and stops itself
 * on the stop-clock action. Both actions are matched ignoring case.
 */
package welretro.Common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FakeService extends Service {

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String strAction = intent.getAction();
		if(strAction.equalsIgnoreCase(TranslucentClockService.ACTION_STARTCLOCK))
		{
			Intent cIntent = new Intent(this, TranslucentClockService.class);
			cIntent.setAction(TranslucentClockService.ACTION_STARTCLOCK);
			startService(cIntent);
		}
		if(strAction.equalsIgnoreCase(TranslucentClockService.ACTION_STOPCLOCK))
			stopSelf();
		// Not sticky: if Android kills this service, it is not restarted with a null intent.
		return START_NOT_STICKY;
	}
}
