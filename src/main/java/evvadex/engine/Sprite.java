/*
 * Holds a bitmap from ResourceManager and draws one frame of it through drawContent, with an
 * optional clip; done gives a shared bitmap back to the manager.
 */
package evvadex.engine;

import evvadex.huntress.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A bitmap from the assets, whole or as a sheet of frames laid out in rows of a given number of
 * columns, or a blank bitmap to draw into.
 */
public class Sprite extends GraphicElement
{
	protected Bitmap mBitmap;
	private String mFile = null;
	private int mColumns = 1;
	private int mFrameW, mFrameH;
	private Rect mClip = null;
	private final Rect mSrc = new Rect();
	private final Rect mDst = new Rect();

	public Sprite(String name, String file)
	{
		this(name, file, 1, 1, true, true);
	}

	/**
	 * @param shared take the bitmap from the resource manager's cache, shared with other sprites of
	 *            the same file, rather than a copy of its own
	 * @param filter smooth the bitmap when it is scaled or turned
	 */
	public Sprite(String name, String file, int columns, int frames, boolean shared, boolean filter)
	{
		super(name);
		mFile = file;
		mBitmap = Hub.ResManager.getBitmap(file, shared);
		mColumns = Math.max(1, columns);
		mFramesCount = Math.max(1, frames);
		// Rows round up, so 10 frames in 4 columns need 3 rows, and a 256x96 sheet gives 64x32
		// frames.
		int rows = (mFramesCount + mColumns - 1) / mColumns;
		mFrameW = mBitmap.getWidth() / mColumns;
		mFrameH = mBitmap.getHeight() / rows;
		mPaint.setFilterBitmap(filter);
		if (!shared)
			mFile = null;
	}

	/** A blank bitmap of that size. */
	public Sprite(String name, int w, int h, Bitmap.Config config)
	{
		super(name);
		mBitmap = Bitmap.createBitmap(w, h, config);
		mFrameW = w;
		mFrameH = h;
	}

	@Override
	public Bitmap getBitmap() { return mBitmap; }

	@Override
	public int getWidth() { return mFrameW; }

	@Override
	public int getHeight() { return mFrameH; }

	/** Shows only this part of the frame, in place. */
	public void setClipRect(int left, int top, int right, int bottom)
	{
		mClip = new Rect(left, top, right, bottom);
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		if (mBitmap == null)
			return;
		// Frame numbers wrap: with 10 frames, frame 16 draws frame 6, at column 2 and row 1, from
		// source (128, 32) in the sheet above.
		int f = mCurFrame % mFramesCount;
		int sx = (f % mColumns) * mFrameW;
		int sy = (f / mColumns) * mFrameH;
		mSrc.set(sx, sy, sx + mFrameW, sy + mFrameH);
		mDst.set(0, 0, mFrameW, mFrameH);
		if (mClip != null)
		{
			if (!mDst.intersect(mClip))
				return;
			// intersect shrinks mDst to the clip in frame coordinates, and the source window moves
			// by the same amounts, so the visible part stays where it was.
			mSrc.set(sx + mDst.left, sy + mDst.top, sx + mDst.right, sy + mDst.bottom);
		}
		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
	}

	@Override
	public void done()
	{
		if (mFile != null)
			Hub.ResManager.release(mFile);
		mFile = null;
		// With the bitmap gone, drawContent draws nothing.
		mBitmap = null;
	}
}
