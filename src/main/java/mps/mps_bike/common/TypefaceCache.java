/*
 * Process-wide cache of fonts loaded from the app's assets, keyed by asset path. install must run
 * before getInstance, which returns null until then; installing again replaces the cache along
 * with its loaded fonts.
 */
package mps.mps_bike.common;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    private static TypefaceCache    instance;

    private AssetManager            assetManager;
    private Map<String, Typeface>   typefaces;


    private TypefaceCache(AssetManager assetManager) {
        this.assetManager = assetManager;
        this.typefaces = new HashMap<String,Typeface>();
    }

    public static TypefaceCache getInstance() {
        return instance;
    }

    public static void install(AssetManager assetManager) {
        instance = new TypefaceCache(assetManager);
    }

    public Typeface loadTypeface(String fontName) {
        if(null == fontName || fontName.isEmpty())
            return null;

        if(typefaces.containsKey(fontName)) {
            return typefaces.get(fontName);
        }
        // A failed load is caught and returns null without being stored, so the next call for that
        // name tries again.
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(assetManager, fontName);

            typefaces.put(fontName, typeface);
        } catch (Exception ex) {
        }
        return typeface;
    }
}
