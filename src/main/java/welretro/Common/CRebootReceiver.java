/*
 * When the device finishes booting, starts FakeService with the clock start action, but only if
 * the "Start after reboot" flag in the "Common" preferences is true. That flag defaults to false,
 * and a failed start is logged rather than thrown.
 */
package welretro.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CRebootReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		{
			SharedPreferences cPrefs = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
	        if(cPrefs.getBoolean("Start after reboot", false))
	        {
	    		try
	    		{
	    			Intent cIntent = new Intent(context, FakeService.class);
	    			cIntent.setAction(TranslucentClockService.ACTION_STARTCLOCK);
	    			context.startService(cIntent);
	    		}catch(Exception e) {Log.e("CRebootReceiver", "Start after reboot failed", e);}
	        }
		}
	}

}
