package unique.packagename.util.imageloader;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class AppImageLoader extends ImageLoader {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AppImageLoader instance = null;
    /**
     * Prefixed to the name to form memory cache keys for generated default avatars, so they sit in
     * the same cache as loaded photos.
     */
    private final String PREFIX_PHOTO = "photo_";
    /**
     * Maps a display name to the background color it was first given, so one contact keeps the
     * same color for the life of the process; created lazily on first use.
     */
    private static HashMap<String, Integer> sHasMapColor = null;
    /**
     * Caches font sizes in pixels, keyed by dimension resource id, so each resource is resolved
     * once.
     */
    private static HashMap<Integer, Integer> sHasMapTextSizeInitial = new HashMap<>();
    private ContactsContentObserver contactsContentObserver;
    private static String[] sAllColors;

    private static final String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";
    /**
     * Milliseconds; a contact change pushes the refresh at least 30 seconds into the future.
     */
    private static final int CONTACT_PHOTO_REFRESH_DELAY = 30000;
    /**
     * Epoch milliseconds after which contact photos are evicted; 0 means no refresh is pending.
     * Written by the observer and read and cleared by performRefreshIfNeeded.
     */
    private static long nextAllowedContactPhotosToRefreshTimestamp = 0;

    public static final DisplayImageOptions OPTIONS_GLOBAL_DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.ic_list_contact)
            .considerExifParams(true)
            .build();

    /**
     * RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, so a 1000x1000 attachment takes
     * about 2 MB instead of 4 MB; IN_SAMPLE_POWER_OF_2 decodes at 1/2, 1/4 and so on of the source
     * size.
     */
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    /**
     * EXACTLY scales the decode to the target view size, and thumbnails are kept only on disk, not
     * in memory.
     */
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_THUMB = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .considerExifParams(true)
            .build();

    public static final DisplayImageOptions OPTIONS_ATTACHMENT_VIEWER = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(false)
            .build();

    public static final DisplayImageOptions OPTIONS_VIDEO_PROFILE_THUMBNAIL = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    /**
     * The displayer rounds corners with a 30 pixel radius when the bitmap is shown.
     */
    @Deprecated
    public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_ROUNDED = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(30))
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    public static final DisplayImageOptions OPTIONS_GALLERY = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    public static final DisplayImageOptions OPTIONS_GC_THUMB_PHOTO = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageForEmptyUri(R.drawable.ic_avatar_groupchat)
            .showImageOnFail(R.drawable.ic_avatar_groupchat)
            .build();


    public static final DisplayImageOptions OPTIONS_PHOTO_DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageForEmptyUri(R.drawable.ic_avatar_contact)
            .showImageOnFail(R.drawable.ic_avatar_contact)
            .considerExifParams(true)
            .build();

    public static final DisplayImageOptions OPTIONS_THUMB_ATTACHMENT = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.background_attachments)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .build();


    /**
     * Rounds with a 90 pixel radius and caches nowhere, so each display decodes the source again.
     */
    public static final DisplayImageOptions OPTIONS_POLICY_THUMB_WALLPAPER = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(90))
            .showImageOnLoading(android.R.color.transparent)
            .showImageForEmptyUri(R.drawable.transparent_bg)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_MEDIUM = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .build();

    public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_BIG = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .build();

    public static final DisplayImageOptions OPTIONS_BIG_PHOTO = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .build();

    public static final DisplayImageOptions OPTIONS_BIG_PHOTO_WITH_DEFAULT = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .showImageForEmptyUri(R.drawable.ic_list_contact)
            .build();

    public static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .considerExifParams(true)
            .build();


    /**
     * Checks once without the lock for speed and again inside it, so two threads racing on first
     * use cannot create two instances.
     */
    public static AppImageLoader getInstance() {
        if (instance == null) {
            synchronized (AppImageLoader.class) {
                if (instance == null)
                    instance = new AppImageLoader();
            }
        }

        return instance;
    }

    /**
     * Call this rather than the inherited init(configuration) so the contacts observer is
     * registered as well. Without READ_CONTACTS the observer is never registered, and contact
     * photos then stay in memory cache until evicted for other reasons.
     */
    public synchronized void init(ImageLoaderConfiguration configuration, Context context) {
        super.init(configuration);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Guards against registering a second observer when init runs again.
            if (contactsContentObserver == null) {
                // new Handler() binds to the calling thread's Looper, so init must run on a thread
                // that has one, such as the main thread.
                contactsContentObserver = new ContactsContentObserver(new Handler());
                try {
                    // notifyForDescendants is false, so only changes reported on the Contacts URI
                    // itself or an ancestor reach the observer.
                    context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                            false, contactsContentObserver);
                } catch (SecurityException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    /**
     * The shape used for avatars. Only the initials shapes carry a string resource, used for their
     * user-visible name.
     */
    public enum TypePhoto {
        RECTANGLE(null),
        CIRCLE(null),
        INITIALS_CIRCLE(R.string.avatar_shape_circle),
        INITIALS_RECTANGLE(R.string.avatar_shape_square),
        INITIALS_HEART(R.string.avatar_shape_heart);

        private Integer idName;

        TypePhoto(Integer idName) {
            this.idName = idName;
        }

        /**
         * Returns an empty string for RECTANGLE and CIRCLE, which have no name resource.
         */
        public final String getName(Context context) {
            if (idName == null) {
                return "";
            } else {
                return context.getString(idName);
            }
        }
    }

    /**
     * The overloads without a shape read the shape from settings; a size of 0 later selects the
     * default big initials font in getFontSize.
     */
    public void displayPhoto(String uri, ImageView imageView, String name) {
        displayPhoto(uri, imageView, name, 0);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, @DimenRes int sizeInitialRes) {
        displayPhoto(VippieApplication.getSettings().getTypePhoto(), uri, imageView, name, false, sizeInitialRes);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, boolean isGroupChat) {
        displayPhoto(uri, imageView, name, isGroupChat, 0);
    }

    public void displayPhoto(String uri, ImageView imageView, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        displayPhoto(VippieApplication.getSettings().getTypePhoto(), uri, imageView, name, isGroupChat, sizeInitialRes);
    }

    /**
     * Options are built from the view's own context, so the initials drawable resolves colors and
     * dimensions against that view.
     */
    public void displayPhoto(TypePhoto typePhoto, String uri, ImageView imageView, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options = getThumbPhotoOptions(typePhoto, imageView.getContext(), name, isGroupChat, false, sizeInitialRes);
        displayImage(uri, imageView, options);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name) {
        return loadPhotoSync(uri, context, name, false, 0);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, @DimenRes int sizeInitialRes) {
        return loadPhotoSync(VippieApplication.getSettings().getTypePhoto(), uri, context, name, false, sizeInitialRes);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, boolean isGroupChat) {
        return loadPhotoSync(uri, context, name, isGroupChat, 0);
    }

    public Bitmap loadPhotoSync(String uri, Context context, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        return loadPhotoSync(VippieApplication.getSettings().getTypePhoto(), uri, context, name, isGroupChat, sizeInitialRes);
    }

    public Bitmap loadPhotoSync(String uri, ImageSize targetImageSize) {
        return loadImageSync(uri, targetImageSize);
    }

    public Bitmap loadPhotoSync(String uri, ImageSize targetImageSize, DisplayImageOptions options) {
        return loadImageSync(uri, targetImageSize, options);
    }

    /**
     * Unlike displayPhoto, this blocks until the image is decoded, so it must not run on the main
     * thread. Options are requested with the sync flag so that shaping is done by a preprocessor,
     * because a displayer is not applied to a bitmap returned directly.
     */
    @SuppressWarnings("all")
    public Bitmap loadPhotoSync(TypePhoto typePhoto, String uri, Context context, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options = getThumbPhotoOptions(typePhoto, context, name, isGroupChat, true, sizeInitialRes);
        Bitmap bitmap = loadImageSync(uri, options);
        // When no bitmap comes back, for example for an empty uri or a failed load, a generated
        // avatar bitmap is returned instead, so the caller gets a non-null result.
        if (bitmap == null) {
            bitmap = getBitmaPhotoDefault(typePhoto, context, name, isGroupChat, sizeInitialRes);
        }
        return bitmap;
    }

    private String appendDefaultSchemaIfNeeded(String uri) {
        if (!TextUtils.isEmpty(uri) && !uri.contains("://")) {
            uri = "file://" + uri;
        }
        return uri;
    }

    @Override
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // Runs before every display so that pending contact photo evictions happen before the
        // cache is looked up.
        performRefreshIfNeeded();
        super.displayImage(appendDefaultSchemaIfNeeded(uri), imageAware, options, targetSize, listener, progressListener);
    }

    /**
     * MemoryCacheUtils.removeFromCache drops every key starting with the given uri, so the
     * contacts prefix clears all cached contact photos at once. Example: a change at t=0 sets the
     * timestamp to 30000; a display at t=10000 does nothing, and one at t=31000 evicts and resets
     * the timestamp to 0.
     */
    private void performRefreshIfNeeded() {
        if (nextAllowedContactPhotosToRefreshTimestamp != 0 && new Date().getTime() > nextAllowedContactPhotosToRefreshTimestamp) {
            MemoryCacheUtils.removeFromCache(CONTENT_CONTACTS_URI_PREFIX, AppImageLoader.getInstance().getMemoryCache());
            nextAllowedContactPhotosToRefreshTimestamp = 0;
        }
    }

    @Override
    public void loadImage(String uri, ImageSize targetImageSize, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        super.loadImage(appendDefaultSchemaIfNeeded(uri), targetImageSize, options, listener, progressListener);
    }

    /**
     * The uri is normalized the same way as in displayImage so that the keys match those the
     * loader stored.
     */
    public void removeFromCache(String uri) {
        uri = appendDefaultSchemaIfNeeded(uri);
        MemoryCacheUtils.removeFromCache(uri, getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, getDiskCache());
    }

    /**
     * RECTANGLE and any other unlisted shape get shared static options; the initials and circle
     * shapes get newly built options on each call. The sync flag is not used for
     * INITIALS_RECTANGLE, since the rectangle needs no shaping.
     */
    private DisplayImageOptions getThumbPhotoOptions(TypePhoto typePhoto, Context context, String name, boolean isGroupChat, boolean froLoadSync, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options = null;
        switch (typePhoto) {
            case INITIALS_CIRCLE: {
                options = getPhotoInitialsCircleOptions(context, name, froLoadSync, sizeInitialRes);
                break;
            }
            case INITIALS_RECTANGLE: {
                options = getPhotoInitialsRectangleOptions(context, name, sizeInitialRes);
                break;
            }
            case CIRCLE: {
                options = getPhotoCircleOptions(context, isGroupChat, froLoadSync);
                break;
            }
            case INITIALS_HEART: {
                options = getPhotoInitialsHeartOptions(context, name, froLoadSync, sizeInitialRes);
                break;
            }
            default: {
                if (isGroupChat) {
                    options = OPTIONS_GC_THUMB_PHOTO;
                } else {
                    options = OPTIONS_PHOTO_DEFAULT;
                }
                break;
            }
        }
        return options;
    }

    private DisplayImageOptions getPhotoInitialsRectangleOptions(Context context, String name, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options;
        // The initials drawable serves both as the empty-uri image and the failure image, so a
        // contact without a photo shows their initials.
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_RECTANGLE, context, name, false, sizeInitialRes);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    private DisplayImageOptions getPhotoInitialsCircleOptions(Context context, String name, boolean fromLoadSync, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options;
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_CIRCLE, context, name, false, sizeInitialRes);
        // A displayer shapes only what is shown in a view, so the synchronous path gets a
        // preprocessor that bakes the circle into the bitmap itself.
        if (fromLoadSync) { //loadPhotoSync
            options = new DisplayImageOptions.Builder()
                    .preProcessor(new CircleBitmapProcessor())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            options = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return options;
    }

    /**
     * Draws a bitmap through the library's CircleDrawable onto a transparent ARGB_8888 bitmap of
     * the same size, so the pixels outside the circle stay transparent. RGB_565 could not hold
     * that alpha.
     */
    static class CircleBitmapProcessor implements BitmapProcessor {
        private CircleBitmapProcessor() {
        }

        @SuppressWarnings("all")
        @Override
        public Bitmap process(Bitmap bitmap) {
            // A null input passes through as null rather than failing.
            if (bitmap == null) {
                return null;
            }

            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);

            // A null stroke color and a width of 0 draw the circle with no border.
            CircleBitmapDisplayer.CircleDrawable drawableResult = new CircleBitmapDisplayer.CircleDrawable(bitmap, null, 0);
            drawableResult.draw(canvas);
            return resultBitmap;
        }
    }

    private DisplayImageOptions getPhotoCircleOptions(Context context, boolean isGroupChat, boolean froLoadSync) {
        Drawable drawable;
        DisplayImageOptions options;

        // Group chats and contacts get different placeholder drawables for the empty-uri and
        // failure images on the display path.
        if (isGroupChat) {
            drawable = context.getResources().getDrawable(R.drawable.ic_list_groupchat);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.ic_list_contact);
        }

        if (froLoadSync) { //loadPhotoSync
            options = new DisplayImageOptions.Builder()
                    .preProcessor(new CircleBitmapProcessor())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            options = new DisplayImageOptions.Builder()
                    .displayer(new CircleBitmapDisplayer())
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return options;
    }

    private DisplayImageOptions getPhotoInitialsHeartOptions(Context context, String name, boolean fromLoadSync, @DimenRes int sizeInitialRes) {
        DisplayImageOptions options = null;
        // Both branches preprocess with HeartBitmapProcessor, so the heart shape is baked into the
        // bitmap for display as well as for synchronous loads.
        Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_HEART, context, name, false, sizeInitialRes);
        if (fromLoadSync) { //loadPhotoSync
            options = new DisplayImageOptions.Builder()
                    .preProcessor(new HeartBitmapProcessor(context))
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        } else {
            options = new DisplayImageOptions.Builder()
                    .preProcessor(new HeartBitmapProcessor(context))
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(drawable)
                    .showImageOnFail(drawable)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return options;
    }

    /**
     * Builds the placeholder drawable for a shape. The initials shapes take their text from
     * getInitialsFromName and their color from getColorBackground, so the same name always gives
     * the same color within a process.
     */
    @SuppressWarnings("all")
    private Drawable getDrawableBackground(TypePhoto typePhoto, Context context, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        Drawable drawable = null;
        switch (typePhoto) {
            case INITIALS_CIRCLE: {
                drawable = TextDrawable.builder()
                        .beginConfig()
                        .fontSize(getFontSize(context, sizeInitialRes))
                        .endConfig()
                        .buildRound(getInitialsFromName(name), getColorBackground(context, name));
                break;
            }
            case INITIALS_RECTANGLE: {
                drawable = TextDrawable.builder()
                        .beginConfig()
                        .fontSize(getFontSize(context, sizeInitialRes))
                        .endConfig()
                        .buildRect(getInitialsFromName(name), getColorBackground(context, name));
                break;
            }
            case INITIALS_HEART: {
                // A background image is layered under initials drawn on a transparent circle, so
                // only the letters appear over the background.
                Resources r = context.getResources();
                Drawable drawableBack = r.getDrawable(R.drawable.ic_select_picture_contact_default);
                drawable = TextDrawable.builder()
                        .beginConfig()
                        .fontSize(getFontSize(context, sizeInitialRes))
                        .endConfig()
                        .buildRound(getInitialsFromName(name), r.getColor(R.color.transparent));
                Drawable[] layers = {drawableBack, drawable};
                drawable = new LayerDrawable(layers);
                break;
            }
            // Only this branch uses isGroupChat; the options builders pass false, while
            // createBitmaPhotoDefaultFromDrawable passes the caller's value.
            default: {
                Resources r = context.getResources();
                if (isGroupChat) {
                    drawable = r.getDrawable(R.drawable.ic_avatar_groupchat);
                } else {
                    drawable = r.getDrawable(R.drawable.ic_avatar_contact);
                }
                break;
            }
        }
        return drawable;
    }

    /**
     * A size resource of 0 falls back to the big initials font. getDimension returns pixels as a
     * float and the cast drops the fraction, so 20.7 becomes 20.
     */
    private int getFontSize(Context context, @DimenRes int sizeInitialRes) {
        int sizePixels;
        if (sizeInitialRes == 0) {
            sizeInitialRes = R.dimen.initial_font_size_big;
        }
        if (sHasMapTextSizeInitial.containsKey(sizeInitialRes)) {
            sizePixels = sHasMapTextSizeInitial.get(sizeInitialRes);
        } else {
            sizePixels = (int) context.getResources().getDimension(sizeInitialRes);
            sHasMapTextSizeInitial.put(sizeInitialRes, sizePixels);
        }
        return sizePixels;
    }

    /**
     * A HashMap accepts a null key, so a null name is also given a color and stored under null.
     */
    private int getColorBackground(Context context, String name) {
        if (sHasMapColor == null) {
            sHasMapColor = new HashMap<>();
        }

        Integer color = sHasMapColor.get(name);
        if (color == null) {
            color = getRandomColor(context);
            sHasMapColor.put(name, color);
        }
        return color;
    }

    /**
     * Picks uniformly among the configured color strings; an empty array would make nextInt throw,
     * and a string that Color.parseColor cannot read throws IllegalArgumentException.
     */
    private int getRandomColor(Context context) {
        String[] allColors = getAllColors(context);
        int item = new Random().nextInt(allColors.length);
        return Color.parseColor(allColors[item]);
    }

    /**
     * The color array is read from resources once and then reused for the rest of the process.
     */
    private String[] getAllColors(Context context) {
        if (sAllColors == null) {
            sAllColors = context.getResources().getStringArray(R.array.avatar_default_colors);
        }
        return sAllColors;
    }

    /**
     * @param displayName The display name
     * @return the initials to use for a name
     */
    private String getInitialsFromName(String displayName) {
        // Takes the first character, then the first character after the first space, or the second
        // character when there is no usable space. Examples: "John Smith" gives "JS", "Anna" gives
        // "An", "A" gives "A", and "Bob " gives "Bo" because nothing follows its space.
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }

        String result = "";
        if (displayName.length() > 0) {
            result = displayName.substring(0, 1);
        }

        String suffix = "";
        int spacePos = displayName.indexOf(" ");
        if (spacePos >= 0 && displayName.length() > spacePos + 1) {
            suffix = displayName.substring(spacePos + 1, spacePos + 2);
        } else if (displayName.length() > 1) {
            result += displayName.substring(1, 2);
        }

        return result + suffix;
    }

    /**
     *
     * @param name name person
     * @return Bitmap default person
     */
    @SuppressWarnings("all")
    private Bitmap getBitmaPhotoDefault(TypePhoto typePhoto, Context context, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        Bitmap result = getMemoryCache().get(PREFIX_PHOTO + name);
        if (result == null) {
            result = createBitmaPhotoDefaultFromDrawable(typePhoto, context, name, isGroupChat, sizeInitialRes);
            getMemoryCache().put(PREFIX_PHOTO + name, result);
        }
        return result;
    }

    /**
     * Renders the placeholder drawable into a square ARGB_8888 bitmap whose side is the launcher's
     * large icon size; with a size of 96 that is a 96x96 bitmap. setBounds is needed because a
     * drawable draws only within its bounds.
     */
    private Bitmap createBitmaPhotoDefaultFromDrawable(TypePhoto typePhoto, Context context, String name, boolean isGroupChat, @DimenRes int sizeInitialRes) {
        int sizeIcon = getSizeIcon(context);
        Drawable drawable = getDrawableBackground(typePhoto, context, name, isGroupChat, sizeInitialRes);
        Bitmap resultBitmap = Bitmap.createBitmap(sizeIcon, sizeIcon, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        drawable.setBounds(0, 0, sizeIcon, sizeIcon);
        drawable.draw(canvas);
        return resultBitmap;
    }

    /**
     * Protected, so a subclass can supply a different avatar size.
     */
    protected int getSizeIcon(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLauncherLargeIconSize();
    }

    static class ContactsContentObserver extends ContentObserver {
        ContactsContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Each change under the contacts authority pushes the refresh time 30 seconds past now, so
         * a burst of changes delays eviction until 30 seconds after the last one.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (uri.toString().startsWith(AppImageLoader.CONTENT_CONTACTS_URI_PREFIX)) {
                nextAllowedContactPhotosToRefreshTimestamp = new Date().getTime() + CONTACT_PHOTO_REFRESH_DELAY;
            }
        }
    }
}
