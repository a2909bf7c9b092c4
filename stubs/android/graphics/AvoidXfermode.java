package android.graphics;

/**
 * Stand-in for a transfer mode that later Android versions dropped: only what lets the unlinked
 * test level GraphTest compile. It blends like no mode at all.
 */
public class AvoidXfermode extends Xfermode
{
	public enum Mode
	{
		AVOID, TARGET
	}

	/**
	 * Every argument is ignored, unlike Android's class, which used them to choose the pixels to
	 * draw.
	 */
	public AvoidXfermode(int opColor, int tolerance, Mode mode)
	{
	}
}
