/*
 * Static bitmap helpers that render a view into a bitmap, decode image bytes with a sample size
 * bounded by a pixel cap, and write a bitmap to a file. The sample size is computed in two steps:
 * a raw factor from the image bounds and the limits, then rounding. The pixel cap is tripled on
 * devices whose /proc/meminfo reports more than 1500 MB.
 */
package com.normelor.paletto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Bitmaps {
    public static Bitmap getBitmap(View view) {
        // An unmeasured view is measured with UNSPECIFIED specs so it takes its wanted size.
        if (view.getMeasuredHeight() == 0)
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return returnedBitmap;
    }

    public static Bitmap getBitmap(byte[] data) {
        if(data == null || data.length == 0) return null;

        Bitmap bitmap;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight and allocates no pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            // Limits are sides of 2048 and a pixel cap of 2048 × 1024 = 2,097,152.
            opt.inSampleSize = computeSampleSize(opt, 2048, 2048 * 1024);
            opt.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public static File getAnotherFilenameIfExist(File f) {
        File parent = f.getParentFile();
        File candidate = new File(f.getAbsolutePath());
        // Keeps the given name if it is free; otherwise tries random names image0.jpg to
        // image99999.jpg in the same folder until one is unused.
        while (candidate.exists()) {
            candidate = new File(parent, "image" + (int)(Math.random() * 100000.0) + ".jpg");
        }
        try {
            // Creating the empty file reserves the name.
            candidate.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return candidate;
    }

    public static File saveBitmapAsFile(Bitmap bitmap, String outFilePath, Bitmap.CompressFormat format, int quality, boolean checkDuplicate) {
        File f = new File(outFilePath);

        // With checkDuplicate false, a free name is picked; with true, an existing file at the
        // path is overwritten.
        if(!checkDuplicate) {
            f = getAnotherFilenameIfExist(f);
        }

        FileOutputStream fos = null;

        try {
            f.createNewFile();

            fos = new FileOutputStream(f);

            // A null bitmap leaves an empty file that is still returned; a failed compress returns
            // null.
            if(bitmap != null && !bitmap.compress(format, quality, fos)) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    private static Long getTotalRam() {
        RandomAccessFile reader = null;
        String line = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            line = reader.readLine();

            if(line != null) {
                // The first line is MemTotal in kB, so the second token times 1024 gives bytes.
                return Long.parseLong(line.split("\\s+")[1]) * 1024;
            } else {
                return null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     *  픽셀 수 상한선을 두어 BITMAP FACTORY에 적용할 샘플 크기를 계산함.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        Long ram = getTotalRam();
        if(ram != null && ram / 1024 / 1024 > 1500) { // 1,5G이상의 메모리에서는 큰 이미지 로딩 가능하도록 조정
            initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels * 3);
        }


        int roundedSize;
        // Values up to 8 round up to a power of two (3 becomes 4); larger values round up to a
        // multiple of 8 (10 becomes 16).
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // Smallest factor that keeps pixels within the cap: 4000 × 3000 = 12,000,000 over
        // 2,097,152 is 5.72, whose square root is 2.39, so 3.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // Largest factor that keeps both sides at least minSideLength: 4000/2048 and 3000/2048
        // both floor to 1.
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        // For the 4000 × 3000 image, 1 is below 3, so 3 is returned and later rounded to 4.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
