/*
 * Checks ImageUtil under Robolectric against an Application handed to EOCore before each test,
 * covering scaling and compression, saving to the app's private directories, capture of views and
 * drawables, colour sampling, MD5 hashing and the text image check. Views are laid out by hand,
 * since nothing else gives them a size.
 */
package com.ibm.eo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.TLFCacheFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest
{
    private Application application;

    @Before
    public void setUp()
    {
        application = RuntimeEnvironment.getApplication();
        // Each test hands in its own Application, so EOCore's density service reads any per-test
        // qualifiers such as xhdpi.
        EOCore.setApplication(application);
    }

    private View laidOutView(int width, int height)
    {
        View view = new View(application);
        view.setBackground(new ColorDrawable(Color.RED));
        // Layout alone sizes the view; it is never measured or drawn.
        view.layout(0, 0, width, height);
        return view;
    }

    private static Bitmap decode(byte[] bytes)
    {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void compressImageScalesEachSideByPercentAndReturnsNullForAZeroSide()
    {
        Bitmap screenshot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

        // At 50 percent the 200 by 100 bitmap comes back as 100 by 50.
        ByteArrayOutputStream stream = ImageUtil.compressImage(screenshot, "shot", 50, 80, Bitmap.CompressFormat.JPEG);
        Bitmap picture = decode(stream.toByteArray());
        assertEquals(100, picture.getWidth());
        assertEquals(50, picture.getHeight());

        // Zero percent would make each side 0, and the test expects null rather than an empty
        // image.
        assertNull(ImageUtil.compressImage(screenshot, "shot", 0, 80, Bitmap.CompressFormat.JPEG));

        // A separate copy, so the check that a 100 percent call leaves its input unrecycled is
        // made on a bitmap nothing else uses.
        Bitmap fullSize = screenshot.copy(Bitmap.Config.ARGB_8888, false);
        assertNotNull(ImageUtil.compressImage(fullSize, "shot", 100, 80, Bitmap.CompressFormat.JPEG));
        assertFalse(fullSize.isRecycled());
    }

    @Test
    public void saveImageWritesTheDataAndLeavesNoFileWhenTheDataIsNotAStream() throws Exception
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {1, 2, 3});
        File saved = new File(application.getDir("images", Context.MODE_PRIVATE), "a.jpg");

        // A ByteArrayOutputStream is written out as the file's bytes under getDir("images").
        assertTrue(ImageUtil.saveImage(new TLFCacheFile("images", "a.jpg", data)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));

        // Raw bytes are not accepted as data; the call fails, and the a.jpg written just before
        // must be gone as well.
        assertFalse(ImageUtil.saveImage(new TLFCacheFile("images", "a.jpg", new byte[] {1, 2, 3})));
        assertFalse(saved.exists());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void getBitmapByteArrayCapturesAViewsBackgroundSizedInDp()
    {
        // Under xhdpi the density is 2.0, so the 60 by 40 pixel view gives a 30 by 20 capture,
        // whose centre is (15, 10).
        View view = laidOutView(60, 40);

        Bitmap captured = decode(ImageUtil.getBitmapByteArray(view.getBackground(), view, Bitmap.CompressFormat.PNG, 100));
        assertEquals(30, captured.getWidth());
        assertEquals(20, captured.getHeight());
        assertEquals(Color.RED, captured.getPixel(15, 10));

        Bitmap callersBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable with no view; the caller's bitmap must come back unrecycled.
        assertNotNull(ImageUtil.getBitmapByteArray(new BitmapDrawable(application.getResources(), callersBitmap), null, Bitmap.CompressFormat.PNG, 100));
        assertFalse(callersBitmap.isRecycled());
    }

    @Test
    public void getBitmapByteArrayDrawsATextViewWithAnImagePlaceholder()
    {
        TextView textView = new TextView(application);
        textView.setText("\uFFFC picture");
        // Measured and laid out at 80 by 30 pixels, and the capture is expected at that same size.
        textView.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, 80, 30);

        // No drawable is passed, so the capture comes from the TextView alone.
        Bitmap captured = decode(ImageUtil.getBitmapByteArray(null, textView, Bitmap.CompressFormat.PNG, 100));
        assertEquals(80, captured.getWidth());
        assertEquals(30, captured.getHeight());
    }

    @Test
    public void getBitmapByteArrayReturnsNullOnLowMemory()
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        // The shadow makes ActivityManager report low memory, which should make the capture return
        // null.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        View view = laidOutView(60, 40);

        assertNull(ImageUtil.getBitmapByteArray(view.getBackground(), view, Bitmap.CompressFormat.PNG, 100));
    }

    @Test
    public void getColorSamplesTheCentreWithoutAlphaAndIsZeroForNull()
    {
        ColorDrawable drawable = new ColorDrawable(0xFF123456);
        drawable.setBounds(0, 0, 10, 10);

        // 0xFF123456 sampled at the centre comes back as 0x123456 in a long, with the alpha byte
        // dropped.
        assertEquals(0x123456L, ImageUtil.getColor(drawable));
        assertEquals(0L, ImageUtil.getColor(null));
    }

    @Test
    public void getMD5HashGivesUppercaseHex()
    {
        // The MD5 digest of "abc", written in uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", ImageUtil.getMD5Hash("abc".getBytes()));
    }

    @Test
    public void hasSpannedStringImageIsTrueOnlyForTextStartingWithNeitherLetterNorDigit()
    {
        TextView textView = new TextView(application);
        textView.setText("\uFFFC picture");
        // The object replacement character is neither letter nor digit, so the text counts as
        // holding an image.
        assertTrue(ImageUtil.hasSpannedStringImage(textView));

        textView.setText("7 pictures");
        // A leading digit gives false, and so does a view that is not a TextView.
        assertFalse(ImageUtil.hasSpannedStringImage(textView));
        assertFalse(ImageUtil.hasSpannedStringImage(new View(application)));
    }
}
