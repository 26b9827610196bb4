/*
 * Shows the view's image as an anti-aliased circle, optionally ringed by a stroked border, by
 * painting a circle with a BitmapShader instead of letting ImageView draw the drawable. Every
 * image setter turns the new drawable into a Bitmap and calls setup. Once the view is initialized
 * and has a bitmap, setup rebuilds the shader and both paints, works out the image and border
 * radii from the view size and border width, and centre-crops the bitmap through the shader
 * matrix. onSizeChanged and setBorderWidth rerun setup because the radii depend on both, while
 * onDraw only paints the two circles from that cached state.
 */
package com.zenranix.jiakao.android.core.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenranix.jiakao.android.core.R;

public class CircleImageView extends ImageView {

    private static final ScaleType defaultScaleType = ScaleType.CENTER_CROP;

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Area inside the border where the image circle sits; its left and top edges also offset the
     * shader.
     */
    private final RectF mDrawableRect = new RectF();
    /**
     * The whole view bounds, used only to size the border circle.
     */
    private final RectF mBorderRect = new RectF();

    private final Matrix mShaderMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    private int mBitmapWidth;
    private int mBitmapHeight;
    /**
     * Radius of the image circle, set in setup from the smaller side of mDrawableRect.
     */
    private float circleRadius;
    private float borderRadius;
    private Bitmap mBitmap;
    private BitmapShader mBitmapShader;
    /**
     * Stays false until init runs; while it is false, setup does nothing but set setupPending.
     */
    private boolean initialized;
    private boolean setupPending;
    private int borderColor = Color.BLACK;
    private int borderWidth = 0; // 默认没有边框。

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Border width and color come from the styled attributes, with defaults 0 and black; they
        // are read after super returns, so init must run any deferred setup afterwards for them to
        // take effect.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        borderWidth = array.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = array.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        array.recycle();
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the scale type through super because the overridden setScaleType never passes values
     * on. It then runs any setup requested while the ImageView constructor was still running, such
     * as an image set from attributes.
     */
    private void init() {
        super.setScaleType(defaultScaleType);
        this.initialized = true;
        if (this.setupPending) {
            this.setup();
            this.setupPending = false;
        }
    }

    /**
     * Always reports CENTER_CROP, which is the cropping that updateShaderMatrix reproduces.
     */
    @Override
    public ScaleType getScaleType() {
        return defaultScaleType;
    }

    /**
     * Any other type throws; CENTER_CROP is accepted but not passed on, since init already set it.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != defaultScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * Only false is accepted, and it is ignored; true throws.
     */
    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    /**
     * Skips super.onDraw, so the drawable appears only through mBitmapPaint's shader, and nothing
     * is drawn while getDrawable is null. Both circles share a centre taken from the
     * integer-divided width and height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getDrawable() != null) {
            // 绘制图片圆。
            canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.circleRadius,
                    this.mBitmapPaint);

            // 绘制边框圆。
            if (borderWidth != 0) {
                // The stroke straddles borderRadius: in a 100x100 view with borderWidth 4,
                // borderRadius is 48, so the ring covers 46 to 50 and its inner edge meets the
                // 46-pixel image circle.
                canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.borderRadius,
                        this.mBorderPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Radii and rectangles depend on the view size, so they are recomputed whenever it
        // changes.
        this.setup();
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    /**
     * A new color only needs the paint updated and a redraw, because the geometry is unchanged;
     * the same value returns early.
     */
    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        this.mBorderPaint.setColor(this.borderColor);
        this.invalidate();
    }

    public int getBorderWidth() {
        return this.borderWidth;
    }

    /**
     * Unlike the color, the width changes the border radius, the image rectangle and the shader
     * offset, so setup reruns.
     */
    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        this.setup();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.mBitmap = bm;
        this.setup();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The shader's bitmap must follow each image change; a null drawable gives a null bitmap,
        // and setup then leaves the previous paint settings in place.
        this.mBitmap = this.toBitmap(drawable);
        this.setup();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The superclass resolves the resource into a drawable, which is read back with
        // getDrawable before conversion.
        this.mBitmap = this.toBitmap(this.getDrawable());
        this.setup();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.mBitmap = this.toBitmap(this.getDrawable());
        this.setup();
    }

    /**
     * Returns null for a null drawable or when allocation throws OutOfMemoryError. A
     * BitmapDrawable yields its own bitmap, and any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                // ColorDrawable and other drawables without an intrinsic size are drawn into a
                // small 2x2 bitmap instead. CLAMP then stretches it over the whole circle.
                bitmap = Bitmap.createBitmap(2, 2, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            // The drawable must cover the whole new bitmap, so its bounds are set to the bitmap
            // size before drawing.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The order matters here: the shader must exist before updateShaderMatrix sets its local
     * matrix, and both rectangles must be set before the matrix is computed from them.
     */
    private void setup() {
        if (!this.initialized) {
            this.setupPending = true;
            return;
        }

        // Without a bitmap there is nothing to shade, so the earlier paint and radius values
        // remain.
        if (this.mBitmap == null) {
            return;
        }

        // 用位图着色器把图片绘制成圆形。
        this.mBitmapShader = new BitmapShader(this.mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        this.mBitmapPaint.setAntiAlias(true);
        this.mBitmapPaint.setShader(this.mBitmapShader);

        this.mBorderPaint.setStyle(Paint.Style.STROKE);
        this.mBorderPaint.setAntiAlias(true);
        this.mBorderPaint.setColor(this.borderColor);
        this.mBorderPaint.setStrokeWidth(this.borderWidth);

        this.mBitmapHeight = this.mBitmap.getHeight();
        this.mBitmapWidth = this.mBitmap.getWidth();

        this.mBorderRect.set(0, 0, this.getWidth(), this.getHeight());
        // Subtracting the full width once removes half a stroke from each side, so the centred
        // stroke ends exactly at the view edge.
        this.borderRadius = Math.min((this.mBorderRect.height() - this.borderWidth) / 2,
                (this.mBorderRect.width() - this.borderWidth) / 2);

        // Insets the image area by the full border width on each side; for example, 100x100 with
        // border 4 gives (4,4,96,96) and circleRadius 46.
        this.mDrawableRect.set(this.borderWidth, this.borderWidth, this.mBorderRect.width() - this.borderWidth,
                this.mBorderRect.height() - this.borderWidth);
        this.circleRadius = Math.min(this.mDrawableRect.height() / 2, this.mDrawableRect.width() / 2);

        this.updateShaderMatrix();
        this.invalidate();
    }

    /**
     * Maps bitmap pixels onto mDrawableRect in view coordinates the way CENTER_CROP does: it
     * scales so the bitmap covers the rectangle, centres the overflow, then shifts by the border
     * width.
     */
    private void updateShaderMatrix() {
        float scale = 0;
        float dx = 0;
        float dy = 0;

        this.mShaderMatrix.set(null);

        // 居中裁剪：按需缩放后使图片在绘制区域内居中。
        if (this.mBitmapWidth * this.mDrawableRect.height() > this.mDrawableRect.width() * this.mBitmapHeight) {
            scale = this.mDrawableRect.height() / (float) this.mBitmapHeight;
            dx = (this.mDrawableRect.width() - this.mBitmapWidth * scale) * 0.5f;
        } else {
            // Otherwise the bitmap is taller or has the same aspect ratio, so width sets the scale
            // and dy centres it vertically.
            scale = this.mDrawableRect.width() / (float) this.mBitmapWidth;
            dy = (this.mDrawableRect.height() - this.mBitmapHeight * scale) * 0.5f;
        }

        this.mShaderMatrix.setScale(scale, scale);

        // 四舍五入偏移量，并让出边框的宽度。
        this.mShaderMatrix.postTranslate((int) (dx + 0.5f) + this.borderWidth, (int) (dy + 0.5f) + this.borderWidth);

        this.mBitmapShader.setLocalMatrix(this.mShaderMatrix);
    }
}
