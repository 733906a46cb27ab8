/*
 * Creates Android Typeface objects from font resources, provider requests and system family names,
 * handing platform-dependent work to one implementation chosen by SDK level in the static
 * initializer. Typefaces built from resource font files or font family results go into a shared
 * LRU cache keyed by package name, resource id and style, which getCachedTypeface reads back.
 * createFromFontFamilyResult tries a named system font first, then either a provider request or
 * the font-file path, reporting through the optional callback.
 */
package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.collection.LruCache;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.TypefaceCompatApi21Impl;
import androidx.core.graphics.TypefaceCompatApi24Impl;
import androidx.core.graphics.TypefaceCompatApi26Impl;
import androidx.core.graphics.TypefaceCompatApi28Impl;
import androidx.core.graphics.TypefaceCompatApi29Impl;
import androidx.core.graphics.TypefaceCompatBaseImpl;
import androidx.core.provider.FontsContractCompat;

public class TypefaceCompat {

	/**
	 * Chosen once in the static block and used by every method that builds typefaces from font
	 * files, families or font info.
	 */
	public static TypefaceCompatBaseImpl IMPL;
	public static final LruCache<String, Typeface> sTypefaceCache;

	static {
		if (Build.VERSION.SDK_INT >= 29) {
			IMPL = new TypefaceCompatApi29Impl();
		} else if (Build.VERSION.SDK_INT >= 28) {
			IMPL = new TypefaceCompatApi28Impl();
		} else if (Build.VERSION.SDK_INT >= 26) {
			IMPL = new TypefaceCompatApi26Impl();
		} else if (Build.VERSION.SDK_INT >= 24
				&& TypefaceCompatApi24Impl.isUsable()) {
			IMPL = new TypefaceCompatApi24Impl();
		} else if (Build.VERSION.SDK_INT >= 21) {
			IMPL = new TypefaceCompatApi21Impl();
		} else {
			IMPL = new TypefaceCompatBaseImpl();
		}
		// Holds at most 16 typefaces, evicting the least recently used; only non-null results are
		// ever put in.
		sTypefaceCache = new LruCache<String, Typeface>(16);
	}

	public static String resourceCacheKey(Resources resources, int id, int style) {
		// Example: package "pkg", id 7, style 2 gives "pkg-7-2", so each style of one resource has
		// its own entry.
		return (new StringBuilder()).append(resources.getResourcePackageName(id)).append("-").append(id).append("-").append(style).toString();
	}

	public static Typeface getCachedTypeface(Resources resources, int id, int style) {
		// Returns null on a miss or after eviction; it never creates a typeface.
		return sTypefaceCache.get(resourceCacheKey(resources, id, style));
	}

	public static Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
		Typeface typeface = IMPL.createFromResourcesFontFile(context, resources, id, path, style);
		if (typeface != null) {
			String cacheKey = resourceCacheKey(resources, id, style);
			sTypefaceCache.put(cacheKey, typeface);
		}
		return typeface;
	}

	public static Typeface createFromTypefaceWithStyle(Context context, Typeface baseTypeface, int style) {
		// Null when IMPL finds no family entry for baseTypeface; create then falls back to the
		// platform call.
		FontResourcesParserCompat.FontFamilyFilesResourceEntry entry = IMPL.getFontFamily(baseTypeface);
		if (entry == null) {
			return null;
		}
		return IMPL.createFromFontFamilyFilesResourceEntry(context, entry, context.getResources(), style);
	}

	public static Typeface findFromSystemName(String systemName) {
		if (systemName == null || systemName.isEmpty())
			return null;
		Typeface typeface = android.graphics.Typeface.create(systemName, 0);
		Typeface normal = android.graphics.Typeface.create(Typeface.DEFAULT,
				0);
		// A result equal to the default typeface in normal style counts as no match, so callers go
		// on to fetch the font.
		if (typeface == null || typeface.equals(normal))
			typeface = null;

		return typeface;
	}

	public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo fonts[], int style) {
		return IMPL.createFromFontInfo(context, cancellationSignal, fonts, style);
	}

	public static Typeface create(Context context, Typeface familyTypeface, int style) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 the platform call applies the style directly; neither branch touches the
			// cache.
			return android.graphics.Typeface.create(familyTypeface, style);
		} else {
			// Below API 21 the family entry is tried first, and a null result falls back to the
			// platform call.
			Typeface typeface = createFromTypefaceWithStyle(context, familyTypeface, style);
			if (typeface != null) {
				return typeface;
			} else {
				// API < 21 without a matching styled entry.
				return android.graphics.Typeface.create(familyTypeface, style);
			}
		}
	}

	public static Typeface createFromFontFamilyResult(Context context, FontResourcesParserCompat.FamilyResourceEntry result, Resources resources, int id, int style, 
			ResourcesCompat.FontCallback fontCallback, Handler handler, boolean isBlocking) {
		Typeface typeface;
		if (result instanceof FontResourcesParserCompat.ProviderResourceEntry) {
			FontResourcesParserCompat.ProviderResourceEntry entry = (FontResourcesParserCompat.ProviderResourceEntry) result;
			// A matching system family wins over fetching: success is posted through handler and
			// the font returned without being cached.
			Typeface systemFont = findFromSystemName(entry.getSystemFontFamilyName());
			if (systemFont != null) {
				if (fontCallback != null) {
					fontCallback.callbackSuccessAsync(systemFont, handler);
				}
				return systemFont;
			}
			// Blocking calls may retry only when the fetch strategy is 0, async calls only when no
			// callback waits; non-blocking requests pass timeout -1.
			boolean canRetryFetch = isBlocking ? entry.getFetchStrategy() == 0 : fontCallback == null;
			int timeout = isBlocking ? entry.getTimeout() : -1;
			Handler fetchHandler = ResourcesCompat.FontCallback.getHandler(handler);
			ResultCallbackWrapper fetchCallbackWrapper = new ResultCallbackWrapper(fontCallback);
			typeface = FontsContractCompat.requestFont(context, entry.getRequest(), style, canRetryFetch, timeout, fetchHandler, fetchCallbackWrapper);
		} else {
			// Any result that is not a provider entry is cast to a font-file entry, so another
			// subtype would throw ClassCastException.
			FontResourcesParserCompat.FontFamilyFilesResourceEntry entry = (FontResourcesParserCompat.FontFamilyFilesResourceEntry) result;
			typeface = IMPL.createFromFontFamilyFilesResourceEntry(context, entry, resources, style);
			if (fontCallback != null) {
				if (typeface != null) {
					fontCallback.callbackSuccessAsync(typeface, handler);
				} else {
					// Reports failure code -3 when IMPL builds no typeface.
					fontCallback.callbackFailAsync(-3, handler);
				}
			}
		}
		if (typeface != null) {
			// Same key getCachedTypeface builds, so later lookups for this id and style hit.
			String cacheKey = resourceCacheKey(resources, id, style);
			sTypefaceCache.put(cacheKey, typeface);
		}
		return typeface;
	}

	/**
	 * Adapts a font-request callback to a ResourcesCompat.FontCallback; with a null callback both
	 * outcomes are dropped.
	 */
	public static class ResultCallbackWrapper extends FontsContractCompat.FontRequestCallback {
		public ResourcesCompat.FontCallback callback;

		public ResultCallbackWrapper(ResourcesCompat.FontCallback cb) {
			callback = cb;
		}

		@Override
		public void onTypefaceRetrieved(Typeface typeface) {
			if (callback != null) {
				callback.onFontRetrieved(typeface);
			}
		}

		@Override
		public void onTypefaceRequestFailed(int reason) {
			if (callback != null) {
				callback.onFontRetrievalFailed(reason);
			}
		}
	}
}
