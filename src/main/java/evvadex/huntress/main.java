/*
 * Activity that sets up the game's shared objects on Hub in a fixed order, loads saved data and
 * starts the game. It then forwards lifecycle and key events. A pause saves everything unless
 * DontSaveData is set, destroy tears Hub down, and every key press and release reaches the game
 * processor as a message.
 */
package evvadex.huntress;

import evvadex.engine.DelayedCaller;
import evvadex.engine.GameProcessor;
import evvadex.engine.LevelManager;
import evvadex.engine.ResourceManager;
import evvadex.engine.SoundManager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The start: sets up everything Hub holds, loads the settings and starts the game.
 */
public class main extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Hub.Init();
		Hub.MainContext = this;
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id becomes the empty string, and a longer one is cut to its first 16 characters.
		Hub.Imei = id == null ? "" : (id.length() > 16 ? id.substring(0, 16) : id);
		Hub.Audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Hub.AudioMaxVolume = Hub.Audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Rescales the device music volume to the game's 0..15 range. For example, stream 4 of max
		// 7 gives 60 / 7 = 8. A zero maximum falls back to 15 so there is no division by zero.
		Hub.AudioVolume = Hub.AudioMaxVolume > 0
				? Hub.Audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 15 / Hub.AudioMaxVolume : 15;
		Hub.Sound = new SoundManager(this);
		Hub.Sound.setOverallVolume(Hub.AudioVolume);
		Hub.ResManager = new ResourceManager(getAssets());
		Hub.Levels = new LevelManager();
		Hub.CallManager = new DelayedCaller();
		Hub.Data = new DataHolder();
		Hub.Net = new OnlineRequester();
		Hub.Net.start();
		Hub.Game = new MainGame();
		Hub.Processor = new GameProcessor(this);
		setContentView(Hub.Processor);

		Hub.Data.loadMain();
		// The isStarted guard keeps startGame from running when the game already counts as
		// started.
		if (!Hub.Game.isStarted())
			Hub.Game.startGame();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!Hub.DontSaveData)
			Hub.Data.saveAll();
		Hub.PauseGame();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Hub.ResumeGame();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Hub.DeInit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key press is posted as message 2 before any handling, so the game sees the volume
		// keys too.
		Hub.Processor.postMessage(2, 0, keyCode, 0);
		// The volume keys set the game's volume (0..15) and the music stream with it.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			Hub.AudioVolume = Math.max(0, Math.min(15, Hub.AudioVolume + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1)));
			Hub.Sound.setOverallVolume(Hub.AudioVolume);
			// Maps the game volume back onto the stream's range, rounding up. Volume 8 with max 7
			// gives (56 + 14) / 15 = 4, and volume 1 still gives 1 rather than 0.
			Hub.Audio.setStreamVolume(AudioManager.STREAM_MUSIC, (Hub.AudioVolume * Hub.AudioMaxVolume + 14) / 15, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Hub.Processor.postMessage(1, 0, keyCode, 0);
		return super.onKeyUp(keyCode, event);
	}
}
