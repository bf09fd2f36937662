/*
 * JUnit tests that boot the TinyQuran MIDlet headlessly in MicroEmulator and check its main menu,
 * sura list, verse paging, verse ranges, saved state, settings, About screen and exit. Each test
 * calls the MIDlet's own commandAction with its own commands and screens. The helpers stack: press
 * runs a command and then flush waits for the display queue to drain, while menu, openSura,
 * gotoSura and range fill in fields or selections before pressing. label and alertText read
 * results back, and later steps in a test depend on the state left by earlier ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the real MIDlet in MicroEmulator, with a fresh in-memory record store, and
 * drives it through its own screens and commands as key presses would.
 */
public class TinyQuranTest {

	/**
	 * The MIDlet the emulator started, set again in each start and used by every helper.
	 */
	private TinyQuran app;

	@Before
	public void start() throws Exception {
		// Set before Headless.main runs, so that AWT never tries to open a real window.
		System.setProperty("java.awt.headless", "true");
		// The system class loader loads the MIDlet through the loader that also loaded this test,
		// so the cast on the next line can succeed.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TinyQuran" });
		app = (TinyQuran) MIDletBridge.getCurrentMIDlet();
		// The MIDlet shows its main menu through setCurrent, which is queued, so assertions must
		// wait for it.
		flush();
	}

	@After
	public void stop() {
		// Skipped when the test has already ended the MIDlet, as the exit test does.
		if (MIDletBridge.getCurrentMIDlet() == app)
			app.exitMIDlet();
	}

	/** Waits until the screen changes queued by setCurrent have been made. */
	private void flush() throws InterruptedException {
		// callSerially runs the Runnable only after pending display work. The lock is taken before
		// queuing, so the notify cannot come before wait begins. The wait gives up after 5 seconds
		// without any error.
		final Object done = new Object();
		synchronized (done) {
			app.getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	/**
	 * Calls the listener directly, just as a key press on the command would, then waits for any
	 * screen change it queued.
	 */
	private void press(Command c, Displayable d) throws InterruptedException {
		app.commandAction(c, d);
		flush();
	}

	/**
	 * Selecting an index and sending SELECT_COMMAND mimics choosing an item of an implicit list.
	 * The indices are 0 Go to Sura, 1 Sura List, 2 Saved State, 3 Settings, 4 About and 5 Exit.
	 */
	private void menu(int item) throws InterruptedException {
		app.get_lstMain().setSelectedIndex(item, true);
		press(List.SELECT_COMMAND, app.get_lstMain());
	}

	/**
	 * Takes a position in the sura list, not a sura number: 0, 1, 2 and 3 open suras 1, 112, 113
	 * and 114.
	 */
	private void openSura(int index) throws InterruptedException {
		menu(1);
		app.get_lstSura().setSelectedIndex(index, true);
		press(app.get_okCommand(), app.get_lstSura());
	}

	private void verse(Command c) throws InterruptedException {
		press(c, app.get_frmVerseDisplay());
	}

	/**
	 * The text goes in raw, so empty and out-of-range numbers can be tried.
	 */
	private void gotoSura(String number) throws InterruptedException {
		app.get_txtSuraNo().setString(number);
		press(app.get_okCommandGoto(), app.get_frmGotoSura());
	}

	/**
	 * Either bound may be left empty, for example range("2", "") in
	 * rangeOnChecksBoundsAndLimitsNext.
	 */
	private void range(String from, String to) throws InterruptedException {
		app.get_FromVerse().setString(from);
		app.get_ToVerse().setString(to);
		press(app.get_okCommandRange(), app.get_RangeAccept());
	}

	/**
	 * The label encodes the position, "112:1" for a plain verse or "114:(2-3-4)" for from, current
	 * and to in range mode.
	 */
	private String label() {
		return app.get_txtVerse().getLabel();
	}

	private String alertText() {
		return app.get_frmAlert().getString();
	}

	private String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getString(i);
		return items;
	}

	/**
	 * MIDP gives no public way to list a screen's commands, so reflection reaches the non-public
	 * getCommands of the emulator's Displayable.
	 */
	private Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/**
	 * In range mode the four range commands are present and RangeOn is not; outside it the reverse
	 * holds.
	 */
	private void assertRangeCommands(boolean on) throws Exception {
		Vector cmds = commands(app.get_frmVerseDisplay());
		assertEquals(on, cmds.contains(app.get_RangeForward()));
		assertEquals(on, cmds.contains(app.get_RangeBackward()));
		assertEquals(on, cmds.contains(app.get_EditRange()));
		assertEquals(on, cmds.contains(app.get_RangeOff()));
		assertEquals(!on, cmds.contains(app.get_RangeOn()));
	}

	@Test
	public void startOpensMainMenuWithoutBack() throws Exception {
		List menu = app.get_lstMain();
		assertSame(menu, app.getDisplay().getCurrent());
		assertArrayEquals(new String[] { "Go to Sura ...", "Sura List", "Saved State", "Settings...", "About", "Exit" }, items(menu));
		assertFalse(commands(menu).contains(app.get_BackToVerse()));
	}

	@Test
	public void suraListHoldsBundledSurasAndOpensFirstVerse() throws Exception {
		menu(1);
		List suras = app.get_lstSura();
		assertSame(suras, app.getDisplay().getCurrent());
		// Only four suras are bundled, so list position 1 is sura 112.
		assertArrayEquals(new String[] { "1. AL-FATIHA", "112. AL-IKHLAS", "113. AL-FALAQ", "114. AN-NAS" }, items(suras));
		press(app.get_backCommand(), suras);
		assertSame(app.get_lstMain(), app.getDisplay().getCurrent());

		openSura(1);
		assertSame(app.get_frmVerseDisplay(), app.getDisplay().getCurrent());
		assertEquals("112:1", label());
		assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ", app.get_txtVerse().getText());
	}

	@Test
	public void gotoSuraOpensFirstVerseAndLeavesItOnMistakes() throws Exception {
		menu(0);
		gotoSura("113");
		assertEquals("113:1", label());

		// Each bad entry only raises an alert, and the Next press below shows that the position
		// stayed at 113:1.
		gotoSura("");
		assertEquals("Enter a Sura Number", alertText());
		gotoSura("115");
		assertEquals("Sura number should be between 1 and 114", alertText());
		gotoSura("50");
		assertEquals("Sura not installed or out of range", alertText());
		verse(app.get_cmdNext());
		assertEquals("113:2", label());
	}

	@Test
	public void nextWrapsToFirstVerseAndPrevStopsThere() throws Exception {
		openSura(1);
		// Previous on the first verse stays put. Sura 112 has four verses, so a fourth Next wraps
		// to verse 1.
		verse(app.get_Previous());
		assertEquals("112:1", label());
		for (int i = 0; i < 3; i++)
			verse(app.get_cmdNext());
		assertEquals("112:4", label());
		assertEquals("وَلَمْ يَكُن لَّهُ كُفُوًا أَحَدٌ", app.get_txtVerse().getText());
		verse(app.get_cmdNext());
		assertEquals("112:1", label());
		verse(app.get_cmdNext());
		verse(app.get_Previous());
		assertEquals("112:1", label());
	}

	@Test
	public void indexOpensMenuWithBackToVerse() throws Exception {
		openSura(0);
		verse(app.get_cmdBacktoIndex());
		assertSame(app.get_lstMain(), app.getDisplay().getCurrent());
		assertTrue(commands(app.get_lstMain()).contains(app.get_BackToVerse()));
		press(app.get_BackToVerse(), app.get_lstMain());
		assertSame(app.get_frmVerseDisplay(), app.getDisplay().getCurrent());
	}

	@Test
	public void rangeOnChecksBoundsAndLimitsNext() throws Exception {
		// Sura 114 has six verses, so an empty To becomes 6 and a To of 7 is rejected.
		openSura(3);
		verse(app.get_RangeOn());
		assertSame(app.get_RangeAccept(), app.getDisplay().getCurrent());
		press(app.get_cmdRangeCancel(), app.get_RangeAccept());
		assertSame(app.get_frmVerseDisplay(), app.getDisplay().getCurrent());
		assertRangeCommands(false);

		// Bound checks run in a fixed order. The pair "0" and "3" passes the empty, order and
		// upper checks, so only the zero check catches it.
		range("", "3");
		assertEquals("Enter Range From", alertText());
		range("4", "2");
		assertEquals("Range from cannot be greater than To Range", alertText());
		range("2", "7");
		assertEquals("Range to is greater than no of verse in Sura", alertText());
		range("0", "3");
		assertEquals("From range cannot less than or equal to zero", alertText());

		range("2", "");
		assertEquals("114:(2-2-6)", label());
		assertRangeCommands(true);
		// Four presses take verse 2 to 6, and the fifth wraps back to the range start, not to
		// verse 1.
		for (int i = 0; i < 4; i++)
			verse(app.get_cmdNext());
		assertEquals("114:(2-6-6)", label());
		verse(app.get_cmdNext());
		assertEquals("114:(2-2-6)", label());
	}

	@Test
	public void rangeForwardClampsAndWrapsAndBackwardNeedsAWholeWindow() throws Exception {
		openSura(3);
		verse(app.get_RangeOn());
		range("2", "3");
		verse(app.get_cmdNext());
		verse(app.get_RangeBackward());
		assertEquals("114:(2-3-3)", label());

		verse(app.get_RangeForward());
		assertEquals("114:(4-4-5)", label());
		verse(app.get_RangeBackward());
		assertEquals("114:(2-2-3)", label());

		verse(app.get_RangeForward());
		verse(app.get_RangeForward());
		assertEquals("114:(6-6-6)", label());
		verse(app.get_RangeForward());
		assertEquals("114:(1-1-2)", label());
	}

	@Test
	public void editRangeChangesBoundsAndRangeOffRestoresRangeOn() throws Exception {
		openSura(3);
		verse(app.get_RangeOn());
		range("2", "4");
		// Edit prefills both fields with the current bounds before new ones are entered.
		verse(app.get_EditRange());
		assertSame(app.get_RangeAccept(), app.getDisplay().getCurrent());
		assertEquals("2", app.get_FromVerse().getString());
		assertEquals("4", app.get_ToVerse().getString());
		range("3", "5");
		assertEquals("114:(3-3-5)", label());
		assertRangeCommands(true);

		// Leaving range mode keeps the current verse, so Next goes from 3 to 4 as plain paging.
		verse(app.get_RangeOff());
		assertRangeCommands(false);
		verse(app.get_cmdNext());
		assertEquals("114:4", label());
	}

	@Test
	public void saveStateIsRestoredFromTheMenu() throws Exception {
		// With nothing saved yet, Saved State leaves the main menu on screen.
		menu(2);
		assertSame(app.get_lstMain(), app.getDisplay().getCurrent());

		openSura(3);
		verse(app.get_RangeOn());
		range("2", "4");
		// Saved at sura 114, range 2-4, current verse 3. Opening sura 1 turns range mode off, and
		// restoring brings back both the range and its commands.
		verse(app.get_cmdNext());
		verse(app.get_SaveState());
		assertEquals("Current state saved", alertText());

		openSura(0);
		assertRangeCommands(false);
		menu(2);
		assertSame(app.get_frmVerseDisplay(), app.getDisplay().getCurrent());
		assertEquals("114:(2-3-4)", label());
		assertRangeCommands(true);
	}

	@Test
	public void settingsAreSavedAndLoadedOnStart() throws Exception {
		menu(3);
		Form settings = app.get_frmSettings();
		assertSame(settings, app.getDisplay().getCurrent());
		ChoiceGroup size = app.get_chkSettingsFontSize(), face = app.get_chkSettingsFontFace(), others = app.get_chkSettingsOthers();
		// Index 2 is the default for both font size and font face.
		assertEquals(2, size.getSelectedIndex());
		assertEquals(2, face.getSelectedIndex());
		size.setSelectedIndex(0, true);
		face.setSelectedIndex(1, true);
		others.setSelectedFlags(new boolean[] { true, false, true });
		press(app.get_okCommand(), settings);
		assertSame(app.get_lstMain(), app.getDisplay().getCurrent());

		openSura(2);
		verse(app.get_cmdNext());
		verse(app.get_SaveState());
		verse(app.get_cmdBacktoIndex());
		menu(3);
		size.setSelectedIndex(2, true);
		face.setSelectedIndex(0, true);
		others.setSelectedFlags(new boolean[] { false, true, false });
		// The settings form cancels with cmdRangeCancel, and the choices made above must not
		// stick.
		press(app.get_cmdRangeCancel(), settings);
		assertSame(app.get_lstMain(), app.getDisplay().getCurrent());

		// Calling startApp again reloads the saved verse and settings from the in-memory store, so
		// only values that were saved show up.
		app.startApp();
		flush();
		assertSame(app.get_frmVerseDisplay(), app.getDisplay().getCurrent());
		assertEquals("113:2", label());
		verse(app.get_RangeOn());
		range("1", "3");
		// Turning a range on moves to its From verse, here from 113:2 to 113:1.
		assertEquals("113:1", label());

		verse(app.get_cmdBacktoIndex());
		menu(3);
		assertEquals(0, size.getSelectedIndex());
		assertEquals(1, face.getSelectedIndex());
		boolean[] flags = new boolean[3];
		others.getSelectedFlags(flags);
		assertArrayEquals(new boolean[] { true, false, true }, flags);
	}

	@Test
	public void aboutStaysUntilDismissed() throws Exception {
		menu(4);
		Alert about = app.get_About();
		assertSame(about, app.getDisplay().getCurrent());
		assertEquals("About TinyQuran", about.getTitle());
		assertEquals(Alert.FOREVER, about.getTimeout());
	}

	@Test
	public void exitEndsTheMidletAndDestroySavesTheVerseOnScreen() throws Exception {
		openSura(1);
		verse(app.get_cmdNext());
		// destroyApp(true) saves the verse on screen, 112:2, which Saved State then restores.
		app.destroyApp(true);
		verse(app.get_cmdBacktoIndex());
		menu(2);
		assertEquals("112:2", label());

		verse(app.get_cmdBacktoIndex());
		app.get_lstMain().setSelectedIndex(5, true);
		// Choosing Exit should end the MIDlet, so the emulator's current MIDlet is no longer app.
		app.commandAction(List.SELECT_COMMAND, app.get_lstMain());
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
