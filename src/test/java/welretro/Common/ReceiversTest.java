/*
 * Robolectric tests of the broadcast routes that start and stop the clock. They cover boot
 * completion, the automation start and stop intents, the alarm left behind when a running clock is
 * destroyed, and the settings export and import broadcasts. Each broadcast is delivered and the
 * main looper drained, so receivers have finished before the asserts run. Started services are
 * then taken from the application's queue in order. A start through FakeService is checked in two
 * hops: first FakeService's own intent, then the TranslucentClockService intent it forwards. After
 * that the queue must be empty.
 */
package welretro.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Settings for the receivers are written into this "Common" preferences file before each
	 * broadcast.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("Common", Context.MODE_PRIVATE);

	private void broadcast(Intent cIntent) {
		app.sendBroadcast(cIntent);
		// Idling the main looper delivers the queued broadcast, so the receiver has run by the
		// time this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the next started service; a FakeService is then run with its intent, as Android would. */
	private void assertStarted(Class<?> cClass, String strAction) {
		// This removes the oldest queued start. A missing start makes it null, and the next line
		// then fails.
		Intent cIntent = shadowOf(app).getNextStartedService();
		assertEquals(cClass.getName(), cIntent.getComponent().getClassName());
		assertEquals(strAction, cIntent.getAction());
		// Running FakeService queues the TranslucentClockService start it forwards, so the next
		// assertStarted call can read it. With the stop action, FakeService only stops itself.
		if (cClass == FakeService.class)
			Robolectric.buildService(FakeService.class, cIntent).create().startCommand(0, 1);
	}

	private void assertClockStartedThroughFakeService() {
		assertStarted(FakeService.class, TranslucentClockService.ACTION_STARTCLOCK);
		assertStarted(TranslucentClockService.class, TranslucentClockService.ACTION_STARTCLOCK);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootStartsTheClockOnlyWhenAskedTo() {
		// With the flag false, a boot broadcast must start nothing at all.
		prefs.edit().putBoolean("Start after reboot", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("Start after reboot", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertClockStartedThroughFakeService();
	}

	@Test
	public void automationIntentsStartAndStopTheClock() {
		broadcast(new Intent(TaskerReceiver.ACTION_STARTCLOCK));
		assertClockStartedThroughFakeService();
		broadcast(new Intent(TaskerReceiver.ACTION_STOPCLOCK));
		// Stopping goes straight to the clock service, not through FakeService.
		assertStarted(TranslucentClockService.class, TranslucentClockService.ACTION_STOPCLOCK);
	}

	@Test
	public void aKilledClockIsRestartedByTheNeverKillBroadcast() throws Exception {
		ServiceController<TranslucentClockService> cController = Robolectric.buildService(TranslucentClockService.class,
				new Intent(app, TranslucentClockService.class).setAction(TranslucentClockService.ACTION_STARTCLOCK));
		// The started clock also starts FakeService with the stop action. assertStarted runs it,
		// and with that action it only stops itself.
		cController.create().startCommand(0, 1);
		assertStarted(FakeService.class, TranslucentClockService.ACTION_STOPCLOCK);
		cController.destroy();

		ShadowAlarmManager cAlarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Destroying the running clock must leave exactly one alarm, on the elapsed-realtime
		// clock.
		ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, cAlarm.type);
		assertNull(cAlarms.getNextScheduledAlarm());
		// Firing the alarm's pending intent and draining the looper must restart the clock through
		// FakeService, the same way a boot does.
		cAlarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertClockStartedThroughFakeService();
	}

	@Test
	public void exportedSettingsImportBackAndMalformedLinesAreSkipped() throws Exception {
		File cOutside = tmp.newFile();
		broadcast(new Intent(TaskerReceiver.ACTION_EXPORTSETTINGS).putExtra("FileName", cOutside.getPath()));
		// Exporting to the temporary-folder path writes nothing into it. Only the path under
		// external storage below receives the settings.
		assertEquals(0, cOutside.length());

		File cFile = new File(Environment.getExternalStorageDirectory(), "clockset.txt");
		prefs.edit().putInt("Gravity", 7).putString("Font name", "serif").putInt("Horizontal offset", -5)
				.putInt("Color", Color.rgb(1, 2, 3)).putBoolean("Show date", false).putBoolean("Start after reboot", true).commit();
		broadcast(new Intent(TaskerReceiver.ACTION_EXPORTSETTINGS).putExtra("FileName", cFile.getPath()));
		// Two malformed lines are appended after the export: one with an empty value and one with
		// no '='. The import must skip them, so Gravity still reads 7 below.
		FileWriter cWriter = new FileWriter(cFile, true);
		cWriter.write("Gravity=\r\nFont name\r\n");
		cWriter.close();

		// Clearing first means every value asserted below must come from the file.
		prefs.edit().clear().commit();
		broadcast(new Intent(TaskerReceiver.ACTION_IMPORTSETTINGS).putExtra("FileName", cFile.getPath()));
		assertEquals(7, prefs.getInt("Gravity", 0));
		assertEquals("serif", prefs.getString("Font name", null));
		assertEquals(-5, prefs.getInt("Horizontal offset", 0));
		assertEquals(Color.rgb(1, 2, 3), prefs.getInt("Color", 0));
		assertEquals(false, prefs.getBoolean("Show date", true));
		assertEquals(true, prefs.getBoolean("Start after reboot", false));
		// Transparency was never stored before the export, yet it reads 200 after the import, so
		// the round trip supplies a value for that absent key.
		assertEquals(200, prefs.getInt("Transparency", 0));
	}
}
