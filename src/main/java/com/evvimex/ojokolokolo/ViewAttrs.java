package com.evvimex.ojokolokolo;

/**
 * Attribute arrays that the custom views read; each is sorted by attribute id, as
 * obtainStyledAttributes needs.
 */
final class ViewAttrs {
    static final class Styleable {
        // 0 fitMode, 1 heightRatio, 2 ratioTarget, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
