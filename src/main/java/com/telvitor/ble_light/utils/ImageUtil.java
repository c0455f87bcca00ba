/*
 * Sets view backgrounds to scene pictures and can show them in grey. The picture is either one of
 * eleven bundled images chosen by a short numeric string, or an image file decoded from a path.
 * When lock is true, setHeadIcon passes the bitmap to converterToGray, which applies the
 * BT_SELECTED matrix through a colour filter on a fresh drawable. Two public decoders load
 * resources separately, one in the smaller RGB_565 format and one downsampled by a power of two so
 * that neither side exceeds 1000 pixels.
 */
package com.telvitor.ble_light.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.telvitor.ble_light.R;

public class ImageUtil {

    private static final String TAG = "ImageUtil";
    /**
     * A 4x5 ColorMatrix that turns each of red, green and blue into 0.308 R + 0.609 G + 0.082 B
     * and passes alpha through. The image becomes grey at about its original brightness, since the
     * weights sum to 0.999.
     */
    private static final float[] BT_SELECTED = new float[]{
            .308f, .609f, .082f, 0, 0,
            .308f, .609f, .082f, 0, 0,
            .308f, .609f, .082f, 0, 0,
            0, 0, 0, 1, 0
    };

    public static void setHeadIcon(Context context, View v, String file, boolean lock) {
        Drawable drawable;
        // A file string of at most two characters is parsed as a scene index, and anything longer
        // is treated as a file path. A short non-numeric string makes parseInt throw
        // NumberFormatException.
        if (file.length() <= 2) {
            int index = Integer.parseInt(file);
            if (lock) {
                Bitmap mBitmap = null;
                // Indexes 0 to 10 select the bundled scene images; for any other index mBitmap
                // stays null.
                switch (index) {
                    case 0:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_colorful);
                        break;
                    case 1:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_sea);
                        break;
                    case 2:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_sunup);
                        break;
                    case 3:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_tea);
                        break;
                    case 4:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_orange);
                        break;
                    case 5:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_yoga);
                        break;
                    case 6:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_paty);
                        break;
                    case 7:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_rain);
                        break;
                    case 8:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_sunset);
                        break;
                    case 9:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_read);
                        break;
                    case 10:
                        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.scene_candle);
                        break;
                    default:
                        break;
                }
                // The bitmap is decoded here, instead of being set by resource id as in the
                // unlocked branch, so that the grey filter can be applied to a drawable this call
                // creates.
                drawable = converterToGray(context, mBitmap);
                v.setBackground(drawable);
            } else {
                switch (index) {
                    case 0:
                        v.setBackgroundResource(R.mipmap.scene_colorful);
                        break;
                    case 1:
                        v.setBackgroundResource(R.mipmap.scene_sea);
                        break;
                    case 2:
                        v.setBackgroundResource(R.mipmap.scene_sunup);
                        break;
                    case 3:
                        v.setBackgroundResource(R.mipmap.scene_tea);
                        break;
                    case 4:
                        v.setBackgroundResource(R.mipmap.scene_orange);
                        break;
                    case 5:
                        v.setBackgroundResource(R.mipmap.scene_yoga);
                        break;
                    case 6:
                        v.setBackgroundResource(R.mipmap.scene_paty);
                        break;
                    case 7:
                        v.setBackgroundResource(R.mipmap.scene_rain);
                        break;
                    case 8:
                        v.setBackgroundResource(R.mipmap.scene_sunset);
                        break;
                    case 9:
                        v.setBackgroundResource(R.mipmap.scene_read);
                        break;
                    case 10:
                        v.setBackgroundResource(R.mipmap.scene_candle);
                        break;
                    // For an index outside 0 to 10 the view keeps its current background.
                    default:
                        break;
                }
            }
        } else {
            // decodeFile returns null when the path cannot be decoded. When lock is true, the
            // plain drawable is replaced by a grey one built from the same bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            if (lock) {
                drawable = converterToGray(context, bitmap);
            }
            v.setBackground(drawable);
        }
    }

    private static Drawable converterToGray(Context context, Bitmap bitmap) {
        Drawable drawable;
        ColorMatrixColorFilter mColorMatrixColorFilter;
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        // mutate() gives this drawable its own state, so the filter does not reach other drawables
        // that share its constant state. Any earlier filter is cleared before the grey one is set.
        drawable.mutate();
        drawable.clearColorFilter();
        mColorMatrixColorFilter = new ColorMatrixColorFilter(BT_SELECTED);
        drawable.setColorFilter(mColorMatrixColorFilter);
        return drawable;
    }

    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and keeps no alpha, half the memory of ARGB_8888.
        // inPurgeable and inInputShareable are deprecated flags that current Android ignores.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        return BitmapFactory.decodeResource(context.getResources(), resId, opt);
    }

    /**
     * Decodes twice: first only to read the image size, then for real with inSampleSize set from
     * that size.
     */
    public static Bitmap revitionImageSize(Context context, int resId) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            //这个isjustdecodebounds很重要
            options.inJustDecodeBounds = true;
            //inJustDecodeBounds =true 时只读取图片尺寸，不返回Bitmap对象
            BitmapFactory.decodeResource(context.getResources(), resId, options);


            //缩放比例必须为2的x次幂
            int scale = 0;
            // Finds the smallest shift at which both sides are at most 1000. Example: 3000 x 2000
            // gives 1500 x 1000 at shift 1, still too wide, then 750 x 500 at shift 2, so
            // sampleSize is 4.
            while (options.outWidth >> scale > 1000 || options.outHeight >> scale > 1000) {
                scale++;
            }
            int sampleSize = (int) Math.pow(2, scale);
            options.inSampleSize = sampleSize;
            // inJustDecodeBounds has to be reset here, or the second decode would again return no
            // bitmap.
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            Log.i(TAG, "image width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight());
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, which is printed. This includes a failed second decode
        // that leaves bitmap null at the getWidth call.
        return null;
    }
}
