/*
 * Decodes asset bitmaps. Shared requests go through a per-file cache with a user count that
 * getBitmap raises and release lowers. Unshared requests are decoded fresh each time and are not
 * tracked.
 */
package evvadex.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads the bitmaps that sprites draw from the assets. Shared bitmaps are kept, one per file,
 * while any sprite holds them.
 */
public class ResourceManager
{
	private final AssetManager mAssets;
	private final HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	private final HashMap<String, Integer> mUsers = new HashMap<String, Integer>();

	public ResourceManager(AssetManager assets)
	{
		mAssets = assets;
	}

	public synchronized Bitmap getBitmap(String file, boolean shared)
	{
		Bitmap b = shared ? mBitmaps.get(file) : null;
		if (b == null)
		{
			try
			{
				InputStream in = mAssets.open(file);
				try
				{
					b = BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException("Cannot load image " + file, e);
			}
			if (b == null)
				throw new RuntimeException("Cannot decode image " + file);
			// An unshared bitmap is neither cached nor counted, so release must not be called for
			// it.
			if (!shared)
				return b;
			mBitmaps.put(file, b);
		}
		Integer n = mUsers.get(file);
		mUsers.put(file, n == null ? 1 : n + 1);
		return b;
	}

	/** One sprite no longer uses the shared bitmap of this file. */
	public synchronized void release(String file)
	{
		Integer n = mUsers.get(file);
		if (n == null)
			return;
		// With two sprites of one file the count goes 2, then 1, then the entry is dropped, so the
		// next request decodes the file again.
		if (n <= 1)
		{
			mUsers.remove(file);
			mBitmaps.remove(file);
		}
		else
			mUsers.put(file, n - 1);
	}
}
