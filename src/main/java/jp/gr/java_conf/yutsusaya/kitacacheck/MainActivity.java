/*
 * Reads a balance from a FeliCa (NfcF) card and shows it, comma-grouped, in textView1. When
 * launched from the launcher, the activity turns on foreground dispatch for NfcF tags in onResume,
 * and each tag then arrives through onNewIntent into SetSuicaValue. When launched by a
 * tech-discovered intent, it probes the tag in onCreate and then either reads it or relaunches
 * itself in launcher mode. A menu item starts a 500 ms Handler loop that opens the NFC settings
 * once and restarts the activity when the adapter's enabled state changes. Setting isEnd stops
 * that loop.
 */
package jp.gr.java_conf.yutsusaya.kitacacheck;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

public class MainActivity extends Activity {
	public static final int SYSTEMCODE_SUICA = 3;
	boolean isRead = false;
	boolean isWait = true;
	boolean isEnd = false;
	/**
	 * Set once setting() has opened the settings screen, so the repeating loop opens it only once
	 * for each activity instance.
	 */
	boolean isSettingStarted = false;
	/**
	 * The adapter's enabled state as last seen by onCreate or setting(). setting() restarts the
	 * activity when the live state differs from it.
	 */
	boolean NFC_state = false;
	private NfcAdapter adapter;
	private IntentFilter[] mFilters;
	private PendingIntent mPendingIntent;
	private String[][] mTechLists;
	NfcF nfc;
	public EditText editText1;
	public TextView textView1;
	/**
	 * Set to 1 only when polling got a response from a connected tag. SetSuicaValue sends the read
	 * command only in that case.
	 */
	private int cont_flg = 0;
	/**
	 * Holds one of the START_FROM_ values below, or stays 0 when a tech-discovered intent has no
	 * tag or the probe connect does not report connected.
	 */
	private int Start_mode = 0;
	public int START_FROM_FOREGROUND = 1;
	public int START_FROM_BROADCAST_READABLE = 2;
	public int START_FROM_BROADCAST_NOT_READ = 3;
	private StringBuffer sb1 = new StringBuffer();
	private StringBuffer sb2 = new StringBuffer();
	private StringBuffer sb_value = new StringBuffer();
	/**
	 * Replaced in SetSuicaValue by tag.getId(), then overwritten in place with bytes from the
	 * polling response.
	 */
	private byte[] idm = new byte[8];
	private byte[] edyResult = new byte[128];
	// Pollingコマンド（システムコード 0x0003）
	private final byte[] polling_common_area_command = { 6, 0x00, 0x00,
			SYSTEMCODE_SUICA, 0x01, 0x00 };
	// Read Without Encryptionコマンド（IDmは2～9バイト目に設定）
	private byte[] read_wo_encryption_edy_command = { 16, 0x06, 0, 0, 0, 0,
			0, 0, 0, 0, 0x01, (byte) 0x8b, 0x00, 0x01, (byte) 0x80, 0x00 };
	Handler handler, p_handler;
	String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アクションバーを使用
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_main);
		textView1 = findViewById(R.id.textView1);

		adapter = NfcAdapter.getDefaultAdapter(this);

		// NFC対応端末か
		if (adapter == null) {
			Toast.makeText(
					this,
					"NFC対応機種ではありません。",
					Toast.LENGTH_SHORT).show();
		} else if (adapter.isEnabled()) {
			NFC_state = true;
			textView1.setText("スマホ背面にCardを\n接触させて下さい");
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		} else {
			textView1.setText("NFCリーダを有効に\nしてください");
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			NFC_state = false;
		}

		Intent intent = getIntent();
		action = intent.getAction();
		// mPendingIntent and mTechLists are built only on this launcher path. That is why onResume
		// and onPause test the same condition before touching foreground dispatch.
		if (action == Intent.ACTION_MAIN) {
			Start_mode = START_FROM_FOREGROUND;
			// SINGLE_TOP lets later tag dispatches reach this instance through onNewIntent instead
			// of stacking new activities.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			try {
				ndef.addDataType("*/*");
			} catch (MalformedMimeTypeException e) {
				throw new RuntimeException("読み込み失敗", e);
			}
			mFilters = new IntentFilter[] { ndef, };

			// Only NfcF tags are dispatched, because onResume passes these tech lists to
			// enableForegroundDispatch.
			mTechLists = new String[][] { new String[] { NfcF.class.getName() }, };
		}

		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				nfc = NfcF.get(tag);
				try {
					// A probe connect: success marks the tag readable and an IOException marks it
					// unreadable. A readable tag's connection is closed below before SetSuicaValue
					// opens its own.
					nfc.connect();
					if (nfc.isConnected()) {
						Start_mode = START_FROM_BROADCAST_READABLE;
					}
				} catch (IOException e) {
					Start_mode = START_FROM_BROADCAST_NOT_READ;
				}
			}
			if (Start_mode == START_FROM_BROADCAST_READABLE) {
				try {
					nfc.close();
				} catch (IOException e) {
					sb2.append("close IOException: ");
					sb2.append("\n");
					sb2.append(e.getMessage());
					sb2.append("\n");

					Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					sb2.append("close Exception: ");
					sb2.append("\n");
					sb2.append(e.getMessage());
					sb2.append("\n");

					Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
				}
				SetSuicaValue(intent);
			}
			// An unreadable tag ends this instance and relaunches the activity as a launcher
			// start, which then waits for cards through foreground dispatch.
			if (Start_mode == START_FROM_BROADCAST_NOT_READ) {
				finish();
				Intent intent_r = new Intent(this, MainActivity.class);
				intent_r.setAction(Intent.ACTION_MAIN);
				intent_r.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent_r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent_r);
			}
		}
		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest());

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each NfcF tag found while foreground dispatch is active arrives here.
		SetSuicaValue(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(adapter != null){
			if (action == Intent.ACTION_MAIN) {
				adapter.disableForegroundDispatch(this);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// アプリの再起動処理
		// isEnd stops the update loop from rescheduling after finish.
		isEnd = true;
		finish();
		Intent intent_r = new Intent(this, MainActivity.class);
		intent_r.setAction(Intent.ACTION_MAIN);
		intent_r.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent_r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent_r);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adapter != null){
			if (action == Intent.ACTION_MAIN) {
				adapter.enableForegroundDispatch(this, mPendingIntent, null,
						mTechLists);
			}
		}
	}

	/**
	 * Connects to the tag and polls it for the 8-byte IDm, writes that IDm into bytes 2 to 9 of
	 * the read command, sends the read and shows the balance. The connection is closed at the end
	 * on every path. Errors other than a failed connect or poll are shown as toasts built in sb2.
	 */
	public void SetSuicaValue(Intent intent) {
 		// タグの情報を取得
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Each read's toasts show only its own errors.
		sb2.setLength(0);
		

		// Tagの情報がnullの場合は、何もせずに処理を終了
		if (tag != null) {
			// ID情報を取得
			idm = tag.getId();
			nfc = NfcF.get(tag);
			try {
				nfc.connect();
				if (nfc.isConnected()) {
					// polling
					byte[] polling_common_area_result = nfc
							.transceive(polling_common_area_command);
					// Response bytes 2 through 9 become the IDm. A response shorter than 10 bytes,
					// or an id array shorter than 8, ends in the generic Exception branch with a
					// toast.
					for (int i = 0; i < 8; i++) {
						idm[i] = polling_common_area_result[i + 2];
					}
					cont_flg = 1;
				} else {
					cont_flg = 0;
				}
			} catch (IOException e) {
				// A failed connect or poll skips the read without any message.
				cont_flg = 0;
			} catch (Exception e) {
				sb2.append("Polling Exception: ");
				sb2.append("\n");
				sb2.append(e.getMessage());
				sb2.append("\n");

				Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
				cont_flg = 0;
			}
			if (cont_flg == 1) {
				for (int i = 0; i < 8; i++) {
					read_wo_encryption_edy_command[i + 2] = idm[i];
				}
				// read without encryption 残高
				try {
					if (nfc.isConnected()) {
						byte[] read_without_encryption_result = nfc
								.transceive(read_wo_encryption_edy_command);

						// The balance is a little-endian 16-bit value: byte 24 is low and byte 25
						// is high. For example, 0x01 at byte 25 and 0x2C at byte 24 give 1*256 +
						// 44 = 300.
						int outbyte = read_without_encryption_result[25] & 0xFF;
						int balance = outbyte * 16 * 16;
						outbyte = read_without_encryption_result[24] & 0xFF;
						balance = balance + outbyte;

						// カンマ区切りで表示
						String DispBalance = String
								.format("%1$,3d", balance);

						// The format "%1$,3d" groups thousands with the locale's separator, so
						// 12345 is shown as "12,345".
						textView1.setText("残高\n" + DispBalance + "円");
						textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

						isRead = true;
					}
				} catch (IOException e) {
					sb2.append("Read Error: ");
					sb2.append("\n");
					sb2.append("Cardが離れました");
					sb2.append("\n");

					Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
					cont_flg = 0;
				} catch (Exception e) {
					sb2.append("Read Exception: ");
					sb2.append("\n");
					sb2.append(e.getMessage());
					sb2.append("\n");

					Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
					cont_flg = 0;
				}
			}
			// Runs whenever a tag was present, closing the connection opened above even after a
			// failed read.
			try {
				nfc.close();
			} catch (IOException e) {
				sb2.append("close IOException: ");
				sb2.append("\n");
				sb2.append(e.getMessage());
				sb2.append("\n");

				Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				sb2.append("close Exception: ");
				sb2.append("\n");
				sb2.append(e.getMessage());
				sb2.append("\n");

				Toast.makeText(this, sb2, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Called every 500 ms by update. Does nothing when the device has no adapter, but the loop
	 * keeps running in that case.
	 */
	public void setting(){
		adapter = NfcAdapter.getDefaultAdapter(this);
		
		if (adapter != null) {
			
		// NFCのステータスが変更された場合、アプリを再起動
		if((adapter.isEnabled() && !NFC_state) || (!adapter.isEnabled() && NFC_state)){
			// NFC was switched on or off since the last check, for example NFC_state false with
			// the adapter now enabled. The activity is relaunched fresh, and isEnd stops the loop
			// that called this.
			Intent intent = new Intent(this, MainActivity.class);
			finish();
			finishActivity(1);
			
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			if(adapter.isEnabled()){
				NFC_state = true;
			} else{
				NFC_state = false;
			}
			isEnd = true;
			} else
		// NFC設定画面をまだ表示していない場合は表示する
		if(!isSettingStarted){
			Intent setting;
			// ACTION_NFC_SETTINGS exists from API 16, so older systems get the wireless settings
			// screen instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {					
				setting = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
			} else {					
				setting = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			}				
			setting.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(setting,1);
			// Records the state at the moment the settings screen opens, so a toggle made there is
			// seen as a change on the next tick.
			if(adapter.isEnabled()){
				NFC_state = true;
			} else{
				NFC_state = false;
			}
			isSettingStarted = true;
		}

		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.submenu_NFC:
			// Runs the first check at once; update then reschedules itself on this handler until
			// isEnd is set.
			handler = new Handler();
			handler.postDelayed(update, 0);
			break;
		case R.id.submenu_APP:
			final Intent intent = new Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri
					.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		return true;
	}
	
	// BACKキーを離したときにアプリを終了する
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				// BACK key-down is consumed so the default handling never runs; the exit happens
				// on key-up.
				case KeyEvent.KEYCODE_BACK:
					return true;
				}
				break;

			case KeyEvent.ACTION_UP:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// Stops the settings loop before finishing.
					isEnd = true;
					finish();
					return true;
				}
				break;
			}
			return super.dispatchKeyEvent(event);
		}

	// NFC設定の変化を定期的に確認
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			// The check runs before the isEnd test, so a tick whose check sets isEnd is the last
			// one.
			setting();
			if(!isEnd){
				handler.postDelayed(update, 500);
				}

		}
	};
}
