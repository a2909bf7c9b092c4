package evvadex.huntress;

import android.media.AudioManager;
import android.util.Log;

/**
 * Process-wide static state shared by the game. Init and DeInit reset every field, and several
 * methods check fields for null because they may not be set yet.
 */
public class Hub
{

	public final static String LOGTAG = "Devilry Huntress";
	
	public static MainGame Game = null;

	public static evvadex.engine.SoundManager Sound = null;

	
	// Level manager class instance.
	public static evvadex.engine.LevelManager Levels = null;

	// DelayedCaller class instance.
	public static evvadex.engine.DelayedCaller CallManager = null;

	// Main context class instance, i.e. the main activity.
	public static main MainContext = null;

	// Game processor class instance.
	public static evvadex.engine.GameProcessor Processor = null;
	
	// Object that converses with Internet.
	public static evvadex.huntress.OnlineRequester Net = null;

	// Global time quant expressed in seconds.
	public static float TimeQuantum = 0.0f;

	// Difference between "inertness" and average timequant defines
	// the latency quanted by this figure.
	public static float TimerInertness = 0.3f;

	// Last and the current timestamps to check if it's time to draw the next
	// frame.
	public static long LastTime = 0;
	public static long CurTime = 0;

	// Desired fps rate.
	public static int BaseFps = 0;

	// True if you want to show the OSD info in corner of the device.
	public static boolean ShowInfo = false;

	// Resource manager instance.
	public static evvadex.engine.ResourceManager ResManager = null;

	// Set to true to debug current game.
	public static boolean DebugGame = false;

	// Set to true to debug abstract cardinal game.
	public static boolean DebugCardinalGame = false;

	// If false, no key messages should be processed at all.
	public static boolean DebugKeysAvailable = true;

	// Main processor thread "execute" flag.
	public static boolean ThreadRun = false;

	// Audio instance.
	public static AudioManager Audio = null;

	// Internet thread loop flag.
	public static boolean NetThreadRun = false;

	// Maximal audio volume.
	public static int AudioMaxVolume = 0;

	// Current volume level.
	public static int AudioVolume = 0;

	// If true, don't save any data.
	public static boolean DontSaveData = false;

	// What's the current data?
	public static evvadex.huntress.DataHolder Data = null;

	// The current device's unique id.
	public static String Imei = "";

	// Does current device still has unique id?
	public static boolean CheckImei = false;

	// True for landscape mode.
	public static boolean Orientation = false;

	// If true, in-game dialog (i.e. exit or tutorial) was shown.
	public static boolean DialogShown = false;

	// True when inner blackout fader is running.
	public static boolean FadeShown = false;

	// How much milliseconds to sleep between two touch checks.
	public static int TouchSleepInterval = 40;

	/**
	 * Does nothing until a processor with a thread exists. Loop sound is paused only when a sound
	 * manager is present.
	 */
	public static void PauseGame(){
		if(Hub.Processor == null || Hub.Processor.getThread() == null)
			return;
		Hub.Processor.getThread().pause();
		if(Hub.Sound != null)
			Hub.Sound.pauseLoopSound();
	}
	
	public static void ResumeGame(){
		if(Hub.Processor == null || Hub.Processor.getThread() == null)
			return;
		Hub.Processor.getThread().unpause();
		if(Hub.Sound != null)
			Hub.Sound.resumeLoopSound();
	}
	
	/**
	 * The exit flag is written to the data before the processor thread is killed. Then the network
	 * thread is joined and the activity finished.
	 */
	public static void ExitGame(){
		if(Hub.Game != null)
		{
			Hub.Data.getMainData().userExit = true;
		}
		if(Hub.Processor != null)
			Hub.Processor.killThread();
		killNetThread();
		if(Hub.MainContext != null)
			Hub.MainContext.finish();
	}
	
	/**
	 * Clearing NetThreadRun is what lets the network loop end. The join is retried after an
	 * interrupt, any other exception is logged and waiting stops, and Net is cleared in every
	 * case.
	 */
	public static void killNetThread()
	{
		if(Net != null){
			Hub.NetThreadRun = false;
			for(boolean joinNotDone = true;joinNotDone;){
				try {
					Net.join();
					joinNotDone = false;
				} catch (InterruptedException e){
					// Interrupted while waiting: try joining again.
				} catch (Exception e) {
					Log(e);
					break;
				}
			}
			Net = null;
		}		
	}
	
	/**
	 * Both timestamps are equal, so the next frame's elapsed time is measured from now rather than
	 * from a stale value.
	 */
	public static void ResetTimer(){
		Hub.LastTime = System.currentTimeMillis();
		Hub.CurTime = LastTime;
		Hub.TimeQuantum = 0.0f;
	}
	
	/**
	 * Unlike the field defaults, Init sets TimerInertness to 0.2, turns DebugKeysAvailable off and
	 * turns CheckImei on.
	 */
	public static void Init()
	{
		Hub.ThreadRun = true;
		Hub.NetThreadRun = true;
		Hub.Game = null;
		Hub.Sound = null;
		Hub.Levels = null;
		Hub.CallManager = null;
		Hub.MainContext = null;
		Hub.Processor = null;
		Hub.Audio = null;
		Hub.TimeQuantum = 0.0f;
		Hub.TimerInertness = 0.2f;
		Hub.LastTime = 0;
		Hub.CurTime = 0;
		Hub.BaseFps = 0;
		Hub.ResManager = null;
		Hub.Data = null;
		Hub.Orientation = false;
		Hub.DialogShown = false;
		Hub.FadeShown = false;
		Hub.DontSaveData = false;
		Hub.AudioMaxVolume = 0;
		Hub.AudioVolume = 0;
		Hub.TouchSleepInterval = 40;
		Hub.CheckImei = true;
		
		Hub.ShowInfo = false;
		Hub.DebugGame = false;
		Hub.DebugCardinalGame = false;
		Hub.DebugKeysAvailable = false;
	}
	
	/**
	 * Allocates 3*1024*1024 ints (about 12 MiB), drops them, collects and waits two seconds before
	 * logging free and total heap. The int casts wrap for sizes above 2 GiB.
	 */
	public static void TestMem() throws InterruptedException{
	    int[] ia = new int[3*1024*1024];
	    for(int i = 0; i < ia.length; ++i){
	    	ia[i] = i;
	    }
	    ia = null;
	    gc();
	    Thread.sleep(2000);
	    final String mem = String.format("TestMem ok: free(%d), total(%d)",(int)(Runtime.getRuntime().freeMemory()),(int)(Runtime.getRuntime().totalMemory()));
		Log.i("HUNTRESS",mem);
	}
	
	public static void DeInit()
	{
		ThreadRun = false;
		NetThreadRun = false;

		Hub.Data = null;
		Hub.Game = null;
		Hub.Sound = null;
		Hub.Levels = null;
		Hub.CallManager = null;
		Hub.MainContext = null;
		Hub.Processor = null;
		Hub.TimeQuantum = 0.0f;
		Hub.TimerInertness = 0.9f;
		Hub.LastTime = 0;
		Hub.CurTime = 0;
		Hub.BaseFps = 0;
		Hub.ShowInfo = false;
		Hub.ResManager = null;
		Hub.DebugGame = false;
		Hub.DebugCardinalGame = false;
		Hub.DebugKeysAvailable = false;
		Hub.Orientation = false;
		Hub.DialogShown = false;
		Hub.FadeShown = false;
		Hub.DontSaveData = false;
		Hub.Audio = null;
		Hub.AudioMaxVolume = 0;
		Hub.AudioVolume = 0;
		Hub.CheckImei = false;
		
		// halt ends the process at once without running shutdown hooks, so anything that must
		// persist has to be saved before DeInit.
		Runtime.getRuntime().halt(0);
	}


	public static void Log(Throwable e)
	{
		Log.v(LOGTAG,"Caught an exception:");
		// String.valueOf turns a null message into "null", so the log call always gets text.
		Log.v(LOGTAG,String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	
	/**
	 * Logs custom message to verbose stream.
	 */
	public static void Log(String text){
		Log.v(LOGTAG, text);
	}

	/**
	 * Logs custom message to error stream.
	 */
	public static void LogError(String text){
		Log.e(LOGTAG, text);
	}
	
	/**
	 * Invokes garbage collection manually.
	 */
	public static void gc(){
		System.gc();
	}

}
