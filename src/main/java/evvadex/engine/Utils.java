/*
 * Links the game thread with the Android UI and network. Each dialog launcher builds its dialog on
 * the UI thread and reports the pressed button back as message 7 carrying a code. The byte helpers
 * pack ints and chars big-endian, turn bytes into hex text and back, checksum them and chain them
 * with a key. SendDataTo posts such text over HTTP and writes the reply into the same buffer. One
 * shared Random serves both getRandomInt and genNewKey.
 */
package evvadex.engine;

import evvadex.huntress.Hub;
import evvadex.huntress.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Dialogs that answer the game with message 7, random numbers, and the packing, checking and
 * sending of the online profile requests.
 */
public class Utils
{
	private static final Random sRandom = new Random();

	/** Where the profile service answers; null takes the profile_server_url setting. */
	public static String ServerUrl = null;

	/**
	 * The code travels as the message's val1 with val0 zero, so a level sees message 7 and reads
	 * val1 to tell which button was pressed.
	 */
	private static void answer(int code)
	{
		Hub.Processor.postMessage(7, 0, code, 0);
	}

	private static DialogInterface.OnClickListener answerWith(final int code)
	{
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				answer(code);
			}
		};
	}

	/** A question with Yes and No. */
	public static void launchQueryBox(final String text, final int yesCode, final int noCode)
	{
		// Callers are not assumed to be on the UI thread, so each launcher queues its dialog with
		// runOnUiThread and returns at once; the answer arrives later as a message.
		Hub.MainContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(Hub.MainContext).setMessage(text).setCancelable(false)
						.setPositiveButton("Yes", answerWith(yesCode))
						.setNegativeButton("No", answerWith(noCode)).show();
			}
		});
	}

	/** A text box with OK and Cancel; the entered text becomes the game thread's last query value. */
	public static void launchQueryTextBox(String text, String def, int yesCode, int noCode)
	{
		showTextBox(text, def, yesCode, noCode, true);
	}

	/** A text box with OK only, which cannot be cancelled. */
	public static void launchQueryTextBox(String text, String def, int yesCode)
	{
		showTextBox(text, def, yesCode, 0, false);
	}

	private static void showTextBox(final String text, final String def, final int yesCode, final int noCode,
			final boolean cancellable)
	{
		Hub.MainContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				final EditText edit = new EditText(Hub.MainContext);
				edit.setText(def);
				AlertDialog.Builder b = new AlertDialog.Builder(Hub.MainContext).setMessage(text).setView(edit)
						.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// The text is stored before the message is posted, so it is
								// already in place when the game thread handles message 7.
								Hub.Processor.getThread().mLastQueryValue = edit.getText().toString();
								answer(yesCode);
							}
						});
				if (cancellable)
					b.setNegativeButton("Cancel", answerWith(noCode));
				b.show();
			}
		});
	}

	public static void launchMessageBox(final String text, final int okCode)
	{
		Hub.MainContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(Hub.MainContext).setMessage(text).setCancelable(false)
						.setPositiveButton("OK", answerWith(okCode)).show();
			}
		});
	}

	public static void asyncExitGame()
	{
		Hub.MainContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Hub.ExitGame();
			}
		});
	}

	/** A number from 0 to n-1. */
	public static int getRandomInt(int n)
	{
		// n must be positive; Random.nextInt throws IllegalArgumentException for zero or a
		// negative bound.
		return sRandom.nextInt(n);
	}

	/** Writes v big-endian at off; returns the 4 bytes written. */
	public static int intIntoByteArr(int v, byte[] arr, int off)
	{
		for (int i = 0; i < 4; i++)
			arr[off + i] = (byte) (v >>> (24 - 8 * i));
		return 4;
	}

	public static int intFromByteArr(byte[] arr, int off)
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (arr[off + i] & 0xFF);
		return v;
	}

	public static int charIntoByteArr(char c, byte[] arr, int off)
	{
		arr[off] = (byte) (c >> 8);
		arr[off + 1] = (byte) c;
		return 2;
	}

	public static char charFromByteArr(byte[] arr, int off)
	{
		return (char) (((arr[off] & 0xFF) << 8) | (arr[off + 1] & 0xFF));
	}

	/** The value of a hex digit, 0 for any other character. */
	public static byte charToFourBites(char c)
	{
		int v = Character.digit(c, 16);
		return (byte) (v < 0 ? 0 : v);
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Writes n bytes as two hex chars each. */
	public static void bytesToChars(byte[] bytes, char[] chars, int n)
	{
		for (int i = 0; i < n; i++)
		{
			// The mask after the shift drops the sign bits of negative bytes: byte -1 (0xFF) gives
			// the chars F and F.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
	}

	/** Reads n bytes from the hex chars that start at char offset off. */
	public static void charsToBytes(char[] chars, int off, byte[] bytes, int n)
	{
		for (int i = 0; i < n; i++)
			bytes[i] = (byte) ((Character.digit(chars[off + 2 * i], 16) << 4) | Character.digit(chars[off + 2 * i + 1], 16));
	}

	public static void charsToBytes(char[] chars, byte[] bytes, int n)
	{
		charsToBytes(chars, 0, bytes, n);
	}

	/** CRC-16/CCITT of the first len bytes. */
	public static int crc16(byte[] bytes, int len)
	{
		// Starts at 0xFFFF and feeds each byte in from the top through eight shift steps with
		// polynomial 0x1021, trimming to 16 bits after every step.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	public static void genNewKey(byte[] key)
	{
		sRandom.nextBytes(key);
	}

	/** Mixes each byte with the key and the previous encoded byte; decodeByteArray undoes it. */
	public static void encodeByteArray(byte[] bytes, byte[] key, int len)
	{
		byte prev = 0;
		for (int i = 0; i < len; i++)
		{
			// Each output byte folds in the previous output byte, so a change to one input byte
			// alters every later byte. The key repeats every key.length bytes.
			bytes[i] = (byte) (bytes[i] ^ key[i % key.length] ^ prev);
			prev = bytes[i];
		}
	}

	public static void decodeByteArray(byte[] bytes, byte[] key, int len)
	{
		byte prev = 0;
		for (int i = 0; i < len; i++)
		{
			byte enc = bytes[i];
			bytes[i] = (byte) (enc ^ key[i % key.length] ^ prev);
			// prev must be the encoded byte, saved before it is overwritten, to mirror the chain
			// that encodeByteArray built.
			prev = enc;
		}
	}

	/**
	 * Sends the first len chars to the profile service and puts its answer in the same array.
	 * Returns the answer's length, or 0 when the service cannot be reached.
	 */
	public static int SendDataTo(char[] chars, int len)
	{
		try
		{
			String url = ServerUrl != null ? ServerUrl : Hub.MainContext.getString(R.string.profile_server_url);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The five-second connect and read limits bound how long a dead server can block the
			// caller. A timeout throws and ends in the 0 result below.
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			OutputStream out = c.getOutputStream();
			// The chars go out as US-ASCII bytes; the hex text from bytesToChars is all ASCII.
			out.write(new String(chars, 0, len).getBytes("US-ASCII"));
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				body.write(buf, 0, n);
			in.close();
			c.disconnect();
			char[] answer = body.toString("US-ASCII").toCharArray();
			// A reply longer than the buffer is cut to chars.length, so the returned length never
			// exceeds it. An empty reply returns 0, the same as a failure.
			int n = Math.min(answer.length, chars.length);
			System.arraycopy(answer, 0, chars, 0, n);
			return n;
		}
		catch (Exception e)
		{
			// Every exception ends here: a bad URL, a timeout, or an HTTP error status that makes
			// getInputStream throw. Each is logged and reported as 0.
			Hub.Log("Profile service not reached: " + e);
			return 0;
		}
	}
}
