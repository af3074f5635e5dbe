/*
 * Finds a route of empty cells between two board positions using a recursive depth-first search
 * that moves in four directions and tries the neighbours nearest the target first. getPath resets
 * the shared visited list and path list before each search, so results from one call are replaced
 * by the next. The returned path runs backwards: the target comes first and the start point is
 * never included. If no route is found, the list is empty.
 */
package org.elnono.gobang.arithmetic;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.elnono.gobang.domain.Bead;

/**
 * 路径算法,采用递归的思想寻路
 */
public class PathArithmetic {
    /**
     * One shared instance holds the visited and path lists, so two searches running at once would
     * overwrite each other's state.
     */
    private static PathArithmetic pathArithmetic = new PathArithmetic();
    private List<Point> invalidatePoints;
    private List<Point> pathPoints;

    private PathArithmetic() {
    }

    public static PathArithmetic getInstance() {
        return pathArithmetic;
    }

    public List<Point> getPath(Bead[][] beads, final Point from, final Point to) {
        invalidatePoints = new ArrayList<Point>();
        pathPoints = new ArrayList<Point>();
        boolean flag = isLink(beads, from, to);
        System.out.println(flag);
        System.out.println(pathPoints);
        return pathPoints;
    }

    /**
     * Returns true once the target is adjacent to some reached cell. Each cell on the successful
     * chain adds itself to pathPoints as the recursion unwinds.
     */
    private boolean isLink(Bead[][] beads, final Point from, final Point to) {
        // The cell is marked visited before its neighbours are expanded, so check rejects it later
        // and the search cannot loop.
        invalidatePoints.add(from);// 把已经遍历过的记录起来
        boolean flag = false;
        Point[] points = new Point[]{new Point(from.x, from.y - 1),
                new Point(from.x, from.y + 1),
                new Point(from.x - 1, from.y),
                new Point(from.x + 1, from.y),};
        List<Point> lists = new ArrayList<Point>();
        for (Point point : points) {
            // The target is tested before check, so it counts as reached even when its cell is
            // occupied.
            if (point.equals(to)) {
                pathPoints.add(to);
                return true;
            }
            if (check(beads, point)) {
                lists.add(point);
            }
        }
        if (!lists.isEmpty()) {
            // Neighbours are sorted by straight-line distance to the target. For example, from
            // (0,0) to (0,2), (0,1) at distance 1 is tried before (1,0) at about 2.24, giving the
            // path [(0,2),(0,1)].
            Collections.sort(lists, new Comparator<Point>() {
                @Override
                public int compare(Point lhs, Point rhs) {
                    double r1 = Math.sqrt((lhs.x - to.x) * (lhs.x - to.x) + (lhs.y - to.y) * (lhs.y - to.y));
                    System.out.println("r1:" + r1);
                    double r2 = Math.sqrt((rhs.x - to.x) * (rhs.x - to.x) + (rhs.y - to.y) * (rhs.y - to.y));
                    System.out.println("r2:" + r2);
                    if (r1 < r2)
                        return -1;
                    else if (r1 > r2)
                        return 1;
                    else
                        return 0;
                }
            });
            for (Point point : lists) {
                flag = isLink(beads, point, to);
                if (flag) {
                    // This neighbour is added after its own recursive call succeeds, which is why
                    // the path ends up ordered from the target back toward the start.
                    pathPoints.add(point);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean check(Bead[][] beads, Point point) {
        if (invalidatePoints.contains(point))
            return false;
        if (point.x < 0 || point.x >= beads.length)
            return false;
        if (point.y < 0 || point.y >= beads.length)
            return false;
        if (beads[point.x][point.y].getBitmap() != null)
            return false;
        return true;
    }

}
