/*
 * Maps raw resource ids to SoundPool samples on first use. Loading is asynchronous, so sample
 * reports 0 while a sample is pending. Requests made meanwhile are parked in mPlayOnLoad or
 * mLoopSample. onLoadComplete, called by the pool, then plays them.
 */
package evvadex.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays the raw sounds through a SoundPool: short ones once, and one looped sound at a time. A
 * sound is loaded the first time it is played and starts when its loading ends.
 */
public class SoundManager implements SoundPool.OnLoadCompleteListener
{
	private final Context mContext;
	private final SoundPool mPool;
	private final HashMap<Integer, Integer> mSamples = new HashMap<Integer, Integer>();
	private final HashSet<Integer> mPending = new HashSet<Integer>();
	private final HashSet<Integer> mPlayOnLoad = new HashSet<Integer>();
	private float mVolume = 1f;
	private boolean mMuted = false;
	/**
	 * mLoopSample 0 means no loop is requested. mLoopStream 0 means the loop is not playing, since
	 * SoundPool reports a failed play as stream 0.
	 */
	private int mLoopSample = 0;
	private int mLoopStream = 0;

	public SoundManager(Context context)
	{
		mContext = context;
		mPool = new SoundPool.Builder().setMaxStreams(8)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
				.build();
		mPool.setOnLoadCompleteListener(this);
	}

	/** The pool's sample of the raw resource, or 0 while it is still loading. */
	private synchronized int sample(int rawId)
	{
		Integer s = mSamples.get(rawId);
		if (s != null)
			return mPending.contains(s) ? 0 : s;
		s = mPool.load(mContext, rawId, 1);
		mSamples.put(rawId, s);
		mPending.add(s);
		return 0;
	}

	public synchronized void onLoadComplete(SoundPool pool, int sampleId, int status)
	{
		mPending.remove(sampleId);
		// Status 0 is success; a failed load drops the parked request without playing it. A short
		// sound that finishes loading while muted is skipped, not kept.
		if (mPlayOnLoad.remove(sampleId) && status == 0 && !mMuted)
			mPool.play(sampleId, mVolume, mVolume, 1, 0, 1f);
		if (status == 0 && sampleId == mLoopSample && mLoopStream == 0 && !mMuted)
			mLoopStream = mPool.play(sampleId, mVolume, mVolume, 1, -1, 1f);
	}

	public synchronized void playSound(int rawId)
	{
		int s = sample(rawId);
		// A second request while the sample is loading adds the same id to the set, so the sound
		// still plays only once.
		if (s == 0)
			mPlayOnLoad.add(mSamples.get(rawId));
		else if (!mMuted)
			mPool.play(s, mVolume, mVolume, 1, 0, 1f);
	}

	/** Starts a looped sound in place of the current one. */
	public synchronized void startLoopSound(int rawId)
	{
		stopLoopSound();
		int s = sample(rawId);
		// While the sample is loading, it is remembered so that onLoadComplete starts the loop.
		mLoopSample = s != 0 ? s : mSamples.get(rawId);
		if (s != 0 && !mMuted)
			mLoopStream = mPool.play(s, mVolume, mVolume, 1, -1, 1f);
	}

	public synchronized void stopLoopSound()
	{
		if (mLoopStream != 0)
			mPool.stop(mLoopStream);
		mLoopStream = 0;
		mLoopSample = 0;
	}

	public synchronized void pauseLoopSound()
	{
		if (mLoopStream != 0)
			mPool.pause(mLoopStream);
	}

	public synchronized void resumeLoopSound()
	{
		if (mLoopStream != 0 && !mMuted)
			mPool.resume(mLoopStream);
	}

	/** Volume from 0 (silent) to 15 (full). */
	public synchronized void setOverallVolume(int volume)
	{
		// The value is clamped to 0..15 and scaled, so 10 gives 0.667. The running loop takes the
		// new volume at once; short sounds take it from their next play.
		mVolume = Math.max(0, Math.min(15, volume)) / 15f;
		if (mLoopStream != 0)
			mPool.setVolume(mLoopStream, mVolume, mVolume);
	}

	public synchronized void mute(boolean muted)
	{
		mMuted = muted;
		// Muting pauses the loop rather than stopping it, so unmuting resumes it where it was.
		if (muted)
			pauseLoopSound();
		else
			resumeLoopSound();
	}

	public boolean isMuted()
	{
		return mMuted;
	}
}
