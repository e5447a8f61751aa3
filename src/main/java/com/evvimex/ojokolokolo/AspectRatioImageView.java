/*
 * Sizes an ImageView so it keeps its drawable's aspect ratio. The constructor reads which
 * dimensions to match and an optional ancestor id with width and height ratios from styled
 * attributes, and onMeasure uses them. onMeasure first caps the available content size, optionally
 * shrinking it to a fraction of a named ancestor's size. It then derives exact measure specs from
 * the drawable's intrinsic size. When no matching mode applies or the drawable has no usable
 * intrinsic size, measuring falls back to the default ImageView behaviour.
 */
package com.evvimex.ojokolokolo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioTargetId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: bit 1 turns on width matching and bit 2 turns on height
        // matching, so a value of 3 enables both and 0, the default, enables neither.
        matchWidth = (attributes.getInt(0, 0) & 1) == 1;
        matchHeight = (attributes.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor target, which makes onMeasure skip the ancestor walk.
        ratioTargetId = attributes.getResourceId(2, -1);
        widthRatio = attributes.getFloat(3, 1.0f);
        heightRatio = attributes.getFloat(1, 1.0f);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get our mode and size data from the width and height measure specs and calculate max size
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // The content box is the spec size minus padding; padding is added back when the final
        // specs are built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        /* If there's any aspect ratio target, adjust max width & height according to the ratios */
        if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v;
            for (ViewParent p = getParent(); p instanceof View; ) {
                if (((v = (View) p)).getId() == ratioTargetId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A fixed positive layout size wins over the measured size. For example,
                        // an ancestor 1000 px wide with widthRatio 0.5 and 20 px of padding gives
                        // w = 480, which lowers a maxWidth of 600 to 480; a larger or non-positive
                        // w is ignored.
                        double w = ((params.width > 0) ? params.width : v.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double h = ((params.height > 0) ? params.height : v.getMeasuredHeight()) * heightRatio - verticalPadding;
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used; the loop stops there
                    // even when it has no layout params.
                    break;
                }
                p = p.getParent();
            }
        }

        Drawable drawable = getDrawable();

        /* Determine if we know the intrinsic ratio of the drawable */
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the image inside both limits. For example, with room
                    // of 300x400 and a 100x50 drawable the scales are 3 and 8, so the result is
                    // 300x150 plus padding. Math.abs keeps the scale non-negative when padding
                    // exceeds the available size.
                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Width keeps the parent's spec, and height is derived from maxWidth. For
                    // example, with maxWidth 300 and a 200x100 drawable the height is 150 +
                    // vertical padding; the +0.5 rounds to the nearest pixel.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // This mirrors the width-matching case: height keeps the parent's spec, and
                    // width is maxHeight scaled by the drawable's width-to-height ratio, plus
                    // horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
