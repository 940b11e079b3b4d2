/*
 * Loads typefaces from app assets and keeps at most four in a shared LRU cache, so the same font
 * file is not decoded on every call.
 */
package ee.lanlerel.find.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.pelderix.android.util.Logger;

public class FontHelper {

	private static final LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(4);

	public static Typeface getFont(Context context, String fontAssetName) {
		Typeface font;
		// Locking the cache makes the lookup and the insert one step for concurrent callers. A
		// failed load logs and returns null without caching, so the next call tries again.
		synchronized (fontCache) {
			font = fontCache.get(fontAssetName);
			if (font == null) {
				try {
					font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
					if (font != null) {
						fontCache.put(fontAssetName, font);
					}
				} catch (Exception e) {
					font = null;
					Logger.error(FontHelper.class.getSimpleName(), "Error while trying load font " + fontAssetName, e);
				}
			}
		}

		return font;
	}
}
