/*
 * Decodes an image from the app's assets in two passes: the first reads only its bounds to pick a
 * power-of-two sample size, the second decodes the sampled pixels, which are then scaled with
 * filtering so the whole image fits the requested box with its aspect ratio kept.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads bitmaps from the assets, sampled down and scaled to fit a given size.
 */
public class BitmapUtils {

    /**
     * Returns the asset's image scaled, keeping its proportions, to fit within width x height. It
     * is first decoded with the largest power-of-two sample size that keeps it at least that big.
     */
    public static Bitmap loadBitmap(Context context, String assetName, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // read the size only
        options.inJustDecodeBounds = true;
        InputStream in = context.getAssets().open(assetName);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;

        // The bounds pass used up the first stream, so the asset is opened again for the real
        // decode.
        Bitmap bitmap;
        in = context.getAssets().open(assetName);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        if (bitmap == null)
            throw new IOException("Cannot decode " + assetName);

        // no size to fit (e.g. a view not measured yet): the decoded image as it is
        if (width <= 0 || height <= 0)
            return bitmap;

        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        // A 2000x1500 image fitted to 480x320 decodes at sample 4 to 500x375; the scale is
        // min(0.96, 0.853) = 0.853, giving 427x320. Math.max keeps each side at least 1 pixel.
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));

        if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight())
            return bitmap;

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    private static int calculateSampleSize(int imageWidth, int imageHeight, int width, int height) {
        int sampleSize = 1;

        // Doubles while halving once more still covers the box. For 2000x1500 into 480x320 it goes
        // 2 (1000x750), then 4 (500x375), and stops before 8 because 250 < 480. A non-positive box
        // keeps 1.
        while (width > 0 && height > 0 && imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height)
            sampleSize *= 2;

        return sampleSize;
    }
}
