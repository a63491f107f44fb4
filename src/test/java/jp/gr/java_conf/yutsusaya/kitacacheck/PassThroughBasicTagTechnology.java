package jp.gr.java_conf.yutsusaya.kitacacheck;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowBasicTagTechnology, whose connect, close and isConnected never
 * reach the tag service, so that NfcF talks to the card behind the Tag as on a device.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class PassThroughBasicTagTechnology {
}
