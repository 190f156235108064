/*
 * Prints each ImageUtil result for one coloured view: its background colour, a PNG capture decoded
 * back to show its size and centre pixel, a JPEG recompression of that capture saved to the app's
 * private storage, the capture's MD5, and the image check on a TextView.
 */
package com.ibm.eo.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.TLFCacheFile;
import com.ibm.eo.util.ImageUtil;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's part: hand the SDK its Application, lay out a view, and call each ImageUtil job.
// Run with: mvn -B -q test -Dtest=ImageUtilExample
@RunWith(RobolectricTestRunner.class)
public class ImageUtilExample
{
    @Test
    public void run()
    {
        Application application = RuntimeEnvironment.getApplication();
        // Called before any ImageUtil job, as the test's setUp does too.
        EOCore.setApplication(application);

        View view = new View(application);
        view.setBackgroundColor(Color.rgb(0x20, 0x80, 0xC0));
        // Layout gives the view its 120 by 80 pixel bounds; before it the view is 0 by 0.
        view.layout(0, 0, 120, 80);
        // Drawn once, as on screen, so that the background is bounded to the view
        view.draw(new Canvas(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));

        // %06X prints six hex digits; the test shows getColor drops the alpha, so this background
        // would print #2080C0.
        System.out.printf("getColor: #%06X%n", ImageUtil.getColor(view.getBackground()));

        byte[] captured = ImageUtil.getBitmapByteArray(view.getBackground(), view, Bitmap.CompressFormat.PNG, 100);
        Bitmap decoded = BitmapFactory.decodeByteArray(captured, 0, captured.length);
        // The & 0xFFFFFF below masks off the alpha byte so the centre pixel prints in the same
        // form as getColor's result.
        System.out.printf("getBitmapByteArray: %d bytes, %dx%d, centre #%06X%n", captured.length, decoded.getWidth(),
            decoded.getHeight(), decoded.getPixel(decoded.getWidth() / 2, decoded.getHeight() / 2) & 0xFFFFFF);

        // 50 is the percent each side is scaled by, as the test checks with a 200 by 100 bitmap.
        ByteArrayOutputStream screenshot = ImageUtil.compressImage(decoded, "screenshot.jpg", 50, 80, Bitmap.CompressFormat.JPEG);
        System.out.printf("compressImage: %d bytes at 50%%%n", screenshot.size());

        // The stream itself is the data; the test shows saveImage fails when given a byte array.
        boolean saved = ImageUtil.saveImage(new TLFCacheFile("images", "screenshot.jpg", screenshot));
        // Mode 0 is Context.MODE_PRIVATE, the same directory the test reads saved files from.
        System.out.printf("saveImage: %s, %s%n", saved, application.getDir("images", 0).getAbsolutePath() + "/screenshot.jpg");

        System.out.printf("getMD5Hash: %s%n", ImageUtil.getMD5Hash(captured));

        TextView textView = new TextView(application);
        textView.setText("\uFFFC picture");
        System.out.printf("hasSpannedStringImage: %s%n", ImageUtil.hasSpannedStringImage(textView));
    }
}
