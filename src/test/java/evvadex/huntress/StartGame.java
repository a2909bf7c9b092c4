/*
 * Launches the game under Robolectric with native graphics, so that drawing produces real pixels,
 * and with a local ProfileServer taking the online profile requests. It then runs game time and
 * saves the drawn screen as a PNG.
 */
package evvadex.huntress;

import evvadex.engine.Utils;
import evvadex.stub.ProfileServer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the game under Robolectric with the stand-in
 * profile server, runs some seconds of game time (-Dseconds, default 5) and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame extends GameRun
{
	@Test
	public void run() throws Exception
	{
		ProfileServer server = new ProfileServer(0);
		// Set before start so that the game's online requests go to the local server; port 0 in
		// the constructor gives a free port, which is read back here.
		Utils.ServerUrl = "http://localhost:" + server.getPort() + "/profile";
		start();
		frames(Float.parseFloat(System.getProperty("seconds", "5")));
		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Hub.Processor.drawGame(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen of level " + Hub.Levels.getActiveGameName() + " written to target/screen.png");
		server.stop();
	}
}
