/*
 * Starts the shared image loader with default settings when the app process starts, before any
 * screen asks ImageLoader.getInstance() for images.
 */
package me.renvozo;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader every list uses.
 */
public class TezzApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any adapter calls displayImage, which needs an initialised loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
