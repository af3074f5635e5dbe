/*
 * Applies the game rules to the shared BeadBoard. It keeps three randomly coloured beads prepared
 * for the next drop, maps touch coordinates to cells, asks PathArithmetic for a walk path and
 * finds lines of one colour. scan records the cells of every qualifying line in linkPoints and
 * sets perScore, and clearBead then empties exactly those cells, so scan has to come before
 * clearBead and getPerScore. A cell counts as empty when its bitmap is null, while lines are read
 * from the color field, where "U" is never counted as a line colour and is what off-board
 * positions return.
 */
package org.elnono.gobang.service;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.elnono.gobang.arithmetic.PathArithmetic;
import org.elnono.gobang.domain.Bead;
import org.elnono.gobang.domain.BeadBoard;

/**
 * 游戏规则:落子、选子、寻路、消除与计分
 */
public class GameServiceImpl implements IGameService {
    //横、竖及两条对角线的方向
    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    private final BeadBoard beadBoard;
    private final Random random = new Random();
    private List<Bead> preparedBeads;
    private List<Point> linkPoints = new ArrayList<Point>();
    private int perScore;

    public GameServiceImpl(BeadBoard beadBoard) {
        this.beadBoard = beadBoard;
        preparedBeads = prepareBeads();
    }

    @Override
    public List<Bead> getDisplayBeads() {
        // getEmptyBeads builds a fresh list, so shuffling it leaves the board untouched; the first
        // cells after the shuffle receive the prepared beads.
        List<Bead> emptyBeads = getEmptyBeads();
        Collections.shuffle(emptyBeads, random);
        List<Bead> displayBeads = new ArrayList<Bead>();
        // Stops when either list runs out: with two empty cells only two of the three prepared
        // beads are placed, and the third is lost when a new set is prepared.
        for (int i = 0; i < preparedBeads.size() && i < emptyBeads.size(); i++) {
            Bead bead = preparedBeads.get(i);
            bead.x = emptyBeads.get(i).x;
            bead.y = emptyBeads.get(i).y;
            displayBeads.add(bead);
        }
        preparedBeads = prepareBeads();
        return displayBeads;
    }

    @Override
    public Bead getSelectedBead(float x, float y) {
        // Subtracts the scaled left margin and divides by the cell width; floor keeps points left
        // of the grid negative so they fail the range check, e.g. x=10 with margin 14.625 gives
        // -1, where a plain cast would give 0.
        int i = (int) Math.floor((x - BeadBoard.MARGIN_LEFT * beadBoard.scale) / beadBoard.gridWidth);
        // The header image sits above the board, so its height is subtracted as well.
        int j = (int) Math.floor((y - beadBoard.topImage.getHeight() - BeadBoard.MARGIN_TOP * beadBoard.scale) / beadBoard.gridHeight);
        if (i < 0 || i >= 9 || j < 0 || j >= 9) {
            return null;
        }
        return beadBoard.beads[i][j];
    }

    @Override
    public void reset() {
        // Clears bitmaps and the score but not the best score, which the activity saves before
        // calling this.
        for (Bead[] column : beadBoard.beads) {
            for (Bead bead : column) {
                bead.setBitmap(null);
            }
        }
        beadBoard.setTotalScore(0);
        linkPoints = new ArrayList<Point>();
        preparedBeads = prepareBeads();
    }

    @Override
    public List<Bead> getPreparedBeads() {
        return preparedBeads;
    }

    @Override
    public void clearBead() {
        for (Point point : linkPoints) {
            beadBoard.beads[point.x][point.y].setBitmap(null);
        }
        linkPoints = new ArrayList<Point>();
    }

    @Override
    public boolean scan(int value) {
        // Earlier results are dropped first, so a scan that finds nothing leaves clearBead nothing
        // to clear.
        linkPoints = new ArrayList<Point>();
        for (int[] d : DIRECTIONS) {
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    String color = beadBoard.beads[i][j].color;
                    //只从一条线的起点开始数
                    if (color.equals("U") || colorAt(i - d[0], j - d[1]).equals(color)) {
                        continue;
                    }
                    int length = 1;
                    // Counts equal colours forward until the colour changes or the edge returns
                    // "U"; along {1,-1} from (2,6) the run checks (3,5), (4,4) and so on.
                    while (colorAt(i + d[0] * length, j + d[1] * length).equals(color)) {
                        length++;
                    }
                    if (length < value) {
                        continue;
                    }
                    // The contains check keeps a cell shared by two lines, such as the centre of a
                    // cross, from being counted twice.
                    for (int k = 0; k < length; k++) {
                        Point point = new Point(i + d[0] * k, j + d[1] * k);
                        if (!linkPoints.contains(point)) {
                            linkPoints.add(point);
                        }
                    }
                }
            }
        }
        // Two points per distinct cell: two crossing lines of five that share their centre cover 9
        // cells and score 18.
        perScore = linkPoints.size() * 2;
        return !linkPoints.isEmpty();
    }

    private String colorAt(int i, int j) {
        if (i < 0 || i >= 9 || j < 0 || j >= 9) {
            return "U";
        }
        return beadBoard.beads[i][j].color;
    }

    @Override
    public List<Point> getLinkPoints() {
        return linkPoints;
    }

    @Override
    public List<Bead> getEmptyBeads() {
        List<Bead> emptyBeads = new ArrayList<Bead>();
        for (Bead[] column : beadBoard.beads) {
            for (Bead bead : column) {
                if (bead.getBitmap() == null) {
                    emptyBeads.add(bead);
                }
            }
        }
        return emptyBeads;
    }

    @Override
    public int getPerScore() {
        return perScore;
    }

    @Override
    public List<Point> getPath(Bead orginal, Bead targetBead) {
        List<Point> path = PathArithmetic.getInstance().getPath(beadBoard.beads,
                new Point(orginal.x, orginal.y), new Point(targetBead.x, targetBead.y));
        //算法返回的路径从目标开始,倒过来就是行走的顺序
        Collections.reverse(path);
        return path;
    }

    private List<Bead> prepareBeads() {
        List<Bead> beads = new ArrayList<Bead>();
        // Each prepared bead is black or white with even odds, and its color letter matches the
        // chosen image, so scanning and drawing agree.
        for (int i = 0; i < 3; i++) {
            Bead bead = new Bead();
            boolean black = random.nextBoolean();
            Bitmap bitmap = black ? beadBoard.blackImage : beadBoard.whiteImage;
            bead.setBitmap(bitmap);
            bead.color = black ? "B" : "W";
            beads.add(bead);
        }
        return beads;
    }
}
