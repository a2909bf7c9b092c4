/*
 * Linear interpolation of a float array: set records the start and target values, and update,
 * called with elapsed seconds, moves the public array V toward the target.
 */
package evvadex.engine;

/**
 * A set of numbers that move to new values over a given time.
 */
public class DynValue
{
	public float[] V = new float[0];
	private float[] mFrom = new float[0];
	private float[] mTo = new float[0];
	private float mTime = 0, mTotal = 0;

	/** Moves V to the values over that many seconds; 0 sets them at once. */
	public void set(float seconds, float... values)
	{
		// A change of length starts from zeros, so a first set(1, 10) moves V from 0 to 10.
		if (V.length != values.length)
			V = new float[values.length];
		mFrom = V.clone();
		mTo = values.clone();
		mTotal = seconds;
		mTime = 0;
		if (seconds <= 0)
			System.arraycopy(values, 0, V, 0, values.length);
	}

	public void update(float dt)
	{
		if (mTime >= mTotal)
			return;
		mTime += dt;
		float k = Math.min(1f, mTime / mTotal);
		for (int i = 0; i < V.length; i++)
			V[i] = mFrom[i] + (mTo[i] - mFrom[i]) * k;
	}
}
