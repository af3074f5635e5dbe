/*
 * One board position, which is occupied whenever it holds a bitmap. Two positions are equal when
 * they share the same x and y, whatever their colour.
 */
package org.elnono.gobang.domain;

import android.graphics.Bitmap;

/**
 * 单个棋子\单个落脚点
 */
public class Bead {
    public int x;
    public int y;
    public String color = "U"; //U:无颜色  B:黑色   W:白色
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // Clearing the bitmap resets the colour to "U". Setting a non-null bitmap leaves the
        // colour unchanged, so callers must set it themselves.
        if (bitmap == null)
            this.color = "U";
        this.bitmap = bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Bead) {
            Bead bead = (Bead) o;
            if (bead.x == this.x && bead.y == this.y) {
                return true;
            }
        }
        return false;
    }
}
