/*
 * Lets the user crop a square avatar-style image from a picture. onCreate decodes a downsampled
 * bitmap and hands it to CropView, which keeps the frame position in picture pixels and converts
 * touch movement into that space. The OK button calls save, which asks CropView for the framed
 * square and writes it to a file. The click listeners are set only after a successful decode, so
 * save always has an mCropView.
 */
package com.telvitor.ble_light.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.utils.Utoast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture given in the String extra "path" with a square frame the user can move. OK
 * saves the framed square as a PNG in getExternalFilesDir(null)/HYBlueLight/images/ and returns
 * RESULT_OK with "path" of the saved file; back returns RESULT_CANCELED.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CropImageActivity";
    /** Longest side the picture is decoded to, so a camera photo does not run out of memory. */
    private static final int MAX_SIDE = 1024;
    /**
     * This stays null when decoding fails, but the screen then finishes before any button listener
     * is registered.
     */
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop_image);

        // If the extra is missing, getStringExtra gives null, and decode returns null for it.
        Bitmap bitmap = decode(getIntent().getStringExtra("path"));
        if (bitmap == null) {
            Utoast.show(this, R.string.crop_image_open_fail);
            finish();
            return;
        }
        findViewById(R.id.crop_btn_back).setOnClickListener(this);
        findViewById(R.id.crop_btn_ok).setOnClickListener(this);
        mCropView = new CropView(this, bitmap);
        ((FrameLayout) findViewById(R.id.crop_layout_image)).addView(mCropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns null for a null or empty path or a file that is not a picture.
     */
    private static Bitmap decode(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // loaded. If the file can't be read, both are set to -1, so the loop below leaves sample
        // at 1 and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The factor doubles until the longer side divided by it is at most MAX_SIDE. For a
        // 4000x3000 photo: 4000, then 2000, then 1000, so sample is 4 and the bitmap is about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_btn_back:
                finish();
                break;
            case R.id.crop_btn_ok:
                save();
                break;
        }
    }

    private void save() {
        // If mkdirs fails, it is only logged. The FileOutputStream below then throws, and the
        // catch shows the save-failed toast.
        File dir = new File(getExternalFilesDir(null) + Constants.IMAGES_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "创建目录失败: " + dir.getAbsolutePath());
        }
        // The name is a millisecond timestamp, so each save creates a new file rather than
        // overwriting an earlier crop.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            mCropView.getCropBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Utoast.show(this, R.string.crop_image_save_fail);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("path", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Draws the picture scaled to fit and a square frame (0.8 of its shorter side) that follows
     * the finger. The frame is kept in picture pixels and stays inside the picture.
     */
    private static class CropView extends View {
        private final Bitmap mBitmap;
        private final int mSize;
        private float mCropLeft, mCropTop;
        private float mLastX, mLastY;
        private final Paint mFramePaint = new Paint();
        private final RectF mRect = new RectF();

        CropView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            // The frame side is 80% of the shorter side and starts centred. For 1000x750 that
            // gives mSize 600, with the frame at left 200 and top 75.
            mSize = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.8f);
            mCropLeft = (bitmap.getWidth() - mSize) / 2f;
            mCropTop = (bitmap.getHeight() - mSize) / 2f;
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStrokeWidth(4);
        }

        private float getScale() {
            // This is the fit-inside factor from picture pixels to view pixels. It is 0 before
            // layout, while getWidth() is 0, which is why ACTION_MOVE checks scale > 0.
            return Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
        }

        Bitmap getCropBitmap() {
            // mCropLeft is clamped to [0, width - mSize], and that upper bound is an integer.
            // Rounding therefore keeps the square inside the bitmap, as createBitmap requires.
            return Bitmap.createBitmap(mBitmap, Math.round(mCropLeft), Math.round(mCropTop), mSize, mSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getScale();
            // This centres the scaled picture. For a 1080x1500 view and a 1000x750 bitmap, scale =
            // min(1.08, 2.0) = 1.08, so left = 0 and top = (1500 - 810) / 2 = 345.
            float left = (getWidth() - mBitmap.getWidth() * scale) / 2;
            float top = (getHeight() - mBitmap.getHeight() * scale) / 2;
            mRect.set(left, top, left + mBitmap.getWidth() * scale, top + mBitmap.getHeight() * scale);
            canvas.drawBitmap(mBitmap, null, mRect, null);
            // The frame is mapped from picture pixels to view pixels with the same scale and
            // offset as the picture, so it stays on the same content whatever the view size.
            mRect.set(left + mCropLeft * scale, top + mCropTop * scale,
                    left + (mCropLeft + mSize) * scale, top + (mCropTop + mSize) * scale);
            canvas.drawRect(mRect, mFramePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    // Returning true on ACTION_DOWN is what makes the view receive the MOVE events
                    // that follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float scale = getScale();
                    if (scale > 0) {
                        // Dividing the finger movement by scale turns view pixels into picture
                        // pixels. For example, 54 px at scale 1.08 moves the frame 50 px. The
                        // result is then clamped so the frame never leaves the picture.
                        mCropLeft = Math.max(0, Math.min(mBitmap.getWidth() - mSize,
                                mCropLeft + (event.getX() - mLastX) / scale));
                        mCropTop = Math.max(0, Math.min(mBitmap.getHeight() - mSize,
                                mCropTop + (event.getY() - mLastY) / scale));
                        invalidate();
                    }
                    // The last point is updated even when scale is 0, so the next delta is
                    // measured from where the finger actually is.
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
