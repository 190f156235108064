/*
 * Turns Android bitmaps and drawables into compressed image bytes, writes compressed data into
 * private app directories, samples a drawable's center color and hashes image bytes into an
 * uppercase hex MD5 string. getBitmapByteArray is the main path. It copies or renders a drawable
 * into a bitmap, or with no drawable a TextView whose text starts with a non-letter, non-digit
 * character. It then scales the bitmap from pixels to density-independent size, compresses it and
 * recycles the bitmaps it created. compressImage produces the kind of stream that saveImage
 * expects as a cache file's data, since saveImage casts getData to ByteArrayOutputStream. Most
 * public methods catch exceptions, log them through LogInternal under the EOCore instance name and
 * return null, false or 0.
 */
package com.ibm.eo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.TLFCacheFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class ImageUtil {

    /**
     * Lazily created shared instance; it is volatile so a write from one thread is visible to
     * others. None of the static methods use it.
     */
    private static volatile ImageUtil _myInstance;
    /**
     * Divisor when scaling by a percentage, and the full quality value passed to Bitmap.compress.
     */
    private static final int PERCENT = 100;
    /**
     * This mask, MASK_BITS and THIRD_ELEMENT together turn each digest byte into exactly two hex
     * characters.
     */
    private static final int LAST_8_BITS = 0xFF;
    private static final int MASK_BITS = 0x100;
    private static final int THIRD_ELEMENT = 3;
    /**
     * Keeps the red, green and blue bytes of a sampled pixel and drops the alpha byte.
     */
    private static final int RGB_BITS = 0xffffff;

    private ImageUtil () { 
    }

    public static ImageUtil getInstance () {	
        if (null == _myInstance)
        {
            synchronized (ImageUtil.class)
            {
                _myInstance = new ImageUtil();
            }
        }
        return _myInstance;
    }

    /**
     * Scales both sides by percentOfScreenshotsSize with integer division, so a 1080x1920 bitmap
     * at 50 becomes 540x960. If a side rounds to 0, for example 1x1 at 50, createScaledBitmap
     * throws before the stream exists and null is returned.
     */
    public static ByteArrayOutputStream compressImage(Bitmap bmp, String filename, int percentOfScreenshotsSize, 
        int percentToCompressImage, Bitmap.CompressFormat compressFormat)
    {
        Bitmap picture;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            int height = (bmp.getHeight() * percentOfScreenshotsSize) / PERCENT;
            int width = (bmp.getWidth() * percentOfScreenshotsSize) / PERCENT;
            picture = Bitmap.createScaledBitmap(bmp, width, height, false);

            byteArrayOutputStream = new ByteArrayOutputStream();
            picture.compress(compressFormat, percentToCompressImage, byteArrayOutputStream);
            // createScaledBitmap may hand back the source itself when the size is unchanged, for
            // example at 100 percent, so only a distinct copy is recycled and the caller's bitmap
            // stays usable.
            if (picture != bmp)
            {
                picture.recycle();
            }
            picture = null;
        }
        catch (Exception e)
        {
            LogInternal.logException(EOCore.getInstance().name(), e, "Trying to compress image:" + filename);
        }

        return byteArrayOutputStream;
    }

    /**
     * getDir creates the private directory if needed. True is returned only after the whole
     * compressed stream has been written.
     */
    public static Boolean saveImage(TLFCacheFile tlfCacheFile)
    {
        File directory = null, filename = null;
        FileOutputStream outputStream = null;
        Boolean hasBeenSaved = false;
		 
        try
        {
            directory = EOCore.getApplication().getApplicationContext().getDir(tlfCacheFile.getDirectory(), Context.MODE_PRIVATE);
            filename = new File(directory, tlfCacheFile.getFileName());
            outputStream = new FileOutputStream(filename);
            ByteArrayOutputStream compressedData = (ByteArrayOutputStream) tlfCacheFile.getData();
            compressedData.writeTo(outputStream); 
            LogInternal.log("Saved image to cache:" + filename.getAbsolutePath());
            hasBeenSaved = true; 
        }
        catch (Exception e)
        {
            LogInternal.logException(EOCore.getInstance().name(), e, "Trying to save file to cache:" + (null == filename ? "" : filename.getAbsolutePath()));
        }
        finally
        {
            // The stream is closed before any deletion so a partly written file can be removed
            // once its handle is released.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }

                // If we had an error then try and delete this file since it is probably corrupt                 
                if (!hasBeenSaved)
                {
                    if (!filename.delete())
                    {
                        LogInternal.log("File was not deleted:" + filename.getAbsolutePath());
                    }
                }
            }
            catch (Exception e2)
            {
                LogInternal.logException(EOCore.getInstance().name(), e2);
            }
        }
         
        return hasBeenSaved;
    }

    public static byte[] getBitmapByteArray(Drawable drawable, View view,
        Bitmap.CompressFormat compressFormat, int qualityPercent)
    {
        byte[] imageByteArray = null;
        Drawable thisDrawable;
        Bitmap bitmap = null;
        int bitmap_width = 1;
        int bitmap_height = 1;

        try
        {
            // Skipping when the system reports low memory avoids allocating full-size bitmaps at
            // that moment.
            if (isLowMemory())
            {
                LogInternal.log("Application has low memory, skipping getBitmapByteArray.", Log.INFO);
                return null;
            }

            thisDrawable = null;
            // A new drawable from the mutated constant state is a separate instance, so later
            // setBounds calls don't resize the drawable the view is showing.
            if (drawable != null && drawable.getConstantState() != null)
            {
                thisDrawable = drawable.mutate().getConstantState().newDrawable();
            }

            // Some views use StateListDrawable as the background so we need to get the correct internal Drawable
            if (thisDrawable != null && thisDrawable instanceof StateListDrawable)
            {
                thisDrawable = ((StateListDrawable) thisDrawable).getCurrent();
            }

            // Drawables without a constant state fall back to their current, mutated drawable.
            if (thisDrawable == null && drawable != null)
            {
                thisDrawable = drawable.getCurrent().mutate();
            }

            // Get the pixel density of the environment
            float pixelDensity = 1;
            // Density stays 1 when no environmental service is available, so sizes then remain in
            // raw pixels.
            if(EOCore.getEnvironmentalDataService() != null)
            {
                pixelDensity = EOCore.getEnvironmentalDataService().getPixelDensity();
            }

            if (thisDrawable != null)
            {
                if (thisDrawable instanceof BitmapDrawable)
                {
                    bitmap = ((BitmapDrawable) thisDrawable).getBitmap();

                    if(!bitmap.isMutable())
                    {
                        // The bitmap is copied only when it is immutable. Otherwise the drawable's
                        // own bitmap is used, and it is not recycled at the end of this method.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    // The view's width and height are in pixels so it needs to be converted to DPI if it is a BitmapDrawable
                    if (view != null)
                    {
                        // For example, a 300x150 px view at density 2.0 gives a 150x75 target
                        // size.
                        bitmap_width = Math.round(view.getWidth() / pixelDensity);
                        bitmap_height = Math.round(view.getHeight() / pixelDensity);

                        // The bitmap is scaled unless the view is a Button whose compound
                        // drawables array is non-null and non-empty, in which case the bitmap
                        // keeps its own size.
                        if ((!(view instanceof Button)) || ((view instanceof Button) && ((Button) view).getCompoundDrawables() == null || ((Button) view).getCompoundDrawables().length == 0))
                        {
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap_width, bitmap_height, false);
                        }
                    }
                }
                else
                {
                    // Nine-patch drawables get a fresh instance before being drawn at view size.
                    if ((thisDrawable instanceof NinePatchDrawable) && thisDrawable.getConstantState() != null)
                    {
                        thisDrawable = thisDrawable.mutate().getConstantState().newDrawable();
                    }
                }
         
                // This is not a BitmapDrawable
                if (thisDrawable != null && !(thisDrawable instanceof BitmapDrawable))
                {
                    if (view != null)
                    {
                        // Skip views that have no size
                        if (view.getWidth() > 0 && view.getHeight() > 0)
                        {
                            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

                            // The view's width and height are in pixels so it needs to be converted to DPI
                            bitmap_width = Math.round(view.getWidth() / pixelDensity);
                            bitmap_height = Math.round(view.getHeight() / pixelDensity);
                        }
                    }
                    else
                    {
                        // With no view the drawable is drawn at its intrinsic size. Drawables that
                        // report -1 make createBitmap throw, which is caught and logged, and null
                        // is returned.
                        bitmap = Bitmap.createBitmap(thisDrawable.getIntrinsicWidth(), thisDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        bitmap_width = Math.round(thisDrawable.getIntrinsicWidth() / pixelDensity);
                        bitmap_height = Math.round(thisDrawable.getIntrinsicHeight() / pixelDensity);
                    }

                    if (bitmap != null)
                    {
                        Canvas canvas = new Canvas(bitmap);
                        // Bounds cover the whole canvas so the drawable fills the bitmap rather
                        // than drawing at its previous bounds.
                        thisDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        thisDrawable.draw(canvas);
                        
                        // A null view is not a Button, so the result is always scaled when there
                        // is no view.
                        if ((!(view instanceof Button)) || ((view instanceof Button) && ((Button)view).getCompoundDrawables() == null || ((Button) view).getCompoundDrawables().length == 0))
                        {
                            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap_width, bitmap_height, false);
                        }
                    }
                }
            }
            else if (hasSpannedStringImage(view))
            {
			
                // Here the drawable is null and the view is a TextView, so the view itself is
                // rendered instead of a background.
                bitmap_width = Math.round(view.getWidth() / pixelDensity);
                bitmap_height = Math.round(view.getHeight() / pixelDensity);

                // A bitmap is created only when the measured height is positive; otherwise nothing
                // is returned.
                if (view.getMeasuredHeight() > 0)
                {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);

                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap_width, bitmap_height, false);
                }
            }

            if (bitmap != null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // React image views and spanned string images are kept at full quality
                if ((view != null && ("ReactImageView".equals(view.getClass().getSimpleName()))) || hasSpannedStringImage(view))
                {
                    // PERCENT is 100, the highest quality Bitmap.compress accepts.
                    bitmap.compress(compressFormat, PERCENT, stream);
                }
                else
                {
                    bitmap.compress(compressFormat, qualityPercent, stream);
                }

                imageByteArray = stream.toByteArray();

                stream.close();
                // The bitmap is recycled unless it is still the drawable's own bitmap, which
                // happens when that bitmap was mutable and not replaced by scaling. A null
                // thisDrawable fails instanceof, so the bitmap is recycled.
                if (!(thisDrawable instanceof BitmapDrawable) || bitmap != ((BitmapDrawable) thisDrawable).getBitmap())
                {
                    bitmap.recycle();
                }
            }
        }
        catch (Exception e)
        {
            LogInternal.logException(EOCore.getInstance().name(), e);
        }
        return (imageByteArray);
    }

    /**
     * Reads the system-wide lowMemory flag from ActivityManager.MemoryInfo, not the app's own heap
     * usage.
     */
    private static boolean isLowMemory ()
    {
        ActivityManager activityManager = (ActivityManager) EOCore.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.lowMemory;
    }

    // Returns the RGB color sampled at the center of the drawable, or 0 when it cannot be determined.
    public static long getColor(Drawable drawable)
    {
        long color = 0;
			 
        if (drawable == null)
        {
            return color;
        }

        try
        {
            // For state lists only a current nine-patch, gradient, color or ripple drawable is
            // sampled; any other current drawable leaves the result at 0.
            if (drawable instanceof StateListDrawable)
            {
                if (((StateListDrawable)drawable).getCurrent() instanceof NinePatchDrawable || ((StateListDrawable)drawable).getCurrent() instanceof GradientDrawable)
                {
                    color = getColorHelper(((StateListDrawable) drawable).getCurrent());
                }
                else if (((StateListDrawable)drawable).getCurrent() instanceof ColorDrawable)
                {
                    color = getColorHelper(((StateListDrawable) drawable).getCurrent());
                }
                else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ((StateListDrawable)drawable).getCurrent() instanceof RippleDrawable)
                {
                    RippleDrawable rippleDrawable = (RippleDrawable)((StateListDrawable)drawable).getCurrent();
                    color = getColorHelper(rippleDrawable.getCurrent());
                }
            }
            else
            {
                color = getColorHelper(drawable);
            }
        }
        catch (Exception e)
        {
            LogInternal.logException(EOCore.getInstance().name(), e);
        }

        return color;
    }

    /**
     * The bitmap uses the drawable's intrinsic size when both sides are positive, otherwise 10x10
     * for layer, ripple and React background drawables and 1x1 for the rest.
     */
    private static long getColorHelper(Drawable drawable)
    {
        int defaultSize = 10;
        int centerX, centerY;

        boolean useLargerSize = ((drawable instanceof LayerDrawable) || "RippleDrawable".equals(drawable.getClass().getSimpleName()) || "ReactViewBackgroundDrawable".equals(drawable.getClass().getSimpleName()));

        Bitmap bitmap = (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) ? Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888) : Bitmap.createBitmap((useLargerSize ? defaultSize : 1), (useLargerSize ? defaultSize : 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // A nine-patch is drawn through a new instance with bounds set to the canvas. Other
        // drawables draw with whatever bounds they already have.
        if ((drawable instanceof NinePatchDrawable) && drawable.getConstantState() != null)
        {
            NinePatchDrawable ninePatchDrawable = (NinePatchDrawable)drawable.getConstantState().newDrawable();
            ninePatchDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            ninePatchDrawable.draw(canvas);
            ninePatchDrawable = null;
        }
        else
        {
            drawable.draw(canvas);
        }

        // A 10x10 bitmap is sampled at (5,5), and a 1x1 bitmap at (0,0).
        centerX = (bitmap.getWidth() > 1 ? (bitmap.getWidth() / 2) : 0);
        centerY = (bitmap.getHeight() > 1 ? (bitmap.getHeight() / 2) : 0);

        long color = bitmap.getPixel(centerX, centerY);

        // getPixel returns an ARGB int that sign-extends when widened, so opaque red 0xFFFF0000
        // becomes a negative long; masking leaves 0xFF0000.
        color = color & RGB_BITS; //Remove the alpha value

        return color;
    }

    /**
     * Produces 32 hex characters for the 16-byte MD5 digest, upper-cased using the default locale.
     */
    public static String getMD5Hash(byte[] imageByteArray)
    {
        StringBuffer buffer = null; 
        MessageDigest messageDigest;
        String md5;

        try
        {	
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] byteData = messageDigest.digest(imageByteArray);

            buffer = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // OR-ing 0x100 forces three hex digits and substring keeps the last two, so byte
                // 0x0A becomes "10a" and then "0a", keeping the leading zero.
                buffer.append(Integer.toHexString((byteData[i] & LAST_8_BITS) | MASK_BITS).substring(1, THIRD_ELEMENT));
            }
        }
        catch (Exception e)
        {
            LogInternal.logException(EOCore.getInstance().name(), e);
        }

        md5 = buffer.toString();
        return md5.toUpperCase(Locale.getDefault());
    }

    /**
     * True only for a TextView with non-empty text whose first character is neither a letter nor a
     * digit, so text starting with "#" counts while "A" or "7" does not. A null or non-TextView
     * view gives false.
     */
    public static boolean hasSpannedStringImage(View view)
    {
        boolean hasSpannedString = false;

        // Don't include textviews with alpha or numeric first characters
        if (view instanceof TextView && ((TextView) view).length() > 0)
        {
            char firstCharacter = ((TextView) view).getText().charAt(0);
            if (!Character.isLetter(firstCharacter) && !Character.isDigit(firstCharacter))
            {
                hasSpannedString = true;
            }
        }

        return hasSpannedString;
    }
}
