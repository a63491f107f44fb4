/*
 * Drives one launch of MainActivity under Robolectric and prints what a user would see. The NFC
 * feature and reader state are set before the activity is built, because setup runs it up to
 * resume and the screen depends on that state. When a balance is given, a FelicaCard stub is
 * handed to the already running instance, and the screen is printed again. MainActivityTest reuses
 * nfc and tapped.
 */
package jp.gr.java_conf.yutsusaya.kitacacheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import felica.FelicaCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's part for `mvn -q test -Dtest=Launch` (not run by a plain `mvn test`).
 * It gives the device NFC, switched off with -Dnfc=off, opens MainActivity as the launcher does and
 * prints the screen; with -Dbalance=N it then taps a card holding N and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		// Any value of the nfc property other than "off", including none, leaves the reader on.
		// This must come before buildActivity, or the activity would be resumed without NFC.
		nfc(!"off".equals(System.getProperty("nfc")));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(
				MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		print(controller.get());
		String balance = System.getProperty("balance");
		if (balance != null) {
			// Integer.parseInt throws on a value that is not a number. The card keeps only the low
			// 16 bits, so 65536 would be stored as bytes 0,0 and show a balance of 0.
			FelicaCard card = new FelicaCard(new byte[] { 1, 1, 2, 3, 4, 5, 6, 7 },
					FelicaCard.BALANCE_SERVICE, Integer.parseInt(balance));
			// Delivers the tag to the instance that is already open, as when a card is tapped
			// while the app is showing.
			controller.newIntent(tapped(card.tag()));
			print(controller.get());
		}
	}

	/** Gives the device NFC hardware, with the reader switched on or off. */
	static ShadowNfcAdapter nfc(boolean enabled) {
		// Declares the NFC feature first, so that getDefaultAdapter below has an adapter to
		// return.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter nfc = shadowOf(
				NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
		nfc.setEnabled(enabled);
		return nfc;
	}

	/** The intent with which the NFC service hands a discovered tag to the app. */
	static Intent tapped(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	private static void print(MainActivity activity) {
		// Reads textView1 directly, so MainActivity must keep that field visible to this package.
		System.out.println(activity.textView1.getText());
		// The latest toast is kept across the whole run, so the second print repeats a toast from
		// the first phase if none newer was shown.
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
