/*
 * Adds a text label drawn over the sprite, and the hit test that GameProcessor uses for presses.
 */
package evvadex.engine;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A pressable sprite with a text label. A touch down on it, while it is visible and enabled, is
 * reported to its level as message 8.
 */
public class GuiButton extends Sprite
{
	private String mText = "";
	private final Paint mTextPaint = new Paint();
	private float mOffX = 0, mOffY = 0;
	private boolean mOffsetSet = false;
	private boolean mEnabled = true;

	public GuiButton(String name, String file)
	{
		super(name, file);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(16);
	}

	public void setText(String text) { mText = text; }

	public void setTextSize(float size) { mTextPaint.setTextSize(size); }

	/** Position of the label's baseline start inside the button. */
	public void setOffset(float x, float y)
	{
		mOffX = x;
		mOffY = y;
		mOffsetSet = true;
	}

	public void setTypeColor(int color) { mTextPaint.setColor(color); }

	public boolean isEnabled() { return mEnabled; }

	public void setEnabled(boolean enabled) { mEnabled = enabled; }

	/** True for a point inside the button, in screen coordinates. */
	public boolean contains(float x, float y)
	{
		// The box runs from (mX, mY) over one frame times the scale; rotation, pivot and generator
		// offsets do not enter. At 10, 20 with a 100x40 frame at scale 1, x hits from 10 up to
		// 110.
		return x >= mX && x < mX + getWidth() * mScaleX && y >= mY && y < mY + getHeight() * mScaleY;
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		super.drawContent(canvas);
		if (mText.length() == 0)
			return;
		// The label takes the element's alpha, so fading the button fades its text too.
		mTextPaint.setAlpha(mPaint.getColor() >>> 24);
		// Centred by default, so a 60-wide text on a 100-wide frame starts at 20.
		float x = mOffsetSet ? mOffX : (getWidth() - mTextPaint.measureText(mText)) / 2;
		float y = mOffsetSet ? mOffY : (getHeight() + mTextPaint.getTextSize()) / 2 - 2;
		canvas.drawText(mText, x, y, mTextPaint);
	}
}
