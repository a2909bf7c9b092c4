/*
 * Keeps a string split at newlines and draws the lines one under another with the element's paint.
 * Width is the widest measured line, and height is the line count times the font's
 * ascent-to-descent height.
 */
package evvadex.engine;

import evvadex.huntress.Hub;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Text drawn from its top; each "\n" starts a new line. The paint's alignment decides whether x is
 * the left edge, the centre or the right edge.
 */
public class Text extends GraphicElement
{
	private String mText;
	private String[] mLines;

	public Text(String name, String text)
	{
		super(name);
		mPaint.setTextSize(16);
		setText(text);
	}

	public void setText(String text)
	{
		mText = text;
		// The -1 limit keeps trailing empty strings, so text ending in a newline counts one more
		// blank line in getHeight.
		mLines = text.split("\n", -1);
	}

	public void setIntValue(int value)
	{
		setText(Integer.toString(value));
	}

	public void setFontFromAsset(String path)
	{
		mPaint.setTypeface(Typeface.createFromAsset(Hub.MainContext.getAssets(), path));
	}

	public void setFontSize(float size)
	{
		mPaint.setTextSize(size);
	}

	private float lineHeight()
	{
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	@Override
	public int getWidth()
	{
		float w = 0;
		for (String l : mLines)
			w = Math.max(w, mPaint.measureText(l));
		return (int) w;
	}

	@Override
	public int getHeight()
	{
		return (int) (lineHeight() * mLines.length);
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		float lh = lineHeight();
		// Font ascent is negative, so the first baseline sits one ascent below y 0 and the tallest
		// glyphs start at the top edge.
		float y = -mPaint.getFontMetrics().ascent;
		for (String l : mLines)
		{
			canvas.drawText(l, 0, y, mPaint);
			y += lh;
		}
	}
}
