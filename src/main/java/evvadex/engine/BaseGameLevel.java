/*
 * Loads a level's elements from an XML asset and passes the per-frame work to them. load builds
 * each element through create, which reads attributes with attr and num and resolves generator
 * fields, and then resortArray derives the drawing array from z-order. Each frame the game loop
 * calls processBase, and then drawAll or a subclass's draw. done releases the elements and the
 * level's delayed tasks and clears the loaded flag. Subclasses supply init, afterContLoad, handle,
 * draw and process.
 */
package evvadex.engine;

import evvadex.huntress.Hub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A screen of the game: the elements it loads from its level file and draws, and the messages it
 * handles. Elements keep their file order in mGraphicElements; mGraphicElementsArray holds them
 * in drawing order, by z-order.
 */
public abstract class BaseGameLevel
{
	protected ArrayList<GraphicElement> mGraphicElements = new ArrayList<GraphicElement>();
	/**
	 * resortArray replaces this array rather than sorting it in place, so it must be called after
	 * any change to mGraphicElements or to an element's z-order.
	 */
	protected GraphicElement[] mGraphicElementsArray = new GraphicElement[0];
	/**
	 * LevelManager.load skips a level while this is true, and drawGame draws the level only once
	 * it is true.
	 */
	protected boolean mContLoaded = false;

	public abstract void init();

	public abstract void afterContLoad();

	public abstract boolean handle(GameProcessor.ControlMessage message);

	public abstract void draw(Canvas canvas);

	public abstract void process(float dt);

	public void load(String file) throws XmlPullParserException
	{
		load(file, null);
	}

	/**
	 * Builds the elements of the level file in file order, only those named when names is not
	 * null, sorts them by z-order (their place in the file) and calls afterContLoad. The file's
	 * root holds one tag per element: sprite, animation, button or text, with name, x, y, visible,
	 * file, columns and frames (sheets), text, size, color, align and font (texts and labels), and
	 * colorGen or posGen naming a public static generator field as class.field.
	 */
	public void load(String file, String[] names) throws XmlPullParserException
	{
		mGraphicElements.clear();
		try
		{
			InputStream in = Hub.MainContext.getAssets().open(file);
			try
			{
				XmlPullParser p = Xml.newPullParser();
				p.setInput(in, "utf-8");
				int place = 0;
				for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next())
				{
					// Depth 2 means direct children of the root, so nested tags and end events are
					// passed over.
					if (ev != XmlPullParser.START_TAG || p.getDepth() != 2)
						continue;
					String name = p.getAttributeValue(null, "name");
					if (names == null || Arrays.asList(names).contains(name))
						mGraphicElements.add(create(p, name, place));
					// place counts every element tag, kept or not, so z-order stays the file
					// position: with a, b, c in the file and names {"c"}, c gets z-order 2.
					place++;
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new XmlPullParserException("Cannot read " + file + ": " + e.getMessage());
		}
		resortArray();
		mContLoaded = true;
		afterContLoad();
	}

	private static String attr(XmlPullParser p, String key, String def)
	{
		String v = p.getAttributeValue(null, key);
		return v == null ? def : v;
	}

	/**
	 * A missing attribute falls back to def, but a present non-numeric value throws
	 * NumberFormatException out of load. Integer attributes go through float, so columns="3" gives
	 * 3.
	 */
	private static float num(XmlPullParser p, String key, float def)
	{
		return Float.parseFloat(attr(p, key, Float.toString(def)));
	}

	private GraphicElement create(XmlPullParser p, String name, int place) throws XmlPullParserException
	{
		String tag = p.getName();
		String file = attr(p, "file", "");
		int columns = (int) num(p, "columns", 1);
		int frames = (int) num(p, "frames", 1);
		GraphicElement e;
		if (tag.equals("text"))
		{
			Text t = new Text(name, attr(p, "text", ""));
			t.setFontSize(num(p, "size", 16));
			if (p.getAttributeValue(null, "font") != null)
				t.setFontFromAsset(attr(p, "font", ""));
			String align = attr(p, "align", "left");
			t.getPaint().setTextAlign(align.equals("center") ? Paint.Align.CENTER
					: align.equals("right") ? Paint.Align.RIGHT : Paint.Align.LEFT);
			// #80FF0000 gives alpha 128/255 ≈ 0.5, red 1, green 0 and blue 0 on setColor's 0..1
			// scale; buttons keep the packed int for their label paint instead.
			int c = Color.parseColor(attr(p, "color", "#FFFFFF"));
			t.setColor(Color.alpha(c) / 255f, Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
			e = t;
		}
		else if (tag.equals("button"))
		{
			GuiButton b = new GuiButton(name, file);
			b.setText(attr(p, "text", ""));
			b.setTextSize(num(p, "size", 16));
			b.setTypeColor(Color.parseColor(attr(p, "color", "#FFFFFF")));
			e = b;
		}
		else if (tag.equals("animation"))
			e = new SpriteAnimation(name, file, columns, frames, true, true);
		else if (tag.equals("sprite"))
			e = new Sprite(name, file, columns, frames, true, true);
		else
			throw new XmlPullParserException("Unknown element " + tag + " in level file");
		e.setPos(num(p, "x", 0), num(p, "y", 0));
		e.setVisible(Boolean.parseBoolean(attr(p, "visible", "true")));
		e.setZOrder(place);
		// Each cast throws ClassCastException out of load when the named field does not implement
		// the expected callback type.
		e.setColorGen((GraphicElement.CallBack4Param) generator(p, "colorGen"));
		e.mPosGen = (GraphicElement.CallBack2Param) generator(p, "posGen");
		return e;
	}

	/** The public static field that a generator attribute names as class.field. */
	private static Object generator(XmlPullParser p, String key) throws XmlPullParserException
	{
		String v = p.getAttributeValue(null, key);
		if (v == null)
			return null;
		// The class name is everything before the last dot, so my.pkg.Gens.PULSE reads static
		// field PULSE of class my.pkg.Gens. With no dot, dot is -1 and substring throws, which the
		// catch also turns into the parse exception.
		int dot = v.lastIndexOf('.');
		try
		{
			return Class.forName(v.substring(0, dot)).getField(v.substring(dot + 1)).get(null);
		}
		catch (Exception ex)
		{
			throw new XmlPullParserException("Unknown generator " + v);
		}
	}

	public GraphicElement getElement(String name)
	{
		for (GraphicElement e : mGraphicElements)
			if (e.getName().equals(name))
				return e;
		return null;
	}

	public GraphicElement getElement(int index)
	{
		// The index is in file order, as in message 8, not in drawing order; an index out of range
		// throws.
		return mGraphicElements.get(index);
	}

	public GraphicElement[] getGraphicElementsArray()
	{
		return mGraphicElementsArray;
	}

	/** Appends an element above all others. */
	public void addElement(GraphicElement e)
	{
		e.setZOrder(topZ() + 1);
		mGraphicElements.add(e);
		resortArray();
	}

	private float topZ()
	{
		// Starts at 0, so on an empty level, or one with only negative z-orders, the next top
		// element gets 1; with z-orders 0..4 it gets 5.
		float z = 0;
		for (GraphicElement e : mGraphicElements)
			z = Math.max(z, e.getZOrder());
		return z;
	}

	/** Rebuilds the drawing order from the elements' z-order. */
	public void resortArray()
	{
		GraphicElement[] arr = mGraphicElements.toArray(new GraphicElement[0]);
		// Arrays.sort on objects is stable, so elements with equal z-order keep their file order.
		Arrays.sort(arr, new Comparator<GraphicElement>()
		{
			public int compare(GraphicElement a, GraphicElement b)
			{
				return Float.compare(a.getZOrder(), b.getZOrder());
			}
		});
		mGraphicElementsArray = arr;
	}

	public void bringToFront(String name)
	{
		// The name must exist, since getElement returns null otherwise and setZOrder then throws.
		GraphicElement e = getElement(name);
		e.setZOrder(topZ() + 1);
		resortArray();
	}

	public void drawAll(Canvas canvas)
	{
		for (GraphicElement e : mGraphicElementsArray)
			e.draw(canvas);
	}

	/** Advances every element, visible or not, then the level. */
	public void processBase(float dt)
	{
		for (GraphicElement e : mGraphicElementsArray)
			e.processBase(dt);
		process(dt);
	}

	public void setVisibleAllElements(boolean visible)
	{
		for (GraphicElement e : mGraphicElements)
			e.setVisible(visible);
	}

	public void setAllGuiEnabled(boolean enabled)
	{
		for (GraphicElement e : mGraphicElements)
			if (e instanceof GuiButton)
				((GuiButton) e).setEnabled(enabled);
	}

	public boolean checkElementName(int index, String name)
	{
		// Bounds are checked first, so a stale or out-of-range index from a message yields false
		// instead of an exception.
		return index >= 0 && index < mGraphicElements.size() && getElement(index).getName().equals(name);
	}

	public boolean checkElementNameStartsWith(int index, String prefix)
	{
		return index >= 0 && index < mGraphicElements.size() && getElement(index).getName().startsWith(prefix);
	}

	public boolean isContLoaded()
	{
		return mContLoaded;
	}

	/** What the level keeps when the game is saved; null unless a level overrides it. */
	public Object getSaveData()
	{
		return null;
	}

	public void loadData(Object data)
	{
	}

	/** Releases the elements and the level's delayed tasks. */
	public void done()
	{
		for (GraphicElement e : mGraphicElements)
			e.done();
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		// Tasks registered with this level as owner are dropped, so none fires on a released
		// level.
		Hub.CallManager.killAllObjectTasks(this);
		// Clearing the flag makes LevelManager.load read the file again on the next switch to this
		// level.
		mContLoaded = false;
	}
}
