/*
 * Tests OnlineRequester against a local ProfileServer or a plain HttpServer, with Utils.ServerUrl
 * pointed at the loopback address. Actions on the profile screen go through the app's network
 * thread, so their results are polled with await(). Other requests call processMessage and
 * processRequest on a new OnlineRequester directly. wireRules also checks Utils' byte and hex
 * packing, its key coding, and the full answer frame of data, key and CRC.
 */
package evvadex.huntress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import evvadex.engine.Utils;
import evvadex.huntress.DataHolder.SaveDataProfile;
import evvadex.stub.ProfileServer;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online profiles: registering, name clashes, restore, a missing server, and the wire rules. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends GameRun
{
	private ProfileServer server;
	private HttpServer http;

	private void startWithServer() throws Exception
	{
		// Port 0 lets the server pick a free port, which is read back with getPort.
		server = new ProfileServer(0);
		Utils.ServerUrl = "http://127.0.0.1:" + server.getPort() + "/profile";
		start();
	}

	@After
	public void stopServer()
	{
		Hub.killNetThread();
		if (server != null)
			server.stop();
		if (http != null)
			http.stop(0);
		Utils.ServerUrl = null;
	}

	private static void openProfiles()
	{
		frames(5f);
		tap("but_profile");
		frames(4f);
	}

	/** Runs frames until done holds, for at most 5 s of real time (the network thread polls every 200 ms). */
	private static boolean await(BooleanSupplier done) throws InterruptedException
	{
		// Each pass checks done, runs one frame and sleeps 20 ms. The result is checked once more
		// at the end, so a change in the last frame still counts.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			frames(0.05f);
		return done.getAsBoolean();
	}

	private static OnlineRequester.MsgStruct message(int type, SaveDataProfile p)
	{
		OnlineRequester.MsgStruct m = new OnlineRequester.MsgStruct();
		m.type = type;
		m.profile = p;
		m.imei = Hub.Imei;
		return m;
	}

	/** Sends a profile to the server as another copy of the game would. */
	private static void register(SaveDataProfile p)
	{
		new OnlineRequester().processMessage(message(OnlineRequester.REQTYPE_USERPROFILE, p));
	}

	/** The names of the profiles the server holds for this device, in its order. */
	private static List<String> serverNames()
	{
		OnlineRequester r = new OnlineRequester();
		r.processMessage(message(OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES, null));
		SaveDataProfile[] got = new SaveDataProfile[7];
		for (int i = 0; i < got.length; i++)
			got[i] = new SaveDataProfile();
		List<String> names = new ArrayList<String>();
		for (int i = 0, n = r.getProfiles(got); i < n; i++)
			names.add(got[i].name);
		return names;
	}

	private static String slotName(int slot)
	{
		SaveDataProfile p = new SaveDataProfile();
		assertTrue(Hub.Data.inspectProfileData(slot, p));
		return p.name;
	}

	private static String dialogText()
	{
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The label a row button draws. */
	private static String label(String name)
	{
		// A one-element array lets the anonymous Canvas keep the last text drawn; it stays null if
		// nothing is drawn.
		final String[] drawn = {null};
		element(name).draw(new Canvas()
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				drawn[0] = text;
			}
		});
		return drawn[0];
	}

	@Test
	public void createdProfileIsRegisteredForThisDevice() throws Exception
	{
		startWithServer();
		openProfiles();
		tap("empty_field1");
		enter("Ann");
		assertTrue(await(() -> serverNames().equals(Arrays.asList("Ann"))));
	}

	@Test
	public void nameHeldByAnotherDeviceAsksForANewOne() throws Exception
	{
		startWithServer();
		SaveDataProfile other = new SaveDataProfile();
		other.name = "Ann";
		Arrays.fill(other.imei, (byte) 0x7F); // no device id packs to this
		register(other);
		openProfiles();
		tap("empty_field1");
		enter("Ann");
		assertTrue(await(() -> dialog().isShowing()));
		assertEquals("Profile named Ann is already exists in online profiles, please type different unique name.", dialogText());
		// The name offered in the new dialog is the clashing name with 1 added.
		assertEquals("Ann1", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		enter("Bea");
		// Slot 0 takes the second name, and only that name reaches the server.
		assertEquals("Bea", slotName(0));
		assertTrue(await(() -> serverNames().equals(Arrays.asList("Bea"))));
	}

	@Test
	public void holdingTheTrackballRestoresTheMissingServerProfilesIntoFreeRows() throws Exception
	{
		startWithServer();
		Hub.Data.createProfile(0, "Ann");
		Hub.Data.createProfile(1, "Ines");
		SaveDataProfile p = new SaveDataProfile();
		Hub.Data.inspectProfileData(0, p);
		register(p);
		p.name = "Bea";
		p.level = 5;
		register(p);
		openProfiles();
		// The key is held over 3.5 s of frames before release, which brings up the restore
		// question.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		frames(3.5f);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals("Do you want to restore profiles from server?", dialogText());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(await(() -> Hub.Data.isProfileExist(2)));
		frames(4f);
		// Ann is on both sides and Ines only local, so neither moves. Bea, only on the server,
		// fills the first free slot, 2, and its row shows name and level.
		assertEquals("Ann", slotName(0));
		assertEquals("Ines", slotName(1));
		assertEquals("Bea", slotName(2));
		assertEquals("Bea/5", label("text_field3"));
		assertTrue(element("text_field3").isVisible());
	}

	@Test
	public void unreachableServerFailsQuietlyAndIsAskedAgainTenSecondsLater() throws Exception
	{
		int port;
		// The socket is closed at once, so nothing listens on the port and connecting to it is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = s.getLocalPort();
		}
		Utils.ServerUrl = "http://127.0.0.1:" + port + "/profile";
		start();
		openProfiles();
		tap("empty_field1");
		((EditText) shadowOf(dialog()).getView()).setText("Ann");
		// The button is pressed without answer(), which would reset ShadowAlertDialog and leave
		// dialog() nothing to check later.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog().dismiss();
		assertTrue(await(() -> Hub.Net.getStatus() == OnlineRequester.STATUS_FAILED));
		float t = 0;
		for (; Hub.Net.getStatus() != OnlineRequester.STATUS_BUSY && t < 11; t += 0.05f)
			frames(0.05f);
		assertFalse(dialog().isShowing());
		// The request is made again after about ten seconds of frames (200 frames of 0.05 s), with
		// no dialog shown.
		assertEquals(10f, t, 0.2f);
	}

	@Test
	public void wireRules() throws Exception
	{
		byte[] b = new byte[8];
		// An int takes four bytes at the given offset, and the count written is returned.
		assertEquals(4, Utils.intIntoByteArr(-123456789, b, 1));
		assertEquals(-123456789, Utils.intFromByteArr(b, 1));
		assertEquals(2, Utils.charIntoByteArr('\u042F', b, 5));
		assertEquals('\u042F', Utils.charFromByteArr(b, 5));
		assertEquals(10, Utils.charToFourBites('a'));
		assertEquals(15, Utils.charToFourBites('F'));
		char[] hex = new char[20];
		// Two hex chars per byte: 8 bytes fill hex[0] to hex[15].
		Utils.bytesToChars(b, hex, 8);
		byte[] back = new byte[8];
		Utils.charsToBytes(hex, back, 8);
		assertArrayEquals(b, back);
		// Starting at char 10, which is byte 5, two bytes are read back: bytes 5 and 6 of b.
		Utils.charsToBytes(hex, 10, back, 2);
		assertArrayEquals(Arrays.copyOfRange(b, 5, 7), Arrays.copyOf(back, 2));

		byte[] data = "a packed profile".getBytes("US-ASCII");
		byte[] key = new byte[4];
		Utils.genNewKey(key);
		byte[] coded = data.clone();
		// Coding works in place with the 4-byte key, and decoding with the same key restores the
		// data.
		Utils.encodeByteArray(coded, key, coded.length);
		assertFalse(Arrays.equals(data, coded));
		Utils.decodeByteArray(coded, key, coded.length);
		assertArrayEquals(data, coded);

		// A profile answer (type 2, 16 id bytes, time stamp 12345) as the service packs it.
		byte[] msg = new byte[29];
		msg[0] = 2;
		Utils.intIntoByteArr(12345, msg, 17);
		final char[] answer = new char[58];
		pack(msg, key, answer);
		start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler gives the same answer to any request and reads the array at reply time, so
		// later changes to answer in the test take effect.
		http.createContext("/", ex ->
		{
			ex.getRequestBody().readAllBytes();
			byte[] out = new String(answer).getBytes("US-ASCII");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		Utils.ServerUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/profile";
		OnlineRequester r = new OnlineRequester();
		OnlineRequester.MsgStruct m = message(OnlineRequester.REQTYPE_USERPROFILE, Hub.Data.getProfileData());
		r.processMessage(m);
		// stamp[0] receives the time stamp packed at bytes 17 to 20.
		assertEquals(OnlineRequester.STATUS_SUCCESS_USER_PROFILE, r.processRequest());
		int[] stamp = new int[17];
		r.getImeiAndTimestamp(stamp);
		assertEquals(12345, stamp[0]);
		// Char 6 is one half of byte 3, inside the coded data. Switching it between '0' and '1'
		// always changes it, so the CRC no longer matches.
		answer[6] = answer[6] == '0' ? '1' : '0';
		r.processMessage(m);
		assertEquals(OnlineRequester.STATUS_FAILED, r.processRequest());
		// a restore answer (type 3) of one profile that does not read fails
		msg = new byte[29];
		msg[0] = 3;
		// Type 3 with the int 1 at bytes 1 to 4 and byte 5 set to -1; the frame itself checks out,
		// so the failure comes from its content.
		Utils.intIntoByteArr(1, msg, 1);
		msg[5] = -1;
		pack(msg, key, answer);
		r.processMessage(message(OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES, null));
		assertEquals(OnlineRequester.STATUS_FAILED, r.processRequest());
	}

	/** Packs 21 bytes of answer data as the service does: coded, the key, the CRC, two chars a byte. */
	private static void pack(byte[] msg, byte[] key, char[] answer)
	{
		// Coding is done in place, so msg no longer holds the plain data afterwards.
		Utils.encodeByteArray(msg, key, 21);
		System.arraycopy(key, 0, msg, 21, 4);
		// The CRC covers the 25 bytes of coded data and key and is stored as an int in the last
		// four bytes.
		Utils.intIntoByteArr(Utils.crc16(msg, 25), msg, 25);
		Utils.bytesToChars(msg, answer, 29);
	}
}
