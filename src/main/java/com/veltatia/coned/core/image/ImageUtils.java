/*
 * Downloads images over HTTP and either writes them unchanged to external storage, decodes them
 * downsampled in memory, or caches them on disk as re-encoded JPEGs; it also builds a bitmap with
 * a mirrored, fading reflection. The two public getters choose by the external-storage flag:
 * without storage they stream twice through downloadImageNoSdcard, and with storage they lock on a
 * per-path token from SynchronizationUtils and go through downloadAndCacheImage, whose cached file
 * cacheBitmapLq can shrink into a ".lq" sibling. Every sample size comes from
 * getImageCompressFactor, which reads only the image bounds and divides the ARGB byte count by an
 * ImageQuality budget. Those budgets are static fields that setMemoryClass swaps, and cancellation
 * is a shared AtomicBoolean checked between steps and passed into the copy.
 */
package com.veltatia.coned.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Environment;

import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class ImageUtils.<br>
 * Includes different operations on images as save image to the public folder,
 * download images, caching with different quality and get bitmap with
 * reflection.
 */
public class ImageUtils
{

    /** Tag for logging. */
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Appended to the cache path to name the low-quality copy, so "folder/image/image.jpg" gets
     * "folder/image/image.jpg.lq" beside it.
     */
    private static final String LQ_SUFFIX = ".lq";

    /**
     * Request header set on every connection this class opens, before its input stream is read.
     */
    private static final String USER_AGENT_PROPERTY = "User-Agent";

    private static final String USER_AGENT_PROPERTY_VALUE = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";

    /**
     * Byte budgets compared against width * height * 4 in getImageCompressFactor; there is one
     * LQ/HQ/MQ triple for each memory class handled in setMemoryClass.
     */
    private static final int MAX_LQ_FILE_SIZE_HIGH_PERFORMANCE = 150000; //150KB

    private static final int MAX_HQ_FILE_SIZE_HIGH_PERFORMANCE = 900000; //900KB

    private static final int MAX_MQ_FILE_SIZE_HIGH_PERFORMANCE = 500000; //500KB

    private static final int MAX_LQ_FILE_SIZE_NORMAL = 100000; //100KB

    private static final int MAX_HQ_FILE_SIZE_NORMAL = 750000; //750KB

    private static final int MAX_MQ_FILE_SIZE_NORMAL = 400000; //400KB

    private static final int MAX_LQ_FILE_SIZE_MEMORY_SAVE_MODE = 70000; //70KB

    private static final int MAX_HQ_FILE_SIZE_MEMORY_SAVE_MODE = 670000; //670KB

    private static final int MAX_MQ_FILE_SIZE_MEMORY_SAVE_MODE = 370000; //370KB

    /**
     * Sample size used when the ratio of decoded size to budget rounds to zero, i.e. the image
     * already fits.
     */
    private static final int DEFAULT_COMPRESS_FACTOR = 1;

    /**
     * Active budgets, starting in memory-save mode and rewritten by setMemoryClass.
     */
    private static int MAX_LQ_FILE_SIZE = MAX_LQ_FILE_SIZE_MEMORY_SAVE_MODE;

    private static int MAX_HQ_FILE_SIZE = MAX_HQ_FILE_SIZE_MEMORY_SAVE_MODE;

    private static int MAX_MQ_FILE_SIZE = MAX_MQ_FILE_SIZE_MEMORY_SAVE_MODE;

    public enum ImageQuality
    {

        /**
         * Each constant copies its static field once, when the enum is initialized, so
         * setMemoryClass only changes these budgets if it runs before ImageQuality is first used.
         */
        LOW(MAX_LQ_FILE_SIZE),
        HIGH(MAX_HQ_FILE_SIZE),
        MEDIUM(MAX_MQ_FILE_SIZE);

        private int maxFileSize;

        public int getMaxFileSize()
        {
            return maxFileSize;
        }

        private ImageQuality(int maxFileSize)
        {
            this.maxFileSize = maxFileSize;
        }
    };

    /**
     * Downloads the image and saves it to the public accessible folder.
     * 
     * @param imageUrl
     *            the image url
     * @param isCanceled
     *            the is canceled flag
     * @throws DataException
     *             if the image could not be downloaded
     */
    public synchronized static void saveToPublicFolder(String imageUrl,
            AtomicBoolean isCanceled) throws DataException
    {
        // Target is the root of external storage, not an app-specific folder.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();

        File image = new File(dir, imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
        // Any earlier file with the same name is removed so the download writes into a fresh file.
        if (image.exists())
        {
            image.delete();
        }

        boolean wasDownloaded = downloadImage(imageUrl, image, isCanceled);
        // A cancelled download also returns false, but only a failure that was not cancelled
        // raises DataException; cancellation ends silently.
        if (!wasDownloaded && !isCanceled.get())
        {
            throw new DataException("Failed to download image");
        }
    }

    /**
     * Download image.
     * 
     * @param imageUrl
     *            the image url
     * @param image
     *            the destination file
     * @param isCanceled
     *            the is canceled flag
     * 
     * @return true, if succeeded
     */
    private static boolean downloadImage(String imageUrl, File image, AtomicBoolean isCanceled)
    {
        boolean success = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            // The destination is created before the connection opens, so every failure path below
            // deletes it to leave no partial file.
            image.createNewFile();
            URL url = new URL(imageUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setRequestProperty(USER_AGENT_PROPERTY, USER_AGENT_PROPERTY_VALUE);
            is = urlConnection.getInputStream();
            fos = new FileOutputStream(image);
            // A false result is treated as cancellation by the flag; the partly written file is
            // then removed.
            boolean copyingResult = IOUtils.copy(is, fos, isCanceled);
            if (!copyingResult)
            {
                image.delete();
                L.e(TAG, "Downloading was canceled.");
            }
            else
            {
                success = true;
            }
        }
        catch (Exception e)
        {
            // Any failure (bad URL, network, disk) deletes the file and reports false instead of
            // throwing.
            image.delete();
            L.e(TAG, e.getMessage(), e);
            success = false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
        return success;
    }

    /**
     * Opens two connections to the same URL because getImageCompressFactor consumes the first
     * stream just to read the bounds; the second stream is decoded for real. Nothing touches the
     * disk, and exceptions are logged and give null.
     */
    public synchronized static Bitmap downloadImageNoSdcard(String imageUrl,
            AtomicBoolean isCanceled, ImageQuality imageQuality)
    {
        InputStream isCompressFactor = null;
        InputStream is = null;
        Bitmap bm = null;

        try
        {
            URL url = new URL(imageUrl);
            URLConnection urlConnectionCompressFactor = url.openConnection();
            urlConnectionCompressFactor
                    .setRequestProperty(USER_AGENT_PROPERTY, USER_AGENT_PROPERTY_VALUE);
            isCompressFactor = urlConnectionCompressFactor.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();

            URLConnection urlConnection = url.openConnection();
            urlConnection.setRequestProperty(USER_AGENT_PROPERTY, USER_AGENT_PROPERTY_VALUE);
            // Sample size is fixed from the first stream before the second stream is read.
            options.inSampleSize = getImageCompressFactor(isCompressFactor, imageQuality);
            is = urlConnection.getInputStream();
            bm = BitmapFactory.decodeStream(is, null, options);
        }
        catch (Exception e)
        {
            L.e(TAG, e.getMessage(), e);
        }
        finally
        {
            if (isCompressFactor != null)
            {
                try
                {
                    isCompressFactor.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }

        return bm;
    }

    /**
     * Downloads the image, re-encodes it with particular quality into the
     * cache file and returns the bitmap.
     * 
     * @param imageUrl
     *            the image url
     * @param imagePath
     *            the image path
     * @return the bitmap
     */
    private static Bitmap downloadAndCacheImage(String imageUrl, String imagePath,
            AtomicBoolean isCanceled, ImageQuality imageQuality)
    {

        Bitmap result = null;
        // Directory is the part before the last '/'; a path without '/' makes substring throw
        // here, outside any try, so callers must pass a path containing a folder.
        String imageDirectory = imagePath.substring(0, imagePath.lastIndexOf('/'));

        File dir = new File(imageDirectory);
        File image = new File(imagePath);
        FileInputStream fis = null;
        // Directory creation is serialized on the class lock across all paths.
        synchronized (ImageUtils.class)
        {
            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }

        boolean imageWasDownloaded = downloadImage(imageUrl, image, isCanceled);
        if (!imageWasDownloaded)
        {
            return result;
        }

        // A cancellation that arrives after a completed copy still discards the downloaded file.
        if (isCanceled.get())
        {
            image.delete();
            return result;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        try
        {
            fis = new FileInputStream(image);
            // The bounds pass reads from a separate stream, so the file is later decoded again by
            // path.
            options.inSampleSize = getImageCompressFactor(fis, imageQuality);
        }
        catch (FileNotFoundException e)
        {
            L.e(TAG, e.getMessage(), e);
            return result;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }

        // Decoding, deleting and rewriting the file happen under one class-wide lock, so no other
        // caller of this method decodes or rewrites a cache file in between.
        synchronized (ImageUtils.class)
        {
            // The file is decoded with the sample size and then overwritten with that smaller
            // bitmap as JPEG at quality 100, so the cache holds the downsampled image, not the raw
            // download.
            result = BitmapFactory.decodeFile(imagePath, options);
            image.delete();
            try
            {
                image.createNewFile();
            }
            catch (Exception e)
            {
                image.delete();
                L.e(TAG, e.getMessage(), e);
            }
            OutputStream outStream = null;
            try
            {
                outStream = new FileOutputStream(image);
                // If decodeFile returned null, this call throws; the catch below deletes the file
                // and the method returns null.
                result.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            }
            catch (Exception e)
            {
                image.delete();
                L.e(TAG, e.getMessage(), e);
                result = null;
            }
            finally
            {
                if (outStream != null)
                {
                    try
                    {
                        outStream.close();
                    }
                    catch (IOException e)
                    {
                        L.e(TAG, e.getMessage(), e);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Builds the low-quality copy from the already cached file: it samples that file against the
     * LOW budget, writes the result to imagePath + LQ_SUFFIX as JPEG, and returns the decoded
     * bitmap, or null after deleting a partial .lq file.
     */
    private static Bitmap cacheBitmapLq(String imagePath)
    {
        Bitmap result = null;
        OutputStream outStream = null;
        File imageLQ = null;

        File image = new File(imagePath);
        BitmapFactory.Options optionsLq = new BitmapFactory.Options();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(image);
            optionsLq.inSampleSize = getImageCompressFactor(fis, ImageQuality.LOW);
            // The stream opened above was consumed by the bounds pass; the bitmap is decoded again
            // from the path.
            result = BitmapFactory.decodeFile(imagePath, optionsLq);

            imageLQ = new File(imagePath + LQ_SUFFIX);
            imageLQ.createNewFile();
        }
        catch (IOException e)
        {
            if (imageLQ != null)
            {
                imageLQ.delete();
            }
            L.e(TAG, e.getMessage(), e);
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e1)
                {
                    L.e(TAG, e1.getMessage(), e1);
                }
            }
            // The input stream is closed here because this early return skips the finally block
            // further down.
            return null;
        }

        try
        {
            outStream = new FileOutputStream(imageLQ);
            result.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
        }
        catch (Exception e)
        {
            imageLQ.delete();
            L.e(TAG, e.getMessage(), e);
            return null;
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }

            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Gets bitmap with low quality and cache with high quality if possible.<br>
     * 
     * @param imageUrl
     *            the url to image
     * @param imagePath
     *            the path where the image should be cached after downloading <b>Example:</b> folder/image/image.jpg
     * @param isCanceled
     *            the is canceled flag
     * @param isExternalStorageAvailable
     *            the is external storage available
     * @return the image with low quality or null in case of problem
     */
    public static Bitmap getBitmapLqAndCacheHq(String imageUrl, String imagePath,
            AtomicBoolean isCanceled, AtomicBoolean isExternalStorageAvailable)
    {
        Bitmap result = null;
        // Spaces are stripped so the cache file and the lock token use the same key; "my img.jpg"
        // and "myimg.jpg" map to one entry.
        imagePath = imagePath.replace(" ", "");

        if (isCanceled.get())
        {
            return result;
        }

        if (!isExternalStorageAvailable.get())
        {
            result = downloadImageNoSdcard(imageUrl, isCanceled, ImageQuality.LOW);
        }
        else
        {
            // SynchronizationUtils returns one String object per path, so threads asking for the
            // same path wait here while different paths proceed in parallel.
            synchronized (SynchronizationUtils.getToken(imagePath))
            {

                File imageHq = new File(imagePath);
                if (!imageHq.exists())
                {
                    // Fills the HQ cache only when it is missing; an existing file is trusted as
                    // already downsampled.
                    Bitmap imageWithHQ = downloadAndCacheImage(imageUrl, imagePath, isCanceled,
                            ImageQuality.HIGH);
                    if (imageWithHQ != null)
                    {
                        // Only the cached file is needed here, so the decoded HQ bitmap is
                        // released at once.
                        imageWithHQ.recycle();
                    }
                }
                if (!isCanceled.get())
                {
                    File imageLq = new File(imagePath + LQ_SUFFIX);
                    if (imageLq.exists())
                    {
                        // An existing .lq file is decoded as is, with no further sampling.
                        result = BitmapFactory.decodeFile(imagePath + LQ_SUFFIX);
                    }
                    else
                    {
                        result = cacheBitmapLq(imagePath);
                    }

                    // The storage flag is read again because it may have changed during the
                    // download; only then is an in-memory LOW download tried.
                    if (result == null && !isExternalStorageAvailable.get())
                    {
                        result = downloadImageNoSdcard(imageUrl, isCanceled, ImageQuality.LOW);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Gets bitmap from cache (if exists) or downloads and caches it with the
     * given quality.<br>
     * 
     * @param imageUrl
     *            the url to image
     * @param imagePath
     *            the path where the image should be cached after downloading <b>Example:</b> folder/image/image.jpg
     * @param isCanceled
     *            the is canceled flag
     * @param isExternalStorageAvailable
     *            the is external storage available
     * @param imageQuality
     *              quality of the image
     *              
     * @return the image or null in case of problem
     */
    public static Bitmap getBitmap(String imageUrl, String imagePath,
            AtomicBoolean isCanceled, AtomicBoolean isExternalStorageAvailable, ImageQuality imageQuality)
    {
        Bitmap result;
        imagePath = imagePath.replace(" ", "");

        if (isCanceled.get())
        {
            result = null;
        }
        else if (!isExternalStorageAvailable.get())
        {
            result = downloadImageNoSdcard(imageUrl, isCanceled, imageQuality);
        }
        else
        {
            synchronized (SynchronizationUtils.getToken(imagePath))
            {

                File image = new File(imagePath);
                
                if (!image.exists())
                {
                    result = downloadAndCacheImage(imageUrl, imagePath, isCanceled, imageQuality);
                }
                else
                {
                    // Cached files were already downsampled when written, so they are decoded at
                    // full size.
                    result = BitmapFactory.decodeFile(imagePath);
                }

                if (result == null && !isExternalStorageAvailable.get())
                {
                    result = downloadImageNoSdcard(imageUrl, isCanceled, imageQuality);
                }
            }
        }
        
        return result;
    }

    /**
     * Gets a new bitmap from incoming with reflection.
     * 
     * @param originalImage
     *            the bitmap to transform
     * @return the bitmap with reflection
     */
    public static Bitmap getBitmapWithRefelection(Bitmap originalImage)
    {
        // With a gap of zero, the rectangle drawn below has no height and the reflection starts
        // directly under the original.
        int reflectionGap = 0;
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Takes the bottom half of the image (height / 2 rows) and flips it vertically with the -1
        // y scale.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width,
                height / 2, matrix, false);

        // Output is one and a half times as tall; a 200x300 image gives 200x450, with the
        // reflection in rows 300 to 450.
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);

        Paint defaultPaint = new Paint();
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // Gradient runs from the bottom of the original to the bottom of the output, with alpha
        // falling to zero toward the bottom.
        LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // DST_IN keeps the pixels already drawn and multiplies them by the gradient's alpha, so
        // the reflection fades out toward the bottom edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

        return bitmapWithReflection;
    }

    /**
     * Reads only the bounds from the stream and returns a sample size, the rounded ratio of the
     * decoded ARGB size to the quality budget. The stream is consumed, so callers decode from a
     * new stream or from the file path. For 1000x800 with HIGH in memory-save mode: 3,200,000 /
     * 670,000 = 4.78, giving 5.
     */
    public static int getImageCompressFactor(InputStream is, ImageQuality imageQuality)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, opts);

        // Four bytes per pixel as in ARGB_8888; if decoding fails, outWidth and outHeight are not
        // filled in and this method falls back to the default factor.
        int actualSize = opts.outHeight * opts.outWidth * 4;
        int compressFactor = (int) Math.round((double) actualSize / imageQuality.getMaxFileSize());

        L.i(TAG, "size: " + actualSize + " compress: " + compressFactor + " max: "
                + imageQuality.getMaxFileSize());

        // Small images round to zero, e.g. 100x100 gives 40,000 / 670,000 = 0.06 → 0, and become 1
        // so no downsampling happens.
        if (compressFactor <= 0)
        {
            compressFactor = DEFAULT_COMPRESS_FACTOR;
        }
        return compressFactor;
    }

    /**
     * Sets the memory class.
     * 
     * @param memoryClass
     *            the new memory class
     */
    public static void setMemoryClass(ConEdApplication.MemoryClass memoryClass)
    {
        // Replaces all three budgets together; since the fields are plain statics, later reads in
        // any thread use whichever set was written last.
        switch (memoryClass)
        {
            case LOW:
            {
                MAX_LQ_FILE_SIZE = MAX_LQ_FILE_SIZE_MEMORY_SAVE_MODE;
                MAX_HQ_FILE_SIZE = MAX_HQ_FILE_SIZE_MEMORY_SAVE_MODE;
                MAX_MQ_FILE_SIZE = MAX_MQ_FILE_SIZE_MEMORY_SAVE_MODE;
                break;
            }
            case NORMAL:
            {
                MAX_LQ_FILE_SIZE = MAX_LQ_FILE_SIZE_NORMAL;
                MAX_HQ_FILE_SIZE = MAX_HQ_FILE_SIZE_NORMAL;
                MAX_MQ_FILE_SIZE = MAX_MQ_FILE_SIZE_NORMAL;
                break;
            }
            case HIGH:
            {
                MAX_LQ_FILE_SIZE = MAX_LQ_FILE_SIZE_HIGH_PERFORMANCE;
                MAX_HQ_FILE_SIZE = MAX_HQ_FILE_SIZE_HIGH_PERFORMANCE;
                MAX_MQ_FILE_SIZE = MAX_MQ_FILE_SIZE_HIGH_PERFORMANCE;
                break;
            }
        }
    }
}
