/*
 * Turns elapsed time into a frame of a sprite sheet: play resets the clock and starts playback,
 * then each process call picks the frame from total time, loops it over the sheet, and finally
 * rests on the last or the first frame.
 */
package evvadex.engine;

/**
 * A sprite sheet that plays its frames in order.
 */
public class SpriteAnimation extends Sprite
{
	private float mFps = 0;
	private float mTime = 0;
	private int mTimes = 0;
	private int mHoldLast = 0;
	private boolean mPlaying = false;

	public SpriteAnimation(String name, String file, int columns, int frames, boolean shared, boolean filter)
	{
		super(name, file, columns, frames, shared, filter);
	}

	/**
	 * Plays the frames times times at fps, then stays on the last frame (holdLast 1) or goes back
	 * to frame 0.
	 */
	public void play(float fps, int times, int holdLast)
	{
		mFps = fps;
		mTimes = times;
		mHoldLast = holdLast;
		mTime = 0;
		mCurFrame = 0;
		mPlaying = true;
	}

	@Override
	public void process(float dt)
	{
		if (!mPlaying)
			return;
		mTime += dt;
		int f = (int) (mTime * mFps);
		// The end comes when the frame count passes frames × times. For example, 8 frames at 10
		// fps played twice end once mTime reaches 1.6 s (f = 16). With times 0 the end comes on
		// the first process call.
		if (f >= mFramesCount * mTimes)
		{
			mPlaying = false;
			mCurFrame = mHoldLast == 1 ? mFramesCount - 1 : 0;
		}
		else
			mCurFrame = f % mFramesCount;
	}
}
