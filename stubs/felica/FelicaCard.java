// Stand-in for a FeliCa transit card, a device that this machine lacks: the tag service behind an
// android.nfc.Tag with NfcF. It holds an IDm, the system code 0x0003 and one 16-byte block of one
// service, whose bytes 11 and 12 hold the balance, low byte first, and computes its answers to
// Polling and Read Without Encryption from the command and that data.
package felica;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FelicaCard extends INfcTag.Default {
	public static final int SYSTEM_CODE = 0x0003;
	public static final int BALANCE_SERVICE = 0x008B;
	private static final byte[] PMM = { 0x01, 0x20, 0x22, 0x04, 0x27, 0x67, 0x4d, (byte) 0xff };
	private final byte[] idm;
	private final int service;
	private final byte[] block = new byte[16];
	private boolean present = true;
	private int answersLeft = Integer.MAX_VALUE;

	public FelicaCard(byte[] idm, int service, int balance) {
		this.idm = idm.clone();
		this.service = service;
		block[11] = (byte) balance;
		block[12] = (byte) (balance >> 8);
	}

	/** The card as the NFC service hands it to an app. */
	public Tag tag() {
		Bundle extras = new Bundle();
		extras.putByteArray(NfcF.EXTRA_SC, new byte[] { 0, SYSTEM_CODE });
		extras.putByteArray(NfcF.EXTRA_PMM, PMM.clone());
		return new Tag(idm.clone(), new int[] { TagTechnology.NFC_F },
				new Bundle[] { extras }, 1, 1L, this);
	}

	/** Takes the card off the reader. */
	public void takeAway() {
		present = false;
	}

	/** Takes the card off the reader once it has given this many more answers. */
	public void takeAwayAfter(int answers) {
		answersLeft = answers;
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public boolean isPresent(int handle) {
		return present;
	}

	@Override
	public int connect(int handle, int technology) {
		return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_CONNECT;
	}

	@Override
	public int reconnect(int handle) {
		return connect(handle, TagTechnology.NFC_F);
	}

	@Override
	public TransceiveResult transceive(int handle, byte[] command, boolean raw) {
		if (answersLeft == 0) {
			present = false;
		}
		if (!present) {
			return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
		}
		byte[] answer = answer(command);
		if (answer == null) {
			// A card that does not answer leaves the reader waiting until it gives up.
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		}
		answersLeft--;
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
	}

	private byte[] answer(byte[] command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // the length, filled in at the end
		if (command[1] == 0x00) {
			// Polling: system code (high byte first), request code, time slot
			if (((command[2] & 0xff) << 8 | command[3] & 0xff) != SYSTEM_CODE) {
				return null;
			}
			out.write(0x01);
			out.writeBytes(idm);
			out.writeBytes(PMM);
		} else if (command[1] == 0x06) {
			// Read Without Encryption: IDm, 1 service (low byte first), then its one block
			if (!Arrays.equals(Arrays.copyOfRange(command, 2, 10), idm)) {
				return null;
			}
			out.write(0x07);
			out.writeBytes(idm);
			if (((command[11] & 0xff) | (command[12] & 0xff) << 8) != service) {
				out.write(0x01);
				out.write(0xa6); // illegal service code: status only, no block data
			} else {
				// Always returns the one stored block, whatever block list and count the command
				// gives; a real card returns each block requested.
				out.write(0x00);
				out.write(0x00);
				out.write(1);
				out.writeBytes(block);
			}
		} else {
			return null;
		}
		byte[] answer = out.toByteArray();
		answer[0] = (byte) answer.length;
		return answer;
	}
}
