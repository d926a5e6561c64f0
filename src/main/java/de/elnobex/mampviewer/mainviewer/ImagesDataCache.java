/*
 * Process-wide host icon cache keyed by TXT hostname and shared through a singleton. The static
 * map is created lazily in getInstance, so every access has to go through getInstance.
 */
package de.elnobex.mampviewer.mainviewer;

import android.graphics.Bitmap;

import java.util.HashMap;

class ImagesDataCache {
    private static HashMap<String, Bitmap> mImagesHash;

    private static final ImagesDataCache ourInstance = new ImagesDataCache();
    private ImagesDataCache() { }

    static ImagesDataCache getInstance() {
        if (mImagesHash == null) {
            mImagesHash = new HashMap<>();
        }
        return ourInstance;
    }

    boolean containsKey(String key) {
        return mImagesHash.containsKey(key);
    }

    Bitmap getBitmap(String key) {
        return mImagesHash.get(key);
    }

    void put(String key, Bitmap bitmap) {
        mImagesHash.put(key, bitmap);
    }
}
