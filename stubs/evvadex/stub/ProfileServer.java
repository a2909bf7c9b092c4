/*
 * A stand-in for the online profile service, for running and testing here: the real service can't
 * be had. It keeps, in memory, the profiles it is sent and answers from them, in the wire format of
 * OnlineRequester. Start it with: mvn -q compile exec:java -Dexec.mainClass=evvadex.stub.ProfileServer
 * -Dexec.classpathScope=compile (port 8765, as in the profile_server_url setting; a port given as
 * its first argument when run with java directly); it answers on 127.0.0.1 at any path.
 */
package evvadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import evvadex.engine.Utils;
import evvadex.huntress.DataHolder;
import evvadex.huntress.DataHolder.SaveDataProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileServer
{
	/** The client reads at most 5300 chars, so an answer holds at most 2650 bytes. */
	private static final int MAX_ANSWER_BYTES = 2650;

	private final DataHolder mData = new DataHolder();
	private final Map<String, SaveDataProfile> mProfiles = new LinkedHashMap<String, SaveDataProfile>();
	private final HttpServer mServer;

	/** Starts answering on 127.0.0.1 at port (0 takes a free port). */
	public ProfileServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				body.write(buf, 0, n);
			byte[] answer = answer(body.toString("US-ASCII").toCharArray());
			if (answer == null)
			{
				ex.sendResponseHeaders(400, -1);
				return;
			}
			ex.sendResponseHeaders(200, answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		}
		catch (RuntimeException | Error e)
		{
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		finally
		{
			ex.close();
		}
	}

	/** The answer's body for a request's chars, or null when the request is bad. */
	private synchronized byte[] answer(char[] req)
	{
		if (req.length % 2 != 0 || req.length < 24)
			return null;
		for (char c : req)
			if (Character.digit(c, 16) < 0)
				return null;
		int n = req.length / 2;
		byte[] bytes = new byte[n];
		Utils.charsToBytes(req, bytes, n);
		if (Utils.intFromByteArr(bytes, n - 4) != Utils.crc16(bytes, n - 4))
			return null;
		Utils.decodeByteArray(bytes, Arrays.copyOfRange(bytes, n - 8, n - 4), n - 8);
		byte[] data = Arrays.copyOf(bytes, n - 8);
		byte[] out = new byte[MAX_ANSWER_BYTES];
		int m = 0;
		int type = Utils.intFromByteArr(data, 0);
		if (type == 2)
		{
			SaveDataProfile sd = new SaveDataProfile();
			if (!mData.deserializeProfile(sd, data, 4) || mData.getProfileDataLen(sd) + 4 != data.length)
				return null;
			SaveDataProfile old = mProfiles.get(sd.name);
			if (old == null || Arrays.equals(old.imei, sd.imei))
			{
				mProfiles.put(sd.name, sd);
				out[m++] = 2;
				for (int i = 0; i < 16; i++)
					out[m++] = sd.imei[i];
				m += Utils.intIntoByteArr((int) (System.currentTimeMillis() / 1000L), out, m);
			}
			else
			{
				String name = freeName(sd.name);
				out[m++] = 5;
				out[m++] = (byte) name.length();
				for (int i = 0; i < name.length(); i++)
					m += Utils.charIntoByteArr(name.charAt(i), out, m);
			}
		}
		else if (type == 3 && data.length == 20)
		{
			byte[] id = Arrays.copyOfRange(data, 4, 20);
			out[m++] = 3;
			int countAt = m;
			m += 4;
			int count = 0;
			for (SaveDataProfile sd : mProfiles.values())
			{
				// only as many profiles as the client can read back
				if (!Arrays.equals(sd.imei, id) || m + mData.getProfileDataLen(sd) + 8 > MAX_ANSWER_BYTES)
					continue;
				mData.serializeProfileInplace(sd, out, m);
				m += mData.getProfileDataLen(sd);
				count++;
			}
			Utils.intIntoByteArr(count, out, countAt);
		}
		else
			return null;
		return pack(out, m);
	}

	/** The name followed by the lowest number that no stored profile uses, at most 127 chars. */
	private String freeName(String name)
	{
		for (int k = 1; ; k++)
		{
			String num = Integer.toString(k);
			String v = name.substring(0, Math.min(name.length(), 127 - num.length())) + num;
			if (!mProfiles.containsKey(v))
				return v;
		}
	}

	/** Encodes len data bytes, adds the key and the CRC, and gives them as hex chars in US-ASCII. */
	private static byte[] pack(byte[] data, int len)
	{
		byte[] msg = new byte[len + 8];
		System.arraycopy(data, 0, msg, 0, len);
		byte[] key = new byte[4];
		Utils.genNewKey(key);
		Utils.encodeByteArray(msg, key, len);
		System.arraycopy(key, 0, msg, len, 4);
		Utils.intIntoByteArr(Utils.crc16(msg, len + 4), msg, len + 4);
		char[] chars = new char[msg.length * 2];
		Utils.bytesToChars(msg, chars, msg.length);
		byte[] body = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			body[i] = (byte) chars[i];
		return body;
	}

	public static void main(String[] args) throws IOException
	{
		ProfileServer s = new ProfileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Profile stand-in at http://127.0.0.1:" + s.getPort() + "/profile");
	}
}
