/*
 * Robolectric tests of the settings activity. On creation the activity loads the "Common"
 * preferences into its widgets, writes the values back in normalised form, and drops unknown keys.
 * After each change it sends TranslucentClockService a start command. The tests drive widgets by
 * click, editor action or menu, then check both the preferences and the started-service queue.
 * assertClockSent takes one start and clears the rest, so each step sees only the commands it
 * caused. find() walks a view tree and is shared with the service tests.
 */
package welretro.TranslucentClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import welretro.Common.TaskerReceiver;
import welretro.Common.TranslucentClockService;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("Common", Context.MODE_PRIVATE);

	private void assertClockSent(String strAction) {
		Intent cIntent = shadowOf(app).getNextStartedService();
		assertEquals(TranslucentClockService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals(strAction, cIntent.getAction());
		// Clearing after the check means any extra queued starts are ignored, and later asserts
		// begin from an empty queue.
		shadowOf(app).clearStartedServices();
	}

	/**
	 * This is a pre-order, depth-first walk, with each parent before its children and children in
	 * index order. Matches are appended to the given list, which is then returned. A view that is
	 * not a group is checked alone.
	 */
	public static <T extends View> List<T> find(View cView, Class<T> cClass, List<T> cFound) {
		if (cClass.isInstance(cView))
			cFound.add(cClass.cast(cView));
		if (cView instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) cView).getChildCount(); n++)
				find(((ViewGroup) cView).getChildAt(n), cClass, cFound);
		return cFound;
	}

	@Test
	public void storedSettingsFillTheScreenAndAreWrittenBack() {
		// The font name is stored in upper case, and "Unknown" is not a real setting. The asserts
		// below show the name stored back in lower case and the unknown key removed.
		prefs.edit().putBoolean("Start after reboot", true).putString("Font name", "LCD-U.TTF")
				.putInt("Date format", 3).putInt("Horizontal offset", -12).putString("Unknown", "x").commit();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();

		assertTrue(((CheckBox) cMain.findViewById(R.id.CheckBoxRunAfterReboot)).isChecked());
		assertEquals("lcd-u.ttf", ((Spinner) cMain.findViewById(R.id.SpinnerFontName)).getSelectedItem());
		assertEquals(3, ((Spinner) cMain.findViewById(R.id.SpinnerDateFormat)).getSelectedItemPosition());
		assertEquals("-12", ((EditText) cMain.findViewById(R.id.EditTextXPos)).getText().toString());
		// The main layout must hold exactly one ad banner.
		assertEquals(1, find(cMain.findViewById(R.id.linearLayoutMain), AdView.class, new ArrayList<AdView>()).size());

		assertTrue(prefs.getBoolean("Start after reboot", false));
		assertEquals("lcd-u.ttf", prefs.getString("Font name", null));
		assertEquals(3, prefs.getInt("Date format", 0));
		assertEquals(-12, prefs.getInt("Horizontal offset", 0));
		// "Show seconds" was never stored, but after setup it reads true, so the activity writes a
		// value for missing keys.
		assertTrue(prefs.getBoolean("Show seconds", false));
		assertFalse(prefs.contains("Unknown"));
		// Opening the screen starts the clock.
		assertClockSent(TranslucentClockService.ACTION_STARTCLOCK);
	}

	@Test
	public void aChangeIsSavedAndRestartsTheClock() {
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// The start sent during setup is cleared, so only the starts caused by the clicks below
		// are counted.
		shadowOf(app).clearStartedServices();

		cMain.findViewById(R.id.CheckBoxShowDate).performClick();
		assertFalse(prefs.getBoolean("Show date", true));
		assertClockSent(TranslucentClockService.ACTION_STARTCLOCK);

		EditText cYPos = (EditText) cMain.findViewById(R.id.EditTextYPos);
		cYPos.setText("-40");
		// Typing alone saves nothing. The value is stored only on the done action.
		assertEquals(0, prefs.getInt("Vertical offset", 0));
		cYPos.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(-40, prefs.getInt("Vertical offset", 0));
		assertClockSent(TranslucentClockService.ACTION_STARTCLOCK);
	}

	@Test
	public void startAndStopButtonsAndAStoppedClockStaysStoppedOnClose() {
		ActivityController<MainWindow> cController = Robolectric.buildActivity(MainWindow.class).setup();
		MainWindow cMain = cController.get();
		shadowOf(app).clearStartedServices();

		cMain.findViewById(R.id.ButtonStart).performClick();
		assertClockSent(TranslucentClockService.ACTION_STARTCLOCK);
		cMain.findViewById(R.id.ButtonStop).performClick();
		assertClockSent(TranslucentClockService.ACTION_STOPCLOCK);

		cMain.finish();
		cController.pause().stop().destroy();
		// Closing the activity after a stop sends no further command, so the clock stays stopped.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void eachColourSwatchOpensThePickerAndStoresItsColour() {
		int[] nArIds = { R.id.ImageViewFontColor, R.id.ImageViewFontColorLow, R.id.ImageViewBackGroundColor };
		// Each swatch is paired with its key. The stored colours differ in red (0, 10 and 20), so
		// a key mix-up would show.
		String[] strArKeys = { "Color", "Color low", "Color background" };
		SharedPreferences.Editor cEditor = prefs.edit();
		for (int n = 0; n < 3; n++)
			cEditor.putInt(strArKeys[n], Color.rgb(10 * n, 20, 30));
		cEditor.commit();
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();

		for (int n = 0; n < 3; n++) {
			shadowOf(app).clearStartedServices();
			cMain.findViewById(nArIds[n]).performClick();
			// Cancelling must leave the stored colour unchanged and send no clock start.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Color.rgb(10 * n, 20, 30), prefs.getInt(strArKeys[n], 0));
			assertNull(shadowOf(app).getNextStartedService());

			cMain.findViewById(nArIds[n]).performClick();
			View cDialogView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			List<SeekBar> cArSeek = find(cDialogView, SeekBar.class, new ArrayList<SeekBar>());
			// The sliders are seeded from the stored colour, in red, green and blue order.
			assertEquals(10 * n, cArSeek.get(0).getProgress());
			assertEquals(20, cArSeek.get(1).getProgress());
			assertEquals(30, cArSeek.get(2).getProgress());
			cArSeek.get(2).setProgress(200);
			// The first button in the dialog is its OK button.
			find(cDialogView, Button.class, new ArrayList<Button>()).get(0).performClick();

			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Moving blue to 200 and pressing OK stores the new colour, updates the swatch
			// background and restarts the clock.
			assertEquals(Color.rgb(10 * n, 20, 200), prefs.getInt(strArKeys[n], 0));
			assertEquals(Color.rgb(10 * n, 20, 200), ((ColorDrawable) cMain.findViewById(nArIds[n]).getBackground()).getColor());
			assertClockSent(TranslucentClockService.ACTION_STARTCLOCK);
		}
	}

	@Test
	public void donationButtonOffersPayPalAndThePaidVersion() {
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		// Item 0 must open the address held in the DonateHTTP string, and item 1 the store page of
		// the paid package.
		String[] strArAddresses = { cMain.getString(R.string.DonateHTTP), "market://details?id=welretro.TranslucentClockPro" };
		for (int n = 0; n < 2; n++) {
			cMain.findViewById(R.id.ButtonDonation).performClick();
			AlertDialog cMenu = (AlertDialog) ShadowDialog.getLatestDialog();
			// The dialog is reopened on each round, and it must offer exactly two items.
			assertEquals(2, cMenu.getListView().getAdapter().getCount());
			shadowOf(cMenu).clickOnItem(n);
			Intent cIntent = shadowOf(cMain).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, cIntent.getAction());
			assertEquals(strArAddresses[n], cIntent.getDataString());
		}
	}

	@Test
	public void optionsMenuExportsAndImportsThroughTaskerReceiver() {
		MainWindow cMain = Robolectric.buildActivity(MainWindow.class).setup().get();
		RoboMenu cMenu = new RoboMenu(cMain);
		assertTrue(cMain.onCreateOptionsMenu(cMenu));
		assertEquals(2, cMenu.size());
		String[] strArActions = { TaskerReceiver.ACTION_EXPORTSETTINGS, TaskerReceiver.ACTION_IMPORTSETTINGS };
		for (int n = 0; n < 2; n++) {
			((RoboMenuItem) cMenu.getItem(n)).click();
			// The last broadcast sent is the one the menu item just sent.
			List<Intent> cSent = shadowOf(app).getBroadcastIntents();
			Intent cIntent = cSent.get(cSent.size() - 1);
			assertEquals(strArActions[n], cIntent.getAction());
			// Export and import both use the same fixed file path.
			assertEquals("/sdcard/clockset.txt", cIntent.getStringExtra("FileName"));
			// A TaskerReceiver must be registered for the intent, so the broadcast reaches the
			// export and import code.
			assertTrue(shadowOf(app).getReceiversForIntent(cIntent).stream().anyMatch(r -> r instanceof TaskerReceiver));
		}
	}
}
