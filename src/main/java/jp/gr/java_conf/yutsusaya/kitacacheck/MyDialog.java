/*
 * A Dialog subclass that adds only a constructor taking a Context.
 */
package jp.gr.java_conf.yutsusaya.kitacacheck;

import android.app.Dialog;
import android.content.Context;

public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
	}
}
