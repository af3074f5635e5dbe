/*
 * Loads the board, header and two bead images and scales each one so the board fills the screen
 * width. It also creates the 9 by 9 grid of cells, each carrying its own column and row index. The
 * scale and the scaled cell width and height are used to map touches to cells, and the current and
 * best scores are kept here for the activity.
 */
package org.elnono.gobang.domain;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.elnono.gobang.activity_eax.R;

/**
 * 棋盘:所有的落脚点、图片、尺寸及分数
 */
public class BeadBoard {
    //棋盘图片在原始大小时的左、上边距
    public static final float MARGIN_LEFT = 6.5F;
    public static final float MARGIN_TOP = 5.5F;

    public Bitmap topImage;
    public Bitmap boardImage;
    public Bitmap blackImage;
    public Bitmap whiteImage;
    public Bead[][] beads = new Bead[9][9];
    //屏幕宽度与棋盘图片宽度之比
    public float scale;
    public float gridWidth;
    public float gridHeight;
    private int histScore;
    private int totalScore;

    public BeadBoard(Context context) {
        Resources res = context.getResources();
        Bitmap board = BitmapFactory.decodeResource(res, R.drawable.board);
        // scale fits the board to the screen width: a 480-pixel board on a 1080-pixel screen gives
        // 2.25.
        scale = (float) res.getDisplayMetrics().widthPixels / board.getWidth();
        // Cell size is the board size minus both margins, scaled, then split into 9: width 480
        // with margin 6.5 gives (480-13)*2.25/9 = 116.75.
        gridWidth = (board.getWidth() - 2 * MARGIN_LEFT) * scale / 9;
        gridHeight = (board.getHeight() - 2 * MARGIN_TOP) * scale / 9;
        boardImage = scaled(board);
        topImage = scaled(BitmapFactory.decodeResource(res, R.drawable.top));
        blackImage = scaled(BitmapFactory.decodeResource(res, R.drawable.black_bead));
        whiteImage = scaled(BitmapFactory.decodeResource(res, R.drawable.white_bead));
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // Each cell stores its own indices, so a Bead taken from beads[i][j] can be turned
                // back into a Point.
                beads[i][j] = new Bead();
                beads[i][j].x = i;
                beads[i][j].y = j;
            }
        }
    }

    private Bitmap scaled(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public int getHistScore() {
        return histScore;
    }

    public void setHistScore(int histScore) {
        this.histScore = histScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }
}
