/*
 * Runs a clock overlay as a started service. The overlay is a translucent window on top of other
 * apps showing the time, optional seconds, date, AM/PM, battery percentage, temperature and
 * current, laid out and coloured from the shared "Common" preferences. Commands arrive as intents
 * through handleCommand: the start action tears down any previous overlay and receivers, rebuilds
 * the window in Initialize, registers the two inner receivers and goes foreground, while the stop
 * action removes everything and marks the service as deliberately destroyed. The receivers turn
 * system broadcasts into further commands to this same service, so view refreshes pass through
 * handleCommand and SetTimeToNow on the main thread. Seconds are driven by a Handler loop and
 * optional show/hide flashing by a CountDownTimer, and both are cancelled on stop.
 */
package welretro.Common;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import welretro.TranslucentClock.MainWindow;
import welretro.TranslucentClock.R;

public class TranslucentClockService extends Service implements View.OnClickListener
{
	/**
	 * Intent actions matched by handleCommand, which compares them case-insensitively with the
	 * incoming action; the inner receivers send the tick and screen actions back to this service.
	 */
	static public String ACTION_STARTCLOCK = "welretro.StartClock";
	static public String ACTION_STOPCLOCK = "welretro.StopClock";
	static public String ACTION_TIMETICK = "welretro.TimeTick";
	static public String ACTION_SCREENOFF = "welretro.ScreenOff";
	static public String ACTION_SCREENON = "welretro.ScreenOn";
	static public String ACTION_IMPORTSETTINGS = "welretro.ImportSettings";
	static public String ACTION_EXPORTSETTINGS = "welretro.ExportSettings";
	/**
	 * Parameter lists for the reflective lookups in onCreate: setForeground(boolean) and
	 * startForeground(int, Notification).
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
	
	/**
	 * Root of the overlay added to the WindowManager; it holds the background view behind the row
	 * of text views.
	 */
	private RelativeLayout	m_cLayout;
	private TextView		m_cTextViewClock = null;
	private TextView		m_cTextViewDate = null;
	private TextView		m_cTextViewBat = null;
	private TextView		m_cTextViewTemp = null;
	private TextView		m_cTextViewCurrent = null;
	private TextView		m_cTextViewAMPM = null;
	private TextView		m_cTextViewSeconds = null;
	private BackgroundView	m_cBackgroundView = null;
	/**
	 * Non-null only while the overlay is attached; Initialize sets it, and handleCommand and
	 * onDestroy test it before calling removeView.
	 */
	private WindowManager 	m_cWM = null; 
	
	/**
	 * Both receivers are created once per service instance and re-registered on each start, so the
	 * same objects must be unregistered before they are registered again.
	 */
	private CTimerTickReceiver	m_cTimeTickReceiver = new CTimerTickReceiver();
	private CScreenOnOffReceiver	m_cScreenReceiver = new CScreenOnOffReceiver();
	
	/**
	 * Final ARGB colours built in Initialize from the colour preferences plus the alpha
	 * preferences; m_nColorLow replaces the normal colour for a low battery or a hot battery.
	 */
	private int		m_nColorOK = 0, m_nColorLow = 0, m_nColorBackGround = 0;
	private float	m_fBatteryPercent = 0;
	/**
	 * Tenths of a degree Celsius, as delivered in the battery broadcast; -9999 means no reading
	 * yet and shows as "--C".
	 */
	private int		m_nBatteryTemperature = -9999;
	/**
	 * Held in tenths of a degree Celsius after Initialize, so it compares directly with
	 * m_nBatteryTemperature.
	 */
	private int		m_nBatteryWarningTemp = 40;
	/**
	 * Amperes; -9999, like any negative value, leaves the current field blank.
	 */
	private float	m_fBatteryCurrent = -9999;
	/**
	 * Selects one of the date patterns in SetTimeToNow; 0 and any unknown value give
	 * day/month/year.
	 */
	private int		m_nDateFormat = 0;
	private boolean	m_b12Hour = false;
	private boolean m_bUseFarenheit = false;
	private boolean m_bShowCurrent = true;
	/**
	 * When false, SCREEN_ON is ignored and updates only resume after USER_PRESENT.
	 */
	private boolean m_bShowOnLock = true;
	
	/**
	 * Seconds the overlay stays visible and seconds it stays hidden while flashing; flashing runs
	 * only when both are non-zero.
	 */
	private int m_nFlashTime = 0, m_nFlashInterval = 0;
	/**
	 * Created while the service object is constructed on the main thread, so runnables posted here
	 * may touch the views.
	 */
	private Handler m_cHandler = new Handler();
	private CountDownTimer m_cTimer = null;
	
	private Method mSetForeground;
	private Method mStartForeground;
	/**
	 * Argument arrays for Method.invoke, reused and refilled on each call to
	 * startForegroundCompat.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];

	/**
	 * Calls the reflected method on this service; any failure, including a null method, is
	 * swallowed, so going foreground can fail without notice.
	 */
	void invokeMethod(Method method, Object[] args) {
	    try {
	        method.invoke(this, args);
	    } catch (Exception e) {
	    }
	}

	/**
	 * Uses startForeground when onCreate found it, and otherwise calls setForeground(true); the id
	 * and notification are passed only on the first path.
	 */
	void startForegroundCompat(int id, Notification notification) {

	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	/**
	 * Resolves the foreground API once per instance. If startForeground exists, the method returns
	 * at once and mSetForeground stays null; startForegroundCompat checks mStartForeground first,
	 * so the null is never reached. If neither method exists, creation fails with
	 * IllegalStateException.
	 */
	@Override
	public void onCreate() 
	{
		try 
		{
			mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
			return;
	    } 
		catch (Exception e) 
	    {
	        mStartForeground = null;
	    }
		try 
		{
			mSetForeground = getClass().getMethod("setForeground",mSetForegroundSignature);
	    } 
		catch (Exception e) 
	    {
	        throw new IllegalStateException(
	                "OS doesn't have Service.startForeground OR Service.setForeground!");
	    }
	}

	/**
	 * Binding is not supported; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Set only by the stop action; it tells onDestroy whether the service is ending on purpose.
	 */
	private boolean m_bDestroy = false;
	/**
	 * When the service dies without a stop command, it drops its receivers and overlay and
	 * schedules a one-shot broadcast two seconds later on the elapsed-realtime clock. That
	 * PendingIntent matches the one built in handleCommand (same action, request code 0), so the
	 * next command of any kind cancels this alarm. After a stop command nothing is scheduled.
	 */
	@Override
	public void onDestroy() 
	{
		Log.e("TranslucentClock", "OnDestroy reached");
		if(!m_bDestroy)
		{
			Log.e("TranslucentClock", "OnDestroy reached but never killing service!");
			// The overlay and the receivers go with this instance; the restarted one makes its own.
			try
			{
				unregisterReceiver(m_cTimeTickReceiver);
				unregisterReceiver(m_cScreenReceiver);
			} catch (Exception e){}
			if(m_cWM != null)
				m_cWM.removeView(m_cLayout);
			m_cWM = null;
			Intent in = new Intent();
			in.setAction("NeverKillingTranslucentClockService");
			AlarmManager cAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			cAM.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, PendingIntent.getBroadcast(this, 0, in, 0));
		}
	}
	
	/**
	 * Legacy start entry point; onStartCommand does the same work.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		handleCommand(intent);
	}
	
	/**
	 * START_STICKY lets the system recreate the service after it is killed; such a restart can
	 * pass a null intent, which handleCommand treats as a reason to stop.
	 */
	@SuppressLint("InlinedApi") @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleCommand(intent);
		return START_STICKY;
	}
	
	/**
	 * Reused by m_cRunSetSeconds so the once-a-second update does not allocate a new Time.
	 */
	private Time m_cTime = new Time();
	/**
	 * Cleared on SCREEN_OFF and set again on SCREEN_ON or USER_PRESENT; while it is false, tick
	 * refreshes and the seconds loop do nothing.
	 */
	private boolean m_bScreenOn = true;
	
	/**
	 * Every call first cancels the repeating alarm broadcast, and only the start action arms it
	 * again. The action then decides the work: stop tears everything down and calls stopSelf,
	 * start rebuilds the overlay, and the tick and screen-on actions refresh the text. The
	 * screen-off action matches no branch, so its only effect here is cancelling the alarm.
	 */
	public void handleCommand(Intent intent)
	{
		AlarmManager cAM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent cIntent = new Intent();
		cIntent.setAction("NeverKillingTranslucentClockService");
		PendingIntent cPendIntent = PendingIntent.getBroadcast(this, 0, cIntent, 0);
		cAM.cancel(cPendIntent);
		
		// A null intent comes from a sticky restart; the service stops instead of rebuilding.
		if(intent == null)
		{
			stopSelf();
		}
		else
		{
			String strAction = intent.getAction();
			Log.e("TranslService", "strAction=" + strAction);
			// The tick receiver and overlay go first; exceptions are swallowed so the rest of the
			// teardown still runs.
			if(strAction.equalsIgnoreCase(ACTION_STOPCLOCK))
			{
				try
				{
					unregisterReceiver(m_cTimeTickReceiver);
					if(m_cWM != null)
							m_cWM.removeView(m_cLayout);
					m_cWM = null;
				} catch (Exception e){}
				
				if(strAction.equalsIgnoreCase(ACTION_STOPCLOCK))
				{
					if(m_cWM != null)
							m_cWM.removeView(m_cLayout);
					m_cWM = null;
					try
					{
						unregisterReceiver(m_cScreenReceiver);
					} catch (Exception e){}
					// Must be set before stopSelf so that onDestroy does not schedule the restart
					// broadcast.
					m_bDestroy = true;
					// Pending seconds and flashing callbacks and the flash timer still reference
					// the views, so they are cancelled before the service stops.
					m_cHandler.removeCallbacks(m_cRunSeconds);
					m_cHandler.removeCallbacks(m_cStartFlashing);
					if(m_cTimer != null)
						m_cTimer.cancel();
					stopSelf();
				}
			}
			if(strAction.equalsIgnoreCase(ACTION_STARTCLOCK))
			{
				// Clearing the flag means a later unexpected destroy schedules the restart
				// broadcast again.
				m_bDestroy = false;
				// Unregistering a receiver that is not registered throws, which is ignored here;
				// this keeps repeated start commands from leaving duplicate registrations.
				try
				{
					unregisterReceiver(m_cTimeTickReceiver);
					unregisterReceiver(m_cScreenReceiver);
				} catch (Exception e){}
				
				// Any existing overlay is removed so Initialize can build a new one from the
				// current preferences.
				if(strAction.equalsIgnoreCase(ACTION_STARTCLOCK))
				{
					if(m_cWM != null)
							m_cWM.removeView(m_cLayout);
					m_cWM = null;
				}
				if(m_cWM == null)
				{	
					Initialize();
				}
				// BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the
				// current battery state at once and fills the battery fields before the first
				// minute tick. Each registerReceiver call adds one more filter to the same
				// receiver object.
				registerReceiver(m_cTimeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
				registerReceiver(m_cTimeTickReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
				registerReceiver(m_cScreenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
				registerReceiver(m_cScreenReceiver, new IntentFilter("android.intent.action.USER_PRESENT"));
				registerReceiver(m_cScreenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
				
				if ((strAction != null)&&(strAction.equalsIgnoreCase(ACTION_STARTCLOCK)))
				{
				    // Inform user of foreground service running
				    startForegroundCompat(R.string.app_name, new Notification());
				    
				    Intent cIntent1 = new Intent(this, FakeService.class);
				    cIntent1.setAction(ACTION_STOPCLOCK);
				    startService(cIntent1);
				}

				// Arms the alarm that the first step of every command cancels; it fires once a
				// minute on wall-clock time and wakes the device.
				long lInterval = 60000;
			    cAM.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + lInterval, lInterval, cPendIntent);
				
			}
			// Both actions refresh only when the overlay exists and the screen is on; while the
			// screen is off, ticks still update the battery fields in the receiver but not the
			// views.
			if((strAction.equalsIgnoreCase(ACTION_TIMETICK))||
				 (strAction.equalsIgnoreCase(ACTION_SCREENON)))
			{
				if((m_cWM != null)&&(m_bScreenOn))
				{
					try
					{
						// Re-applies the overlay's current window parameters before redrawing; any
						// exception here is ignored, so a failed refresh does not end the service.
						WindowManager.LayoutParams lp = (WindowManager.LayoutParams) m_cLayout.getLayoutParams();
						m_cWM.updateViewLayout(m_cLayout, lp);
						SetTimeToNow();
					} catch (Exception e){}
				}
			}
		}
	}
	
	/**
	 * Rebuilds all text and colours from the current time and the battery fields. A null
	 * m_cTextViewClock means Initialize has not run, and the other views are created alongside it,
	 * so this one check covers them all.
	 */
	private void SetTimeToNow()
	{
		if(m_cTextViewClock != null)
		{
			Time cTime = new Time();
			cTime.setToNow();
			String strClock;
			if(m_b12Hour)
			{
				strClock = cTime.format("%I:%M");
				m_cTextViewAMPM.setText(cTime.format("%p"));
			}
			else
			{
				strClock = cTime.format("%H:%M");
			}
			
			// Replaces a leading zero with a space, e.g. "09:05" becomes " 9:05"; in 12-hour mode
			// "%I" also pads single-digit hours with a zero.
			if(strClock.charAt(0) == '0')
				strClock = " " + strClock.substring(1);
			m_cTextViewClock.setText(strClock);
			
			// Cases 1 to 7 reorder month, day and year with "/" or "." separators; for example 3
			// gives year/month/day and 4 gives day.month.year.
			switch(m_nDateFormat)
			{
			case 1:
				m_cTextViewDate.setText(cTime.format("%m/%d/%Y"));
				break;
			case 2:
				m_cTextViewDate.setText(cTime.format("%Y/%d/%m"));
				break;
			case 3:
				m_cTextViewDate.setText(cTime.format("%Y/%m/%d"));
				break;
			case 4:
				m_cTextViewDate.setText(cTime.format("%d.%m.%Y"));
				break;
			case 5:
				m_cTextViewDate.setText(cTime.format("%m.%d.%Y"));
				break;
			case 6:
				m_cTextViewDate.setText(cTime.format("%Y.%d.%m"));
				break;
			case 7:
				m_cTextViewDate.setText(cTime.format("%Y.%m.%d"));
				break;
			default:
				m_cTextViewDate.setText(cTime.format("%d/%m/%Y"));
				break;
			}
			
			// The temperature turns to the warning colour while the temperature view is visible.
			if((m_nBatteryTemperature >= m_nBatteryWarningTemp)&&(m_cTextViewTemp.getVisibility() == View.VISIBLE))
				m_cTextViewTemp.setTextColor(m_nColorLow);
			else
				m_cTextViewTemp.setTextColor(m_nColorOK);
			
			// Low-battery colouring applies strictly between 0 and 15 percent, so 0 keeps the
			// normal colour, including the initial value before any battery broadcast. The
			// temperature view keeps the colour chosen above.
			if((m_fBatteryPercent < 15) && (m_fBatteryPercent > 0))
			{
				m_cTextViewClock.setTextColor(m_nColorLow);
				m_cTextViewBat.setTextColor(m_nColorLow);
				m_cTextViewDate.setTextColor(m_nColorLow);
				m_cTextViewAMPM.setTextColor(m_nColorLow);
				m_cTextViewCurrent.setTextColor(m_nColorLow);
				m_cTextViewSeconds.setTextColor(m_nColorLow);
			}
			else
			{
				m_cTextViewClock.setTextColor(m_nColorOK);
				m_cTextViewBat.setTextColor(m_nColorOK);
				m_cTextViewDate.setTextColor(m_nColorOK);
				m_cTextViewAMPM.setTextColor(m_nColorOK);
				m_cTextViewCurrent.setTextColor(m_nColorOK);
				m_cTextViewSeconds.setTextColor(m_nColorOK);
			}
			
			// The value is already in amperes, e.g. 0.45 shows as "0.450(A)"; negative readings,
			// including -9999, clear the field.
			if((m_bShowCurrent)&&(m_fBatteryCurrent >= 0))
				m_cTextViewCurrent.setText(String.format("%.3f(A)", m_fBatteryCurrent));
			else
				m_cTextViewCurrent.setText("");
			
			// Whole percent with no decimals, e.g. 45.0 shows as "45%".
			m_cTextViewBat.setText(String.format("%.0f%%", m_fBatteryPercent));
			if(m_nBatteryTemperature != -9999)
			{
				if(m_bUseFarenheit)
				{
					// calculate Farenheit from tenths of a degree Celsius
					int nFar = m_nBatteryTemperature * 9/50 + 32;
					// Integer arithmetic truncates: 350 tenths gives 350*9/50 = 63, plus 32 =
					// 95°F.
					m_cTextViewTemp.setText(String.format("%d°F", nFar));
				}
				else
				{
					// Tenths divided by 10 with truncation, e.g. 357 shows as "35°C".
					m_cTextViewTemp.setText(String.format("%d°C", m_nBatteryTemperature/10));
				}
			}
			else
				m_cTextViewTemp.setText("--C");
			
			// The background colour and the seconds field are refreshed on every update too.
			m_cBackgroundView.setColor(m_nColorBackGround);
			SetSeconds();
		}
	}
	
	/**
	 * Reads every display preference, builds the view tree, attaches it as a system overlay
	 * window, and starts the seconds loop and flashing. It must run before SetTimeToNow or the
	 * receivers can touch the views. Each call creates a fresh set of views, so the previous
	 * overlay must already be removed, as the start branch does.
	 */
	private void Initialize()
	{
		// MODE_MULTI_PROCESS makes this call reload the file, so values saved by another process
		// are seen.
		SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		int nGravity = cPrefs.getInt("Gravity", 0);
		int nFontSize = cPrefs.getInt("Font size", 10);
		String strCurFont = cPrefs.getString("Font name", "normal");
		int nXPos = cPrefs.getInt("Horizontal offset", 0);
		int nYPos = cPrefs.getInt("Vertical offset", 0);
		int nAlpha = cPrefs.getInt("Transparency", 200);
		int nColorFont = cPrefs.getInt("Color", Color.rgb(0, 255, 0));
		int nColorFontLow = cPrefs.getInt("Color low", Color.rgb(255, 0, 0));
		int nColorBackGround = cPrefs.getInt("Color background", Color.rgb(0, 0, 0));
		int nAlphaBG = cPrefs.getInt("Transparency background", 1);
		m_nFlashTime = cPrefs.getInt("Flash time", 0);
		m_nFlashInterval = cPrefs.getInt("Flash interval", 0);
		m_nDateFormat = cPrefs.getInt("Date format", 0);
		m_b12Hour = cPrefs.getBoolean("Time format 12-hour", false);
		boolean bShowSeconds = cPrefs.getBoolean("Show seconds", true);
		boolean bDateShow = cPrefs.getBoolean("Show date", true);
		boolean bBatteryShow = cPrefs.getBoolean("Show baterry", true);
		boolean bShowSettings = cPrefs.getBoolean("Show settings on clock click", false);
		m_bUseFarenheit = cPrefs.getBoolean("Use Farenheit", false);
		m_bShowCurrent = cPrefs.getBoolean("Show current", true);
		boolean bShowTemp = cPrefs.getBoolean("Show temperature", true);
		m_bShowOnLock = cPrefs.getBoolean("Show on lockscreen", true);
		// The warning threshold is stored in the unit the user chose. In Fahrenheit the default
		// 122 gives (122-32)*5/9 = 50 °C; either way, the value is then multiplied by 10 to match
		// the tenths in the battery broadcast, giving 500.
		if(m_bUseFarenheit)
		{
			// calculate Celsius
			m_nBatteryWarningTemp = cPrefs.getInt("Battery temperature warning", 122);
			m_nBatteryWarningTemp = (m_nBatteryWarningTemp - 32) * 5/9;
		}
		else
			m_nBatteryWarningTemp = cPrefs.getInt("Battery temperature warning", 50);
		m_nBatteryWarningTemp *= 10;
		
		m_cLayout = new RelativeLayout(this);
		m_cTextViewClock = new TextView(this);
		m_cTextViewClock.setTextSize(nFontSize);
		// Each text colour keeps its RGB but takes its alpha from the transparency preference
		// (default 200); the background uses its own alpha, which defaults to 1 and is nearly
		// transparent.
		m_nColorOK = Color.argb(nAlpha, Color.red(nColorFont), Color.green(nColorFont), Color.blue(nColorFont));
		m_nColorLow = Color.argb(nAlpha, Color.red(nColorFontLow), Color.green(nColorFontLow), Color.blue(nColorFontLow));
		m_nColorBackGround = Color.argb(nAlphaBG, Color.red(nColorBackGround), Color.green(nColorBackGround), Color.blue(nColorBackGround));
		m_cTextViewClock.setTextColor(m_nColorOK);
		m_cTextViewAMPM = new TextView(this);
		// Secondary views are sized as fractions of the clock font; with the default of 10, the
		// AM/PM and current views get 3, date and temperature get 4, and battery and seconds get
		// 5.
		m_cTextViewAMPM.setTextSize(nFontSize*0.3f);
		m_cTextViewAMPM.setTextColor(m_nColorOK);
		m_cTextViewDate = new TextView(this);
		m_cTextViewDate.setTextSize(nFontSize*0.4f);
		m_cTextViewDate.setTextColor(m_nColorOK);
		m_cTextViewBat = new TextView(this);
		m_cTextViewBat.setTextSize(nFontSize*0.5f);
		m_cTextViewBat.setTextColor(m_nColorOK);
		m_cTextViewTemp = new TextView(this);
		m_cTextViewTemp.setTextSize(nFontSize*0.4f);
		m_cTextViewTemp.setTextColor(m_nColorOK);
		m_cTextViewCurrent = new TextView(this);
		m_cTextViewCurrent.setTextSize(nFontSize*0.3f);
		m_cTextViewCurrent.setTextColor(m_nColorOK);
		m_cTextViewSeconds = new TextView(this);
		m_cTextViewSeconds.setTextSize(nFontSize*0.5f);
		m_cTextViewSeconds.setTextColor(m_nColorOK);
		
		// The name is lower-cased first, so asset font files are looked up by lower-case name.
		strCurFont = strCurFont.toLowerCase();
    	if(strCurFont.equalsIgnoreCase("normal"))
    	{
    		m_cTextViewClock.setTypeface(Typeface.DEFAULT);
    		m_cTextViewBat.setTypeface(Typeface.DEFAULT);
    		m_cTextViewDate.setTypeface(Typeface.DEFAULT);
    		m_cTextViewAMPM.setTypeface(Typeface.DEFAULT);
    		m_cTextViewTemp.setTypeface(Typeface.DEFAULT);
    		m_cTextViewCurrent.setTypeface(Typeface.DEFAULT);
    		m_cTextViewSeconds.setTypeface(Typeface.DEFAULT);
    	}
    	else if(strCurFont.equalsIgnoreCase("sans"))
    	{
    		m_cTextViewClock.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewBat.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewDate.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewAMPM.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewTemp.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewCurrent.setTypeface(Typeface.SANS_SERIF);
    		m_cTextViewSeconds.setTypeface(Typeface.SANS_SERIF);
    	}
    	else if(strCurFont.equalsIgnoreCase("serif"))
    	{
    		m_cTextViewClock.setTypeface(Typeface.SERIF);
    		m_cTextViewBat.setTypeface(Typeface.SERIF);
    		m_cTextViewDate.setTypeface(Typeface.SERIF);
    		m_cTextViewAMPM.setTypeface(Typeface.SERIF);
    		m_cTextViewTemp.setTypeface(Typeface.SERIF);
    		m_cTextViewCurrent.setTypeface(Typeface.SERIF);
    		m_cTextViewSeconds.setTypeface(Typeface.SERIF);
    	}
    	else if(strCurFont.equalsIgnoreCase("monospace"))
    	{
    		m_cTextViewClock.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewBat.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewDate.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewAMPM.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewTemp.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewCurrent.setTypeface(Typeface.MONOSPACE);
    		m_cTextViewSeconds.setTypeface(Typeface.MONOSPACE);
    	}
    	else
    	{
    		// Any other name is loaded from the app assets under "fonts/", with ".ttf" appended
    		// when missing; e.g. "digital" becomes "fonts/digital.ttf".
    		if(strCurFont.indexOf(".ttf") == -1)
    			strCurFont += ".ttf";
    		m_cTextViewClock.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewBat.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewDate.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewAMPM.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewTemp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewCurrent.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    		m_cTextViewSeconds.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + strCurFont));
    	}
    	
    	// With seconds visible, the clock shrinks to 0.8 of the font size so the time and the
    	// seconds fit side by side.
    	if(bShowSeconds)
    	{
    		m_cTextViewSeconds.setVisibility(View.VISIBLE);
			m_cTextViewClock.setTextSize(nFontSize*0.8f);
    	}
    	else
    	{
    		m_cTextViewSeconds.setVisibility(View.GONE);
    		m_cTextViewClock.setTextSize(nFontSize);
    	}
		
		// A column with the date on top and a row of clock plus seconds below; it sits left of the
		// column holding temperature, AM/PM, battery and current.
		LinearLayout cDateTimeLayout = new LinearLayout(this);
		cDateTimeLayout.setOrientation(LinearLayout.VERTICAL);
		m_cTextViewDate.setGravity(Gravity.CENTER_HORIZONTAL);
		cDateTimeLayout.addView(m_cTextViewDate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout cTimeLayout = new LinearLayout(this);
		cTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
		cTimeLayout.addView(m_cTextViewClock);
		cTimeLayout.addView(m_cTextViewSeconds);
		cDateTimeLayout.addView(cTimeLayout);
		
		LinearLayout cLinearLayout = new LinearLayout(this);
		// The background view's alignment rules below refer to this id.
		cLinearLayout.setId(R.id.LinearLayout01);
		cLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		cLinearLayout.addView(cDateTimeLayout);
		LinearLayout cBatAMPMLayout = new LinearLayout(this);
		cBatAMPMLayout.setOrientation(LinearLayout.VERTICAL);
		cBatAMPMLayout.addView(m_cTextViewTemp);
		if(!bShowTemp)
			m_cTextViewTemp.setVisibility(View.GONE);
		m_cTextViewTemp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		m_cTextViewAMPM.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		cBatAMPMLayout.addView(m_cTextViewAMPM);
		if(!m_b12Hour)
			m_cTextViewAMPM.setVisibility(View.GONE);
		m_cTextViewBat.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		cBatAMPMLayout.addView(m_cTextViewBat);
		cBatAMPMLayout.addView(m_cTextViewCurrent);
		if(!m_bShowCurrent)
			m_cTextViewCurrent.setVisibility(View.GONE);
		m_cTextViewCurrent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		cLinearLayout.addView(cBatAMPMLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The right-hand column is pushed to the bottom of the row so its lower lines line up with
		// the clock row.
		LinearLayout.LayoutParams cLinLP = (LinearLayout.LayoutParams) cBatAMPMLayout.getLayoutParams();
		cLinLP.gravity = Gravity.BOTTOM;
		cLinearLayout.updateViewLayout(cBatAMPMLayout, cLinLP);
		
		if(!bBatteryShow)
			m_cTextViewBat.setVisibility(View.GONE);
		if(!bDateShow)
			m_cTextViewDate.setVisibility(View.GONE);
		
		// The background is aligned to all four edges of the text row, so it is exactly as large
		// as the content; it is added before the row, so it is drawn behind it.
		m_cBackgroundView = new BackgroundView(this);
		RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.LinearLayout01);
		cParams.addRule(RelativeLayout.ALIGN_TOP, R.id.LinearLayout01);
		cParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.LinearLayout01);
		cParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.LinearLayout01);
		m_cLayout.addView(m_cBackgroundView, cParams);
		m_cLayout.addView(cLinearLayout);
		
		m_cWM = (WindowManager) getSystemService(WINDOW_SERVICE); 
		// A wrap-content window that takes no focus, lets touches outside it pass to windows
		// behind, and is positioned within the whole screen area.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,  // Width
				WindowManager.LayoutParams.WRAP_CONTENT,  // Height
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
				PixelFormat.TRANSLUCENT); 
		// The click listener is set only together with the TYPE_SYSTEM_ERROR window type; with the
		// plain overlay type, no listener is attached.
		if(bShowSettings)
		{
			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			m_cLayout.setOnClickListener(this);
		}
		// Values 0 to 8 walk a 3 by 3 grid row by row, from top-left to bottom-right; other values
		// leave the layout params' default gravity.
		switch(nGravity)
		{
		case 0:
			lp.gravity =  Gravity.TOP | Gravity.LEFT;
			break;
		case 1:
			lp.gravity =  Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case 2:
			lp.gravity =  Gravity.TOP | Gravity.RIGHT;
			break;
		case 3:
			lp.gravity =  Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case 4:
			lp.gravity =  Gravity.CENTER;
			break;
		case 5:
			lp.gravity =  Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		case 6:
			lp.gravity =  Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 7:
			lp.gravity =  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		case 8:
			lp.gravity =  Gravity.RIGHT | Gravity.BOTTOM;
			break;
		}
		// Pixel offsets measured from the edge chosen by gravity.
		lp.x = nXPos;
		lp.y = nYPos;
		
		m_cWM.addView(m_cLayout, lp);
		
		// The first draw happens right after attaching; the battery fields may still hold their
		// defaults until the sticky BATTERY_CHANGED arrives.
		SetTimeToNow();
		m_cBackgroundView.setColor(m_nColorBackGround);
		
		// Removing first keeps a single seconds loop even when Initialize runs again.
		m_cHandler.removeCallbacks(m_cRunSeconds);
	    if(bShowSeconds)
	    	m_cHandler.postDelayed(m_cRunSeconds, 1000);
		
		StartFlashing();
		System.gc();
	}
	
	/**
	 * Posted by the flash timer after the hidden period; it starts the next visible phase.
	 */
	private Runnable m_cStartFlashing = new Runnable()
	{
		@Override
		public void run() 
		{
			m_cHandler.removeCallbacks(m_cStartFlashing);
			StartFlashing();
		}
	};
	
	/**
	 * Shows the overlay and, when both flash settings are non-zero, starts a timer whose onFinish
	 * hides it and posts m_cStartFlashing after the hidden period, which calls back here. For
	 * example, a flash time of 5 and an interval of 10 give 5 s visible, then 10 s hidden,
	 * repeating. With either setting at zero, any old timer is cancelled and the overlay simply
	 * stays visible.
	 */
	private void StartFlashing()
	{
		m_cHandler.removeCallbacks(m_cStartFlashing);
		m_cLayout.setVisibility(View.VISIBLE);
		if(m_cTimer != null)
		{
			try
				{m_cTimer.cancel();} catch (Exception e) {}
		}
		if((m_nFlashInterval != 0)&&(m_nFlashTime != 0))
		{
			Log.e("TranslClock", "Start flash timer");
			// The tick interval is half the total duration; onTick does nothing, and only onFinish
			// matters.
			m_cTimer = new CountDownTimer(m_nFlashTime*1000, m_nFlashTime*500) 
			{
			     public void onTick(long millisUntilFinished) {}
			     public void onFinish() 
			     {
			    	 m_cLayout.setVisibility(View.GONE);
			    	 m_cHandler.postDelayed(m_cStartFlashing, m_nFlashInterval*1000);
			     }
			}.start();
		}
	}
	
	/**
	 * Registered at runtime, so onReceive runs on the main thread. On the minute tick or a battery
	 * change, it updates the shared battery fields, reads the current, and sends ACTION_TIMETICK
	 * to this service so the views refresh through handleCommand.
	 */
	private class CTimerTickReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String strAction = intent.getAction();
			if(strAction.equalsIgnoreCase("android.intent.action.TIME_TICK")||
					 strAction.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED"))
			{
				if (strAction.equalsIgnoreCase("android.intent.action.BATTERY_CHANGED"))
				{
					// Percent is level*100/scale in floating point, e.g. level 45 with scale 200
					// gives 22.5; a missing scale defaults to 100.
					final int level = intent.getIntExtra("level", 0);
			        final int scale = intent.getIntExtra("scale", 100);
			        m_fBatteryPercent = (float) level * 100 / scale;
			        // Tenths of a degree Celsius; a missing extra gives the -9999 no-reading
			        // value.
			        m_nBatteryTemperature = intent.getIntExtra("temperature", -9999);
				}
		    	
				m_fBatteryCurrent = ReadBatteryConsumption();
				try
				{
					Intent cIntent = new Intent(context, TranslucentClockService.class);
					cIntent.setAction(TranslucentClockService.ACTION_TIMETICK);
					startService(cIntent);
				}
				catch (Exception e) {}
			}
		}

		/**
		 * Probes a fixed list of sysfs files in order and reads the first one that exists; the
		 * flag passed to ConvertToLongMA picks whether that file's number is scaled by a millionth
		 * or a thousandth. The result is -9999 when none of the files exists.
		 */
		private float ReadBatteryConsumption() 
		{
			File cFile = new File("/sys/class/power_supply/battery/batt_current");
			float fBatteryCurrent;
			if (cFile.exists())
			{
				fBatteryCurrent = ConvertToLongMA(cFile, false);
			}
			else
			{
				cFile = new File("/sys/devices/platform/ds2784-battery/getcurrent");
				if (cFile.exists())
				{
					fBatteryCurrent = ConvertToLongMA(cFile, true);
				}
				else
				{
					cFile = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/ds2746-battery/current_now");
					if (cFile.exists())
					{
						fBatteryCurrent = ConvertToLongMA(cFile, false);
					}
					else
					{
						cFile = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/battery/current_now");
						if (cFile.exists())
						{
							fBatteryCurrent = ConvertToLongMA(cFile, false);
						}
						else
						{
							cFile = new File("/sys/class/power_supply/battery/batt_current");
							if (cFile.exists())
							{
								fBatteryCurrent = ConvertToLongMA(cFile, false);
							}
							else
							{
								cFile = new File("/sys/class/power_supply/battery/current_now");
								if (cFile.exists())
								{
									fBatteryCurrent = ConvertToLongMA(cFile, true);
								}
								else
								{
									cFile = new File("/sys/class/power_supply/battery/batt_chg_current");
									if (cFile.exists())
									{
										fBatteryCurrent = ConvertToLongMA(cFile, false);
									}
									else
									{
										cFile = new File("/sys/class/power_supply/battery/batt_current_adc");
										if (cFile.exists())
										{
											fBatteryCurrent = ConvertToLongMA(cFile, false);
										}
										else
										{
											cFile = new File("/sys/class/power_supply/battery/charger_current");
											if (cFile.exists())
											{
												fBatteryCurrent = ConvertToLongMA(cFile, false);
											}
											else
											{
												cFile = new File("/sys/class/power_supply/max17042-0/current_now");
												if (cFile.exists())
												{
													fBatteryCurrent = ConvertToLongMA(cFile, false);
												}
												else
													fBatteryCurrent = -9999;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return fBatteryCurrent;
		}

		/**
		 * Reads the first line of the file and scales it to amperes: with bDel1000 the number is
		 * multiplied by 0.000001, otherwise by 0.001. So "450" without the flag gives 0.45, and
		 * "-450000" with it gives -0.45, which SetTimeToNow blanks.
		 */
		private float ConvertToLongMA(File cFile, boolean bDel1000) 
		{
			float fBatteryCurrent;
			String strFile = "";
            DataInputStream dataInputStream;
			try
			{
                FileInputStream fileInputStream = new FileInputStream(cFile);
                dataInputStream = new DataInputStream(fileInputStream);

                // readLine returns null at end of file, which the null check below handles.
                strFile = dataInputStream.readLine();
                dataInputStream.close();
                fileInputStream.close();
			} 
			catch (Exception e1) {e1.printStackTrace();}
			// The result is -9999 when the read throws, the file is empty or the text does not
			// parse. SetTimeToNow treats any negative value as "no reading" and blanks the field.
			fBatteryCurrent = -9999;
        	if((strFile != null)&&(strFile.length() > 0))
        	{
        		try
        		{
        			fBatteryCurrent = Float.parseFloat(strFile);
        			if(bDel1000)
        				fBatteryCurrent *= 0.000001f;
        			else
        				fBatteryCurrent *= 0.001f;
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        			fBatteryCurrent = -9999;
        		}
        	}
			return fBatteryCurrent;
		}
	}
	
	/**
	 * Tracks screen state in m_bScreenOn, stops or restarts the seconds loop, and forwards
	 * screen-on and screen-off actions to the service. Screen-on counts only when the show-on-lock
	 * preference is set, while user-present always turns updates back on.
	 */
	private class CScreenOnOffReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String strAction = intent.getAction();
			Log.e("Translucent clock", strAction);
			if(strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
			{
				m_bScreenOn = false;
				
				try
				{
					Intent cIntent = new Intent(context, TranslucentClockService.class);
					cIntent.setAction(TranslucentClockService.ACTION_SCREENOFF);
					context.startService(cIntent);
					// While the screen is off, the seconds loop is stopped; it is restarted one
					// second after screen-on or unlock.
					m_cHandler.removeCallbacks(m_cRunSeconds);
				}
				catch (Exception e){}
			}
			if ((strAction.equalsIgnoreCase(Intent.ACTION_SCREEN_ON))&&(m_bShowOnLock))
			{
				m_bScreenOn = true;
				try
				{
					Intent cIntent = new Intent(context, TranslucentClockService.class);
					cIntent.setAction(TranslucentClockService.ACTION_SCREENON);
					context.startService(cIntent);
					// Removing before posting keeps at most one pending loop even when SCREEN_ON
					// and USER_PRESENT both arrive.
					m_cHandler.removeCallbacks(m_cRunSeconds);
					m_cHandler.postDelayed(m_cRunSeconds, 1000);
				}
				catch (Exception e){}
			}
			if(strAction.equalsIgnoreCase(Intent.ACTION_USER_PRESENT))
			{
				m_bScreenOn = true;
				try
				{
					Intent cIntent = new Intent(context, TranslucentClockService.class);
					cIntent.setAction(TranslucentClockService.ACTION_SCREENON);
					context.startService(cIntent);
					m_cHandler.removeCallbacks(m_cRunSeconds);
					m_cHandler.postDelayed(m_cRunSeconds, 1000);
				}
				catch (Exception e){}
			}
		}
	}
	
	/**
	 * Reached only when the settings-on-click preference attached this listener.
	 * FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start the
	 * window into.
	 */
	@Override
	public void onClick(View v) 
	{
		try
		{
			Intent cIntent = new Intent(this, MainWindow.class);
			cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(cIntent);
		}
		catch (Exception e){}
	}
	
	/**
	 * Posting through the seconds view runs the update on its UI thread queue; any failure is
	 * ignored.
	 */
	private void SetSeconds()
	{
		try
		{
			m_cTextViewSeconds.post(m_cRunSetSeconds);
		}
		catch (Exception e){}
	}
	
	/**
	 * Writes the seconds with a leading colon, e.g. ":07", using the shared m_cTime.
	 */
	private Runnable m_cRunSetSeconds = new Runnable()
	{
		@Override
		public void run() 
		{
			Log.e("Translucent clock", "Set seconds");
			try
			{
				m_cTime.setToNow();
				m_cTextViewSeconds.setText(m_cTime.format(":%S"));
			}
			catch (Exception e){}
		}
		
	};
	
	/**
	 * One-second loop: it removes any other pending copy of itself, then updates the seconds and
	 * reposts itself while the screen is on and the seconds view is visible. It ends as soon as
	 * either of those stops being true.
	 */
	private Runnable m_cRunSeconds = new Runnable() 
	{
        public void run() 
        {     
        	m_cHandler.removeCallbacks(this);
        	
        	if(m_bScreenOn)
        	{
        		SetSeconds();
        		if(m_cTextViewSeconds.getVisibility() == View.VISIBLE)
        			m_cHandler.postDelayed(m_cRunSeconds, 1000);
        	}
        }
   };

}
