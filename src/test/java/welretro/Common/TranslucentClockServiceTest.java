/*
 * Robolectric tests of the clock service's overlay. Each start command re-reads settings from the
 * "Common" preferences. The tests inspect the system-overlay view that the service adds to the
 * window manager, including its seven text views, their colours and visibility. They also check
 * how battery, screen, time and click events change that view. Before each test the default zone
 * is set to UTC and the clock to a fixed instant, so the time texts are predictable. broadcast()
 * replays to this same service any commands its receivers send, so restarts and stops act on the
 * instance under test.
 */
package welretro.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import welretro.TranslucentClock.MainWindow;
import welretro.TranslucentClock.MainWindowTest;

@RunWith(RobolectricTestRunner.class)
public class TranslucentClockServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The service is created when the field is initialised. JUnit builds a new test instance per
	 * test, so each test gets a fresh service.
	 */
	private final ServiceController<TranslucentClockService> controller = Robolectric.buildService(TranslucentClockService.class).create();
	/**
	 * Raised before each command, so every startCommand gets a new start id: 1, 2, 3 and so on.
	 */
	private int startId = 0;

	@Before
	public void atKnownTime() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		SystemClock.setCurrentTimeMillis(1797455107000L); // 2026-12-16 21:05:07 UTC
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("Common", Context.MODE_PRIVATE);
	}

	private void command(String strAction) {
		// withIntent replaces the intent that the next startCommand receives.
		controller.withIntent(new Intent(app, TranslucentClockService.class).setAction(strAction)).startCommand(0, ++startId);
	}

	/** Sends a broadcast and runs the commands that the service's receivers send it. */
	private void broadcast(Intent cIntent) {
		app.sendBroadcast(cIntent);
		shadowOf(Looper.getMainLooper()).idle();
		// This drains the whole started-service queue. Only intents aimed at
		// TranslucentClockService are replayed, and any others, such as FakeService starts, are
		// dropped.
		for (Intent cSent; (cSent = shadowOf(app).getNextStartedService()) != null;)
			if (cSent.getComponent().getClassName().equals(TranslucentClockService.class.getName()))
				command(cSent.getAction());
	}

	private View overlay() {
		View cOverlay = null;
		// Either of two system window types counts as the overlay. If several match, the last one
		// wins, and null is returned when none match.
		for (View cView : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			int nType = ((WindowManager.LayoutParams) cView.getLayoutParams()).type;
			if (nType == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY || nType == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
				cOverlay = cView;
		}
		return cOverlay;
	}

	/** The overlay's text views: date, clock, seconds, temperature, AM/PM, battery, current. */
	private List<TextView> texts() {
		// Idling first applies any UI updates posted to the main looper before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Depth-first order makes the list indexes follow the layout order listed above.
		return MainWindowTest.find(overlay(), TextView.class, new ArrayList<TextView>());
	}

	private static String fontOf(TextView cView) {
		// Robolectric's shadow typeface records the family name, which for an asset font is its
		// asset path.
		return ((ShadowTypeface) Shadow.extract(cView.getTypeface())).getFontDescription().getFamilyName();
	}

	private void battery(int nLevel, int nTemperature) {
		// The scale is 100, so the level is a plain percentage. The temperature is in tenths of a
		// degree Celsius, so 315 means 31.5°C.
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, nLevel)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, nTemperature));
	}

	@Test
	public void startBuildsTheOverlayFromTheStoredSettings() {
		prefs().edit().putInt("Gravity", 8).putInt("Horizontal offset", 12).putInt("Vertical offset", -7)
				.putInt("Date format", 3).putString("Font name", "lcd-u.ttf").putInt("Transparency", 100)
				.putInt("Color background", Color.BLUE).putInt("Transparency background", 50).putBoolean("Show current", false).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);

		WindowManager.LayoutParams cParams = (WindowManager.LayoutParams) overlay().getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, cParams.type);
		// Stored gravity 8 must come out as right plus bottom, with the offsets copied unchanged
		// into x and y.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, cParams.gravity);
		assertEquals(12, cParams.x);
		assertEquals(-7, cParams.y);
		List<TextView> cTexts = texts();
		// Date format 3 gives year/month/day, separated by slashes.
		assertEquals("2026/12/16", cTexts.get(0).getText().toString());
		assertEquals("21:05", cTexts.get(1).getText().toString());
		assertEquals(":07", cTexts.get(2).getText().toString());
		// No battery broadcast has arrived yet, so the temperature shows dashes.
		assertEquals("--C", cTexts.get(3).getText().toString());
		// AM/PM is gone in 24-hour mode, and the current text is gone because "Show current" is
		// false.
		int[] nArVisibility = { View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE };
		for (int n = 0; n < 7; n++)
			assertEquals("text " + n, nArVisibility[n], cTexts.get(n).getVisibility());
		// With no "Color" stored, the text is pure green with its alpha taken from "Transparency",
		// here 100.
		assertEquals(Color.argb(100, 0, 255, 0), cTexts.get(1).getCurrentTextColor());
		// The overlay's first child is the background view, with alpha 50 from "Transparency
		// background".
		assertEquals(Color.argb(50, 0, 0, 255), ((BackgroundView) ((ViewGroup) overlay()).getChildAt(0)).getColor());
		// A font file name is loaded from the fonts asset folder.
		assertEquals("fonts/lcd-u.ttf", fontOf(cTexts.get(1)));

		prefs().edit().putBoolean("Time format 12-hour", true).putBoolean("Show date", false).putBoolean("Show baterry", false)
				.putBoolean("Show temperature", false).putBoolean("Show seconds", false).putString("Font name", "monospace").commit();
		// A second start re-reads the settings and rebuilds the overlay, so the text views must be
		// fetched again.
		command(TranslucentClockService.ACTION_STARTCLOCK);
		cTexts = texts();
		// In 12-hour mode, 21 becomes 9 and is padded to two characters with a leading space.
		assertEquals(" 9:05", cTexts.get(1).getText().toString());
		assertEquals("PM", cTexts.get(4).getText().toString());
		nArVisibility = new int[] { View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE };
		for (int n = 0; n < 7; n++)
			assertEquals("text " + n, nArVisibility[n], cTexts.get(n).getVisibility());
		// "monospace" maps to the built-in monospace typeface rather than an asset file.
		assertEquals(Typeface.MONOSPACE, cTexts.get(1).getTypeface());
	}

	@Test
	public void batteryUpdatesAndTheirWarningColours() {
		prefs().edit().putInt("Battery temperature warning", 30).putBoolean("Show baterry", false)
				.putInt("Color", Color.GREEN).putInt("Color low", Color.RED).putInt("Transparency", 255).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);

		// 315 tenths is 31.5°C, shown truncated as 31. That is over the warning of 30, so the
		// temperature turns "Color low" while the clock stays "Color".
		battery(50, 315);
		List<TextView> cTexts = texts();
		assertEquals("50%", cTexts.get(5).getText().toString());
		assertEquals("31°C", cTexts.get(3).getText().toString());
		assertEquals(Color.RED, cTexts.get(3).getCurrentTextColor());
		assertEquals(Color.GREEN, cTexts.get(1).getCurrentTextColor());

		// At 14% every text except the temperature switches to "Color low". 29.0°C is below the
		// warning, so the temperature goes back to "Color".
		battery(14, 290);
		assertEquals("14%", cTexts.get(5).getText().toString());
		assertEquals(Color.GREEN, cTexts.get(3).getCurrentTextColor());
		for (int n : new int[] { 0, 1, 2, 4, 5, 6 })
			assertEquals("text " + n, Color.RED, cTexts.get(n).getCurrentTextColor());

		// The warning is compared in the shown unit. 300 tenths is 30°C, which is 86°F, and that
		// equals the warning of 86, so it counts as a warning.
		prefs().edit().putBoolean("Use Farenheit", true).putInt("Battery temperature warning", 86).commit();
		// The restart is needed so the new settings are read. It rebuilds the views, so the list
		// is fetched again below.
		command(TranslucentClockService.ACTION_STARTCLOCK);
		// At 15% the battery no longer counts as low, unlike 14% above, so the clock text stays
		// green.
		battery(15, 300);
		cTexts = texts();
		assertEquals("86°F", cTexts.get(3).getText().toString());
		assertEquals(Color.RED, cTexts.get(3).getCurrentTextColor());
		assertEquals(Color.GREEN, cTexts.get(1).getCurrentTextColor());
	}

	@Test
	public void screenOffPausesUpdatesUntilTheScreenIsBack() {
		prefs().edit().putBoolean("Show on lockscreen", false).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);
		List<TextView> cTexts = texts();
		// One second later the seconds text has ticked from :07 to :08.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(":08", cTexts.get(2).getText().toString());

		// With "Show on lockscreen" off, screen-off stops updates. Neither a time tick nor
		// screen-on alone resumes them, so the texts keep their old values although a minute has
		// passed.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals("21:05", cTexts.get(1).getText().toString());
		assertEquals(":08", cTexts.get(2).getText().toString());

		// Unlocking resumes updates. The clock catches up at once, and the seconds text ticks
		// again after one second.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals("21:06", cTexts.get(1).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(":09", cTexts.get(2).getText().toString());

		// With "Show on lockscreen" on, screen-on alone resumes updates. About two minutes have
		// passed since the fixed start, so the clock shows 21:07.
		prefs().edit().putBoolean("Show on lockscreen", true).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);
		cTexts = texts();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals("21:07", cTexts.get(1).getText().toString());
	}

	@Test
	public void flashingShowsAndHidesTheOverlayInTurn() {
		// The overlay stays shown for 2 seconds, then hidden for 3, in turn.
		prefs().edit().putInt("Flash time", 2).putInt("Flash interval", 3).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);
		View cOverlay = overlay();
		int[] nArVisibility = { View.VISIBLE, View.GONE, View.VISIBLE, View.GONE };
		for (int n = 0; n < 4; n++) {
			assertEquals("step " + n, nArVisibility[n], cOverlay.getVisibility());
			// The loop advances 2 seconds after each visible step and 3 after each hidden one,
			// matching the flash settings.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n % 2 == 0 ? 2 : 3));
		}
	}

	@Test
	public void clickOnTheClockOpensSettingsWhenAskedTo() {
		prefs().edit().putBoolean("Show settings on clock click", true).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);
		overlay().performClick();
		Intent cIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainWindow.class.getName(), cIntent.getComponent().getClassName());
		// NEW_TASK is required to start an activity from a service context.
		assertTrue((cIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void stopRemovesTheOverlayAndSchedulesNoRestart() {
		// Flashing is on, so a timed task is pending before the stop, and the stop must cancel it.
		prefs().edit().putInt("Flash time", 2).putInt("Flash interval", 3).commit();
		command(TranslucentClockService.ACTION_STARTCLOCK);
		assertTrue(overlay() != null);
		command(TranslucentClockService.ACTION_STOPCLOCK);
		assertNull(overlay());
		for (org.robolectric.shadows.ShadowApplication.Wrapper cWrapper : shadowOf(app).getRegisteredReceivers())
			assertFalse(cWrapper.broadcastReceiver.getClass().getEnclosingClass() == TranslucentClockService.class);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Zero means nothing is left queued on the main looper, so the flash timer was cancelled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		controller.destroy();
		// After a stop command, destroying the service schedules no restart alarm, unlike
		// destroying a running clock.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}
}
