/*
 * Downloads one app icon and reports it to an IconRetrievalListener as a square bitmap of the
 * requested size. The request URL is the icon URL with its width parameter rewritten.
 * parseResponse buffers the body, decodes it as ARGB_4444, scales it to icon_size when needed and
 * rounds the corners. onFinish reports success only when that produced a bitmap, and the getters
 * give the listener the original URL and grid cell.
 */
package com.galnoto.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnoto.util.ImageHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadIconTask extends NetworkTask {
    private static final String TAG = "LoadIconTask";

    private MapLoader.IconRetrievalListener mRetrievalListener;
    private MapLoader.IconToLoad mIconToLoad;

    private Bitmap mIconImage;
    /**
     * Passed through to ImageHelper.getRoundedCornerBitmap.
     */
    private boolean mIsSmallHeap = false;

    protected LoadIconTask(MapLoader.IconToLoad icon_to_load, MapLoader.IconRetrievalListener listener,
            boolean is_small_heap) {
        super();
        mIconToLoad = icon_to_load;
        mIconImage = null;
        mRetrievalListener = listener;
        mIsSmallHeap = is_small_heap;
    }

    /**
     * Change the size of the google play icon by replacing "=w" plus a width with "=w" plus the icon size.
     * Therefore it's not guaranteed to work in the future.
     * 
     * @param url
     *            Url string of the google play icon.
     * @return Url string with the google play icon size modified.
     */
    private String changeIconUrl(String url) {
        // With icon_size 96, "…=w300" becomes "…=w96". Every "=w" followed by digits is changed,
        // and a URL with none is requested as it is.
        return url.replaceAll("=w\\d+", String.format("=w%d", mIconToLoad.icon_size));
    }

    public String getOriginalIconUrl() {
        return mIconToLoad.url;
    }

    public int getIconCellRow() {
        return mIconToLoad.cell_row;
    }

    public int getIconCellCol() {
        return mIconToLoad.cell_col;
    }

    @Override
    protected String getRequestUrl() {
        return changeIconUrl(mIconToLoad.url);
    }

    @Override
    protected String getRequestBody() {
        return null;
    }

    @Override
    protected void parseResponse(InputStream responseStream) throws IOException {
        try {

            Bitmap icon_image = decodeIconImage(responseStream);

            if (icon_image == null) {
                mIconImage = null;
            } else {

                // Scaling runs only when either side differs: a 300x300 decode with icon_size 96
                // becomes 96x96 with filtering, while a matching bitmap is used as it is.
                if (icon_image.getWidth() != mIconToLoad.icon_size
                        || icon_image.getHeight() != mIconToLoad.icon_size) {
                    icon_image = Bitmap.createScaledBitmap(icon_image, mIconToLoad.icon_size,
                            mIconToLoad.icon_size, true);
                }
                final int radius = 5;
                // The intermediate bitmap is recycled right after this call, so mIconImage must be
                // a separate bitmap from it.
                mIconImage = ImageHelper.getRoundedCornerBitmap(icon_image, radius, mIsSmallHeap);
                icon_image.recycle();
            }
        } catch (Exception e) {
            mIconImage = null;
        }
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks before decoding. It returns null when any
     * read throws, since the catch swallows the exception, or when BitmapFactory cannot decode the
     * bytes.
     */
    private Bitmap decodeIconImage(InputStream responseStream) {
        Bitmap icon_image = null;
        BufferedInputStream in;
        ByteArrayOutputStream out;
        final int BUFFER_SIZE = 16 * 1024;

        try {
            in = new BufferedInputStream(responseStream, BUFFER_SIZE);
            out = new ByteArrayOutputStream(BUFFER_SIZE);
        } catch (Exception e) {
            return icon_image;
        }
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
                out.write(buffer, 0, length);
            }
            in.close();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // ARGB_4444 uses 2 bytes per pixel instead of 4, so a 96x96 icon takes 18432 bytes
            // rather than 36864. Dithering softens the banding caused by the reduced colour depth.
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            opts.inDither = true;

            icon_image = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()),
                    null, opts);
            out.close();

        } catch (Exception e) {}
        return icon_image;
    }

    public Bitmap getIconImage() {
        return mIconImage;
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (mRetrievalListener != null) {
            // With no listener, nothing is reported. An error from the task, or a missing bitmap,
            // is reported as an error.
            if (hasError() || mIconImage == null) {
                mRetrievalListener.onError(this);
            } else {
                mRetrievalListener.onSuccess(this);
            }
        }
    }
}
