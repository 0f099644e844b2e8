package android.app.wallpaper;

/**
 * Host stand-in, on the test class path only. Robolectric 4.18.1's wallpaper shadow names this
 * Android 16 class, which the SDK 35 android-all lacks; with this empty class in its place,
 * WallpaperManager.getDrawable() returns null (no wallpaper set) instead of failing.
 */
public class WallpaperDescription {
}
