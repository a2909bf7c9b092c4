/*
 * Each element keeps its position, scale, rotation and colour. Every setter either applies a value
 * at once, cancelling any change in progress, or starts a Timed change from the current value.
 * processBase, called once a frame by the level, steps the timed changes, then the generator
 * callbacks, then the subclass's process hook. draw applies position, rotation and scale around
 * the pivot and leaves the actual drawing to drawContent in subclasses.
 */
package evvadex.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Base of every drawn thing: position, colour, scale and rotation, each settable at once or over
 * time, plus optional generators that change them every frame.
 */
public class GraphicElement
{
	/** Rotation generator: returns the new rotation in [0]. */
	public interface CallBack1Param
	{
		public float[] generate(float quant, float value);
	}

	/** Position generator: returns an offset added to the drawn position. */
	public interface CallBack2Param
	{
		public float[] generate(float quant, float x, float y);
	}

	/** Colour generator: returns the new alpha, red, green and blue. */
	public interface CallBack4Param
	{
		public float[] generate(float quant, float a, float r, float g, float b);
	}

	/** A value moving from where it was to a target. */
	private static class Timed
	{
		float[] from;
		float[] to;
		float time;
		float total;
		/**
		 * Mode 1, or any unknown value, is linear; 2 starts slow, 3 ends slow, and 4 goes to the
		 * target and back.
		 */
		int mode;

		Timed(float[] from, float[] to, float total, int mode)
		{
			this.from = from;
			this.to = to;
			this.total = total;
			this.mode = mode;
		}

		/** Advances and writes the current value into out; returns true when finished. */
		boolean step(float dt, float[] out)
		{
			time += dt;
			// A total of 0 or less finishes on the first step.
			float t = total > 0 ? Math.min(1f, time / total) : 1f;
			float k;
			switch (mode)
			{
			case 2: k = t * t; break;
			case 3: k = 1 - (1 - t) * (1 - t); break;
			// Halfway through, mode 3 gives k = 1 - 0.25 = 0.75, and mode 4 gives sin(π/2) = 1,
			// which is the target itself.
			case 4: k = (float) Math.sin(Math.PI * t); break;
			default: k = t;
			}
			if (t >= 1f && mode != 4)
				k = 1f;
			// Mode 4 is pinned to 0 at the end because sin(π) in floating point is not exactly 0,
			// so the value returns exactly to from.
			if (t >= 1f && mode == 4)
				k = 0f;
			for (int i = 0; i < out.length; i++)
				out[i] = from[i] + (to[i] - from[i]) * k;
			return t >= 1f;
		}
	}

	protected String mName;
	protected float mX = 0, mY = 0;
	protected float mScaleX = 1, mScaleY = 1;
	protected float mRot = 0;
	protected float mPivotX = 0, mPivotY = 0;
	protected boolean mPivotSet = false;
	protected boolean mVisible = true;
	/**
	 * Sort key for the level's drawing array; a change takes effect only after resortArray.
	 */
	protected float mZOrder = 0;
	protected Paint mPaint = new Paint();
	/**
	 * Alpha, red, green and blue, each kept in 0..1 and copied into mPaint by applyColor.
	 */
	protected float[] mColor = {1, 1, 1, 1};
	protected int mCurFrame = 0;
	protected int mFramesCount = 1;

	private Timed mPosT, mColorT, mScaleT, mRotT;
	private CallBack1Param mRotGen;
	/**
	 * Package-private so BaseGameLevel can assign it directly when loading.
	 */
	CallBack2Param mPosGen;
	private CallBack4Param mColorGen;
	/**
	 * Added at draw time only, so mX and mY stay the element's own position.
	 */
	private float[] mPosOffset = {0, 0};

	public GraphicElement(String name)
	{
		mName = name;
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		applyColor();
	}

	public String getName() { return mName; }

	public float getX() { return mX; }

	public float getY() { return mY; }

	/** Width of one frame, unscaled. */
	public int getWidth() { return 0; }

	public int getHeight() { return 0; }

	public Paint getPaint() { return mPaint; }

	public Bitmap getBitmap() { return null; }

	public boolean isVisible() { return mVisible; }

	public void setVisible(boolean v) { mVisible = v; }

	public float getZOrder() { return mZOrder; }

	public void setZOrder(float z) { mZOrder = z; }

	public int getCurFrame() { return mCurFrame; }

	public void setCurFrame(int f) { mCurFrame = f; }

	public int getFramesCount() { return mFramesCount; }

	/** 15 draws additively (glow), 16 normally. */
	public void setMode(int mode)
	{
		// Any other mode value leaves the transfer mode unchanged.
		if (mode == 15)
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		else if (mode == 16)
			mPaint.setXfermode(null);
	}

	public void setPivot(float x, float y)
	{
		mPivotX = x;
		mPivotY = y;
		mPivotSet = true;
	}

	/**
	 * Clearing mPosT matters, because a running timed move would overwrite mX and mY on its next
	 * step.
	 */
	public void setPos(float x, float y) { mPosT = null; mX = x; mY = y; }

	public void setPos(float x, float y, float seconds) { setPos(x, y, seconds, 1); }

	public void setPos(float x, float y, float seconds, int mode)
	{
		mPosT = new Timed(new float[]{mX, mY}, new float[]{x, y}, seconds, mode);
	}

	public void setColor(float a, float r, float g, float b)
	{
		mColorT = null;
		setColorNow(new float[]{a, r, g, b});
	}

	public void setColor(float a, float r, float g, float b, float seconds) { setColor(a, r, g, b, seconds, 1); }

	public void setColor(float a, float r, float g, float b, float seconds, int mode)
	{
		// The target is clamped here and the start is copied, so later changes to mColor do not
		// move the start point.
		mColorT = new Timed(mColor.clone(), new float[]{clamp(a), clamp(r), clamp(g), clamp(b)}, seconds, mode);
	}

	public void setScale(float sx, float sy) { mScaleT = null; mScaleX = sx; mScaleY = sy; }

	public void setScale(float sx, float sy, float seconds) { setScale(sx, sy, seconds, 1); }

	public void setScale(float sx, float sy, float seconds, int mode)
	{
		mScaleT = new Timed(new float[]{mScaleX, mScaleY}, new float[]{sx, sy}, seconds, mode);
	}

	public void setRot(float deg) { mRotT = null; mRot = deg; }

	public void setRot(float deg, float seconds) { setRot(deg, seconds, 1); }

	public void setRot(float deg, float seconds, int mode)
	{
		mRotT = new Timed(new float[]{mRot}, new float[]{deg}, seconds, mode);
	}

	public void setColorGen(CallBack4Param gen) { mColorGen = gen; }

	public void setRotGen(CallBack1Param gen) { mRotGen = gen; }

	private static float clamp(float v)
	{
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	private void setColorNow(float[] c)
	{
		for (int i = 0; i < 4; i++)
			mColor[i] = clamp(c[i]);
		applyColor();
	}

	private void applyColor()
	{
		// Values in 0..1 map to 0..255 by truncation, so 0.5 gives 127.
		mPaint.setARGB((int) (mColor[0] * 255), (int) (mColor[1] * 255), (int) (mColor[2] * 255), (int) (mColor[3] * 255));
	}

	/** Advances timed changes and generators, then calls process. */
	public void processBase(float dt)
	{
		// The position and scale steps share this scratch array; each copies its values out before
		// the next step overwrites them.
		float[] v2 = new float[2];
		if (mPosT != null)
		{
			boolean end = mPosT.step(dt, v2);
			mX = v2[0];
			mY = v2[1];
			if (end) mPosT = null;
		}
		if (mScaleT != null)
		{
			boolean end = mScaleT.step(dt, v2);
			mScaleX = v2[0];
			mScaleY = v2[1];
			if (end) mScaleT = null;
		}
		if (mRotT != null)
		{
			float[] v1 = new float[1];
			boolean end = mRotT.step(dt, v1);
			mRot = v1[0];
			if (end) mRotT = null;
		}
		if (mColorT != null)
		{
			float[] v4 = new float[4];
			boolean end = mColorT.step(dt, v4);
			setColorNow(v4);
			if (end) mColorT = null;
		}
		// Generators run after the timed changes and see their results. The colour generator's
		// output is clamped like any other colour. Each callback must return at least as many
		// values as are read from it.
		if (mColorGen != null)
			setColorNow(mColorGen.generate(dt, mColor[0], mColor[1], mColor[2], mColor[3]));
		if (mRotGen != null)
			mRot = mRotGen.generate(dt, mRot)[0];
		if (mPosGen != null)
		{
			float[] off = mPosGen.generate(dt, mX, mY);
			mPosOffset[0] = off[0];
			mPosOffset[1] = off[1];
		}
		process(dt);
	}

	/** Per-frame hook of the kinds of element. */
	public void process(float dt)
	{
	}

	/** Draws the element at its place, turned and scaled around its pivot; nothing while invisible. */
	public void draw(Canvas canvas)
	{
		if (!mVisible)
			return;
		// Without a pivot, rotation and scale turn around the centre of one frame as reported by
		// getWidth and getHeight; the base class reports 0, so it turns around the position
		// itself.
		float px = mPivotSet ? mPivotX : getWidth() / 2f;
		float py = mPivotSet ? mPivotY : getHeight() / 2f;
		canvas.save();
		canvas.translate(mX + mPosOffset[0], mY + mPosOffset[1]);
		if (mRot != 0)
			canvas.rotate(mRot, px, py);
		if (mScaleX != 1 || mScaleY != 1)
			canvas.scale(mScaleX, mScaleY, px, py);
		drawContent(canvas);
		canvas.restore();
	}

	/** Draws the element at the origin. */
	protected void drawContent(Canvas canvas)
	{
	}

	/** Releases what the element holds. */
	public void done()
	{
	}
}
