/*
 * Draws the drawable itself through a bitmap shader and does not call the ImageView drawing, so
 * scaleType has no effect here. onDraw asks getBitmap for a bitmap of the current drawable.
 * getBitmap converts the drawable only when it is a different object from the last one, and then
 * installs a new BitmapShader on the shared paint. onDraw sets that shader's local matrix so the
 * bitmap covers the circle, then fills the circle with the paint. Nothing is drawn while there is
 * no drawable or the content area is empty.
 */
package com.brinedor.commonlibrary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image center-cropped into the largest circle that fits its content
 * area.
 */
public class CircleImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The drawable that mBitmap and the paint's shader were made from. It is compared by
     * reference, so only a different drawable object forces a rebuild.
     */
    private Drawable mShaderSource;
    private Bitmap mBitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = getBitmap(width, height);
        if (bitmap == null) {
            return;
        }
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // Scales so the shorter bitmap side equals the diameter and the longer side overflows and
        // is clipped by the circle. For a 200x100 bitmap and radius 50, scale is max(0.5, 1.0) =
        // 1.0.
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        // Centers the scaled bitmap on the circle. In the example above, with the center at
        // (50,50), the offset is (50-100, 50-50) = (-50, 0).
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        // getBitmap installs the shader whenever it returns a bitmap, so the shader here is never
        // null.
        mPaint.getShader().setLocalMatrix(mShaderMatrix);
        canvas.drawCircle(cx, cy, radius, mPaint);
    }

    /** The drawable as a bitmap, converted once per drawable; the paint's shader follows it. */
    private Bitmap getBitmap(int width, int height) {
        Drawable drawable = getDrawable();
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }
        if (drawable != mShaderSource) {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // Drawables with no intrinsic size, such as a plain color, are rasterized at the
                // content size instead.
                int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
                int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Drawing into the bitmap needs bounds that match it. The drawable's previous
                // bounds are restored afterwards so the view's own placement of it is kept.
                Rect bounds = drawable.copyBounds();
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
                drawable.setBounds(bounds);
            }
            mBitmap = bitmap;
            mShaderSource = drawable;
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        return mBitmap;
    }
}
