/*
 * Checks MainActivity under Robolectric, with a FelicaCard stub standing behind each Tag. It
 * covers the prompt and foreground dispatch for each NFC state, the balance shown for a tap at
 * start or while open, the toasts for failed reads, both menu entries and the loop that watches
 * NFC. Tests that need NFC call nfc before start, because setup takes the activity through resume.
 * The helpers check the restart intent, and that a stopped loop posts no further runs.
 */
package jp.gr.java_conf.yutsusaya.kitacacheck;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static jp.gr.java_conf.yutsusaya.kitacacheck.Launch.nfc;
import static jp.gr.java_conf.yutsusaya.kitacacheck.Launch.tapped;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;

import felica.FelicaCard;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The plain NFC-A mock tag also uses this id, so in that case only the technology differs.
	 */
	private static final byte[] IDM = { 1, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * This text is shown while the reader is on and no card has been read; it must still be there
	 * after a failed read.
	 */
	private static final String CARD_PROMPT = "スマホ背面にCardを\n接触させて下さい";

	private static ActivityController<MainActivity> start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static FelicaCard card(int balance) {
		return new FelicaCard(IDM, FelicaCard.BALANCE_SERVICE, balance);
	}

	private static void assertRestartedAsMain(MainActivity activity) {
		assertTrue(activity.isFinishing());
		// getNextStartedActivity consumes the intent it returns, so a second call yields the next
		// one, or null.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, restart.getAction());
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The flags are compared for equality, so any extra flag on the restart intent fails the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
				restart.getFlags());
	}

	private static void assertBalanceShown(MainActivity activity, String text) {
		assertEquals(text, activity.textView1.getText().toString());
		// Converts 25 dp to pixels for the current display metrics, allowing a difference of 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
				activity.getResources().getDisplayMetrics()), activity.textView1.getTextSize(), 0.01);
	}

	/** Starts the NFC-state loop from the menu and forgets the settings screen it opens. */
	private static void startLoop(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.submenu_NFC);
		// idle runs only what is due now; clearing afterwards drops the settings intent, so later
		// checks see only restarts.
		shadowOf(getMainLooper()).idle();
		shadowOf(activity).clearNextStartedActivities();
	}

	private static void assertLoopStopped(MainActivity activity, ShadowNfcAdapter nfc) {
		// The run already posted still comes; it posts no further one, so a change of NFC
		// restarts nothing.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		nfc.setEnabled(false);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launcherShowsPromptAndDispatchesNfcFWhileResumed() {
		ShadowNfcAdapter nfc = nfc(true);
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		assertEquals(CARD_PROMPT, activity.textView1.getText().toString());
		// Foreground dispatch is enabled for the resumed activity, with NfcF first in the
		// technology list and a pending intent back to this activity.
		assertSame(activity, nfc.getEnabledActivity());
		assertEquals(NfcF.class.getName(), nfc.getTechLists()[0][0]);
		assertEquals(activity.getIntent().getComponent(),
				shadowOf(nfc.getIntent()).getSavedIntent().getComponent());
		controller.pause();
		// Pausing turns the dispatch off for the same instance.
		assertSame(activity, nfc.getDisabledActivity());

		nfc.setEnabled(false);
		// A new instance, built after the reader is switched off, shows the request to enable NFC
		// instead of the card prompt.
		activity = start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("NFCリーダを有効に\nしてください", activity.textView1.getText().toString());
	}

	@Test
	public void launcherOnDeviceWithoutNfcShowsToast() {
		// nfc is not called here, so the device lacks the NFC feature.
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals("NFC対応機種ではありません。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardTappedWhileOpenShowsBalance() {
		nfc(true);
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		// The card answers a Read only when it carries its own IDm, the one Polling returned.
		controller.newIntent(tapped(card(10000).tag()));
		// 10000 is shown with a grouping comma and 円.
		assertBalanceShown(controller.get(), "残高\n10,000円");
	}

	@Test
	public void cardStartingTheAppShowsBalance() {
		nfc(true);
		// 65535 is the largest balance the two bytes hold (0xFF, 0xFF), and here the card itself
		// starts the activity.
		assertBalanceShown(start(tapped(card(65535).tag())).get(), "残高\n65,535円");
	}

	@Test
	public void cardRefusingConnectRestartsAsMain() {
		nfc(true);
		FelicaCard card = card(10000);
		// connect now returns ERROR_CONNECT, so the activity finishes and restarts as main.
		card.takeAway();
		assertRestartedAsMain(start(tapped(card.tag())).get());
	}

	@Test
	public void readErrorsShowToastsAndKeepText() {
		nfc(true);
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		FelicaCard leaving = card(10000);
		// The Polling answer uses up the single answer left; the Read then finds the tag lost,
		// which gives "Cardが離れました".
		leaving.takeAwayAfter(1);
		controller.newIntent(tapped(leaving.tag()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Read Error: \nCardが離れました"));

		// This card holds service 0x090f, so a Read for the balance service gets status 0x01 0xA6
		// and no block data.
		controller.newIntent(tapped(new FelicaCard(IDM, 0x090f, 10000).tag()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Read Exception: "));

		// The tag has NFC-A only and no NfcF, so both Polling and the close that follows fail, and
		// the prompt stays.
		controller.newIntent(tapped(Tag.createMockTag(IDM, new int[] { TagTechnology.NFC_A },
				new Bundle[] { new Bundle() }, 0)));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Polling Exception: "));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("close Exception: "));
		assertEquals(CARD_PROMPT, controller.get().textView1.getText().toString());
	}

	@Test
	public void nfcMenuOpensSettingsAndRestartsWhenNfcChanges() {
		ShadowNfcAdapter nfc = nfc(true);
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		ShadowActivity screen = shadowOf(activity);
		assertTrue(screen.clickMenuItem(R.id.submenu_NFC));
		// One second of loop time lets the menu action start the settings screen.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_NFC_SETTINGS, settings.intent.getAction());
		assertEquals(1, settings.requestCode);
		// The activity started for a result is also recorded as a plain start; after it the queue
		// is empty.
		assertSame(settings.intent, screen.getNextStartedActivity());
		assertNull(screen.getNextStartedActivity());
		assertFalse(activity.isFinishing());

		nfc.setEnabled(false);
		// The loop must notice the change within 500 ms of looper time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertRestartedAsMain(activity);
		// The loop has stopped: a further change restarts nothing.
		nfc.setEnabled(true);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(screen.getNextStartedActivity());
	}

	@Test
	public void appMenuOpensAppDetails() {
		nfc(true);
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(activity).clickMenuItem(R.id.submenu_APP);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:jp.gr.java_conf.yutsusaya.kitacacheck", details.getDataString());
	}

	@Test
	public void backFinishesOnKeyUpAndStopsTheLoop() {
		ShadowNfcAdapter nfc = nfc(true);
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		startLoop(activity);
		// Key down is consumed but does not finish the activity; only key up does.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		assertLoopStopped(activity, nfc);
	}

	@Test
	public void comingBackRestartsAsMainAndStopsTheLoop() {
		ShadowNfcAdapter nfc = nfc(true);
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		startLoop(controller.get());
		// Back from the NFC settings unchanged: the finished instance no longer watches NFC.
		controller.pause().stop().restart();
		assertRestartedAsMain(controller.get());
		assertLoopStopped(controller.get(), nfc);
	}

	@Test
	public void myDialogShows() {
		// Showing the dialog needs only the activity as its context, not NFC.
		MyDialog dialog = new MyDialog(start(new Intent(Intent.ACTION_MAIN)).get());
		dialog.show();
		assertTrue(dialog.isShowing());
	}
}
