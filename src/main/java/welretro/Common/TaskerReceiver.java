/*
 * Lets other apps drive the clock through four broadcast actions: start, stop, import settings
 * from a file and export settings to a file. Start and stop are forwarded as service intents.
 * Import and export move the "Common" preferences to and from a text file of Key=value lines
 * ending in CRLF. Every key that export writes is recognized by import, and getInteger and
 * getBoolean turn the imported text into typed values.
 */
package welretro.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

public class TaskerReceiver extends BroadcastReceiver {
	/**
	 * These are the action strings callers broadcast; onReceive compares them with equals, so case
	 * must match exactly.
	 */
	public static String ACTION_STARTCLOCK = "welretro.TranslucentClock.StartClock";
	public static String ACTION_STOPCLOCK = "welretro.TranslucentClock.StopClock";
	public static String ACTION_IMPORTSETTINGS = "welretro.TranslucentClock.ImportSettings";
	public static String ACTION_EXPORTSETTINGS = "welretro.TranslucentClock.ExportSettings";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String strAction = intent.getAction();
			if(strAction != null)
			{
				Log.e("TaskerReceiver", "strAction=" + strAction);
				// The four checks are separate ifs, but the four constants as declared are
				// distinct, so at most one branch runs per broadcast.
				if(strAction.equals(ACTION_STARTCLOCK)) {
		    		try
		    		{
		    			// Start goes through FakeService, like the other receivers here, while
		    			// stop below goes straight to TranslucentClockService; failures in both
		    			// are dropped silently.
		    			Intent cIntent = new Intent(context, FakeService.class);
		    			cIntent.setAction(TranslucentClockService.ACTION_STARTCLOCK);
		    			context.startService(cIntent);
		    		}catch(Exception e) {}
				}
				if(strAction.equals(ACTION_STOPCLOCK)) {
		    		try
		    		{
		    			// Stopping is requested by delivering the stop action through
		    			// startService, not by calling stopService.
		    			Intent cIntent = new Intent(context, TranslucentClockService.class);
		    			cIntent.setAction(TranslucentClockService.ACTION_STOPCLOCK);
		    			context.startService(cIntent);
		    		}catch(Exception e) {}
				}
				if(strAction.equals(ACTION_IMPORTSETTINGS)) {
		    		try
		    		{
		    			// FileName is expected to be a path; if the extra is missing, the null
		    			// path makes RandomAccessFile throw, and the catch logs the import as
		    			// failed.
		    			String strFile = intent.getStringExtra("FileName");
		    			RandomAccessFile cFile = new RandomAccessFile(strFile, "r");
		    			byte[] byArData = new byte[(int)cFile.length()];
		    			cFile.read(byArData);
		    			// The bytes are decoded with the platform default charset and split on
		    			// CRLF only. A file with bare LF line ends becomes one row:
		    			// "Gravity=3\nFont size=12" splits on = into three fields, so Gravity
		    			// receives "3\nFont size", which fails to parse and falls back to 0.
		    			String[] strArFields = new String(byArData).split("\r\n");
		    			cFile.close();
		    			// MODE_PRIVATE is 0, so the sum is just the multi-process flag, which
		    			// makes the preferences get checked on disk for changes from other
		    			// processes.
		    			SharedPreferences cPrefs =  context.getSharedPreferences("Common", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		    			// All puts collect in one editor and are written only at the commit below,
		    			// so an exception before that point leaves the stored settings untouched.
		    			SharedPreferences.Editor cEditor = cPrefs.edit();
		    			for(int n = 0; n < strArFields.length; n++)
		    			{
		    				// Only the text between the first and second = is used, so "Font
		    				// name=a=b" stores "a". A row that yields fewer than two fields is
		    				// skipped; this covers blank lines and empty values such as "Font
		    				// name=".
		    				String[] strArRowFields = strArFields[n].split("=");
		    				if(strArRowFields != null && strArRowFields.length >= 2)
		    				{
		    					// Keys match ignoring case and in any order, unknown keys are
		    					// ignored, and a key repeated later in the file overwrites the
		    					// earlier value. Each numeric and boolean fallback equals the
		    					// default that export uses for the same key.
		    					if(strArRowFields[0].equalsIgnoreCase("gravity")) cEditor.putInt("Gravity", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Font size")) cEditor.putInt("Font size", getInteger(strArRowFields[1], 10));
		    					else if(strArRowFields[0].equalsIgnoreCase("Font name")) cEditor.putString("Font name", strArRowFields[1]);
		    					else if(strArRowFields[0].equalsIgnoreCase("Horizontal offset")) cEditor.putInt("Horizontal offset", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Vertical offset")) cEditor.putInt("Vertical offset", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Transparency")) cEditor.putInt("Transparency", getInteger(strArRowFields[1], 200));
		    					else if(strArRowFields[0].equalsIgnoreCase("Color")) cEditor.putInt("Color", getInteger(strArRowFields[1], Color.rgb(0, 255, 0)));
		    					else if(strArRowFields[0].equalsIgnoreCase("Color low")) cEditor.putInt("Color low", getInteger(strArRowFields[1], Color.rgb(255, 0, 0)));
		    					else if(strArRowFields[0].equalsIgnoreCase("Color background")) cEditor.putInt("Color background", getInteger(strArRowFields[1], Color.rgb(0, 0, 0)));
		    					else if(strArRowFields[0].equalsIgnoreCase("Transparency background")) cEditor.putInt("Transparency background", getInteger(strArRowFields[1], 1));
		    					else if(strArRowFields[0].equalsIgnoreCase("Flash time")) cEditor.putInt("Flash time", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Flash interval")) cEditor.putInt("Flash interval", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Date format")) cEditor.putInt("Date format", getInteger(strArRowFields[1], 0));
		    					else if(strArRowFields[0].equalsIgnoreCase("Battery temperature warning")) cEditor.putInt("Battery temperature warning", getInteger(strArRowFields[1], 50));
		    					else if(strArRowFields[0].equalsIgnoreCase("Time format 12-hour")) cEditor.putBoolean("Time format 12-hour", getBoolean(strArRowFields[1], false));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show date")) cEditor.putBoolean("Show date", getBoolean(strArRowFields[1], true));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show baterry")) cEditor.putBoolean("Show baterry", getBoolean(strArRowFields[1], true));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show settings on clock click")) cEditor.putBoolean("Show settings on clock click", getBoolean(strArRowFields[1], false));
		    					else if(strArRowFields[0].equalsIgnoreCase("Use Farenheit")) cEditor.putBoolean("Use Farenheit", getBoolean(strArRowFields[1], false));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show current")) cEditor.putBoolean("Show current", getBoolean(strArRowFields[1], true));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show temperature")) cEditor.putBoolean("Show temperature", getBoolean(strArRowFields[1], true));
		    					else if(strArRowFields[0].equalsIgnoreCase("Show on lockscreen")) cEditor.putBoolean("Show on lockscreen", getBoolean(strArRowFields[1], true));
	    						else if(strArRowFields[0].equalsIgnoreCase("Start after reboot")) cEditor.putBoolean("Start after reboot", getBoolean(strArRowFields[1], false));
		    				}
		    			}
						// commit writes to disk before onReceive returns, so a later broadcast
						// sees the imported values.
						cEditor.commit();
		    		}catch(Exception e) {Log.e("TaskerReceiver", "Import failed", e);}
				}
				if(strAction.equals(ACTION_EXPORTSETTINGS)) {
		    		try
		    		{
		    			String strFile = intent.getStringExtra("FileName");
		    			// The file must lie in external storage, where the settings screen exports to.
		    			if(!new File(strFile).getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator))
		    				throw new SecurityException("Export outside external storage: " + strFile);
		    			SharedPreferences cPrefs =  context.getSharedPreferences("Common", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		    			// FileWriter creates or truncates the target, so an existing file at the
		    			// path is replaced.
		    			FileWriter cWriter = new FileWriter(strFile);
		    			// Each line is Key=value followed by CRLF, the same separator import
		    			// splits on; integers are written with %d and booleans as true or false.
		    			cWriter.write(String.format("Gravity=%d\r\n", cPrefs.getInt("Gravity", 0)));
		    			cWriter.write(String.format("Font size=%d\r\n", cPrefs.getInt("Font size", 10)));
		    			cWriter.write(String.format("Font name=%s\r\n", cPrefs.getString("Font name", "normal")));
		    			cWriter.write(String.format("Horizontal offset=%d\r\n", cPrefs.getInt("Horizontal offset", 0)));
		    			cWriter.write(String.format("Vertical offset=%d\r\n", cPrefs.getInt("Vertical offset", 0)));
		    			cWriter.write(String.format("Transparency=%d\r\n", cPrefs.getInt("Transparency", 200)));
		    			// Colors are stored as signed ARGB ints, so opaque green is written as
		    			// -16711936, which Integer.valueOf parses back on import.
		    			cWriter.write(String.format("Color=%d\r\n", cPrefs.getInt("Color", Color.rgb(0, 255, 0))));
		    			cWriter.write(String.format("Color low=%d\r\n", cPrefs.getInt("Color low", Color.rgb(255, 0, 0))));
		                cWriter.write(String.format("Color background=%d\r\n", cPrefs.getInt("Color background", Color.rgb(0, 0, 0))));
		                cWriter.write(String.format("Transparency background=%d\r\n", cPrefs.getInt("Transparency background", 1)));
		                cWriter.write(String.format("Flash time=%d\r\n", cPrefs.getInt("Flash time", 0)));
		                cWriter.write(String.format("Flash interval=%d\r\n", cPrefs.getInt("Flash interval", 0)));
		                cWriter.write(String.format("Date format=%d\r\n", cPrefs.getInt("Date format", 0)));
		                cWriter.write(String.format("Time format 12-hour=%s\r\n", String.valueOf(cPrefs.getBoolean("Time format 12-hour", false))));
		                cWriter.write(String.format("Show date=%s\r\n", String.valueOf(cPrefs.getBoolean("Show date", true))));
		                cWriter.write(String.format("Show baterry=%s\r\n", String.valueOf(cPrefs.getBoolean("Show baterry", true))));
		                cWriter.write(String.format("Show settings on clock click=%s\r\n", String.valueOf(cPrefs.getBoolean("Show settings on clock click", false))));
		                cWriter.write(String.format("Use Farenheit=%s\r\n", String.valueOf(cPrefs.getBoolean("Use Farenheit", false))));
		                cWriter.write(String.format("Show current=%s\r\n", String.valueOf(cPrefs.getBoolean("Show current", true))));
		                cWriter.write(String.format("Show temperature=%s\r\n", String.valueOf(cPrefs.getBoolean("Show temperature", true))));
		                cWriter.write(String.format("Show on lockscreen=%s\r\n", String.valueOf(cPrefs.getBoolean("Show on lockscreen", true))));
		                cWriter.write(String.format("Battery temperature warning=%d\r\n", cPrefs.getInt("Battery temperature warning", 50)));
		                cWriter.write(String.format("Start after reboot=%s\r\n", cPrefs.getBoolean("Start after reboot", false)));
		                cWriter.close();
		    		}catch(Exception e) {Log.e("TaskerReceiver", "Export failed", e);}
				}
			}
		}
	}
	        
	/**
	 * Returns the parsed value, or nDefault when Integer.valueOf throws, as it does for null, "",
	 * " 12", "abc" or values beyond the int range; a leading minus is accepted, so "-5" gives -5.
	 */
	private int getInteger(String strValue, int nDefault)
	{
		try
		{
			nDefault = Integer.valueOf(strValue);
		} catch (Exception e) {}
		return nDefault;
	}
	/**
	 * Boolean.valueOf does not throw on text: it gives true only for "true" in any case and false
	 * for anything else, so "yes" or "1" import as false.
	 */
	private boolean getBoolean(String strValue, boolean bDefault)
	{
		try
		{
			bDefault = Boolean.valueOf(strValue);
		} catch (Exception e) {}
		return bDefault;
	}
	
}
