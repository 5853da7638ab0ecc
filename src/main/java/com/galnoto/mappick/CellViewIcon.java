/*
 * A text view that serves as one grid cell: the app icon sits above the app name, and the cell
 * remembers its row and column in the grid that holds it. setApplicationInfo fills the cell,
 * setIconAlpha fades icon and label together, and a PressedCallback is told whenever the drawable
 * state changes while the cell is pressed.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.galnoto.net.NetworkVariables;

public class CellViewIcon extends TextView {

    private static final String TAG = "CellViewIcon";

    private final static float PRESS_ALPHA = 0.4f;
    private final int mNormalTextColor = 0xffffffff;

    private int mRowInEmbeddingArray;
    private int mColInEmbeddingArray;
    private Bitmap mIcon;
    private FastBitmapDrawable mIconDrawable;
    private boolean mLockDrawableState = false;
    private int mAlpha;
    private PressedCallback mPressedCallback;

    public CellViewIcon(Context context) {
        this(context, null);
    }

    public CellViewIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellViewIcon(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * text_size is in pixels. mAlpha and the text colour are reset to fully opaque, which the next
     * setIconAlpha compares against.
     */
    public void setApplicationInfo(int cell_row, int cell_col,
            Bitmap icon_bitmap, int text_size,
            NetworkVariables.AppItem app_item,
            boolean scaleUp, PressedCallback cb) {
        mRowInEmbeddingArray = cell_row;
        mColInEmbeddingArray = cell_col;
        mIcon = icon_bitmap;
        mPressedCallback = cb;

        mIconDrawable = new FastBitmapDrawable(mIcon);
        mAlpha = 255;
        setTextColor(mNormalTextColor);
        setCompoundDrawablesWithIntrinsicBounds(
                null, mIconDrawable, null, null);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        setText(app_item.app_name);
        setShadowLayer(0.8f, 0.0f, 0.0f, 0xffffffff);
    }

    /**
     * Does nothing when alpha is unchanged; expects 0 to 255. For any value other than 255, the
     * white label keeps its RGB and takes alpha as its top byte, so 128 gives 0x80ffffff. The icon
     * drawable fades by the same amount.
     */
    public void setIconAlpha(int alpha) {
        if (mAlpha != alpha) {
            int text_color = mNormalTextColor;
            if (alpha != 255) {
                text_color &= 0x00ffffff;
                text_color |= (alpha << 24);
            }
            setTextColor(text_color);
            mIconDrawable.setAlpha(alpha);
            mAlpha = alpha;
        }
    }

    public int getCellRow() {
        return mRowInEmbeddingArray;
    }

    public int getCellCol() {
        return mColInEmbeddingArray;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Called on every drawable state change, so the callback can fire more than once during one
     * press.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed() && mPressedCallback != null) {
            mPressedCallback.iconPressed(this);
        }
    }

    public interface PressedCallback {
        void iconPressed(CellViewIcon icon);
    }

    public void lockDrawableState() {
        mLockDrawableState = true;
    }

    /**
     * The refresh is posted, so it runs from the view's message queue after the current call
     * returns.
     */
    public void resetDrawableState() {
        mLockDrawableState = false;

        post(new Runnable() {
            public void run() {
                refreshDrawableState();
            }
        });
    }
}
