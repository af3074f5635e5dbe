/*
 * Lists the board operations offered to callers, including hit-testing a touch point to a bead,
 * scanning, scoring, and finding a route between two beads.
 */
package org.elnono.gobang.service;

import android.graphics.Point;

import java.util.List;

import org.elnono.gobang.domain.Bead;

/**
 * 算法与逻辑接口
 */
public interface IGameService {
    List<Bead> getDisplayBeads();

    Bead getSelectedBead(float x, float y);

    void reset();

    List<Bead> getPreparedBeads();

    void clearBead();

    boolean scan(int value);

    List<Point> getLinkPoints();

    List<Bead> getEmptyBeads();

    int getPerScore();

    List<Point> getPath(Bead orginal, Bead targetBead);
}
