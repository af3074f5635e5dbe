/*
 * Drives the game through its real view under Robolectric. Each test shapes the board by setting
 * bead bitmaps and colours directly, then taps cell centres on the GameView and checks bead
 * counts, colours and scores. A bead counts as present only by its bitmap, and a move is two taps,
 * each followed by idling the main looper. Other tests cover the drawn preview, best-score saving,
 * offer-wall points and the menu that opens the wall.
 */
package org.elnono.gobang.activity_eax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.valvalix.mean.QMOfsActivity;
import com.valvalix.mean.QuMiNotifier;
import com.valvalix.mean.QuMiOfConnect;

import java.time.Duration;

import org.elnono.gobang.domain.Bead;
import org.elnono.gobang.domain.BeadBoard;
import org.elnono.gobang.util.FileUtil;
import org.elnono.gobang.view.GameView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GobangActivityTest {
    private GobangActivity activity;
    private GameView gameView;
    private BeadBoard board;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GobangActivity.class).setup().get();
        gameView = activity.findViewById(R.id.game_view);
        board = gameView.getBeadBoard();
    }

    @Test
    public void startDropsThreeBeadsAndShowsTheNextThree() {
        assertEquals(3, beadCount());
        Bitmap screen = Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(), Bitmap.Config.ARGB_8888);
        gameView.draw(new Canvas(screen));
        // left is where the centred top image starts. Each sample is 15 px into one third of the
        // image's width at y 13, and must be black or white; a 300 px image gives left+15,
        // left+115 and left+215.
        int left = (gameView.getWidth() - board.topImage.getWidth()) / 2;
        for (int i = 0; i < 3; i++) {
            int pixel = screen.getPixel(left + board.topImage.getWidth() * i / 3 + 15, 13);
            assertTrue(Integer.toHexString(pixel), pixel == Color.BLACK || pixel == Color.WHITE);
        }
    }

    @Test
    public void beadWalksToAReachableCellOnlyAndThenThreeDrop() {
        clearBoard();
        // The two white beads fill both orthogonal neighbours of the corner, so the test expects
        // 0,0 to be unreachable from 4,4, and a refused move to drop no beads.
        put(1, 0, "W");
        put(0, 1, "W");
        put(4, 4, "B");
        move(4, 4, 0, 0);
        assertEquals("U", board.beads[0][0].color);
        assertEquals(3, beadCount());

        move(4, 4, 8, 7);
        assertEquals("B", board.beads[8][7].color);
        // the bead left 4,4, and three dropped onto empty cells (4,4 may be one of them): six in all
        assertEquals(6, beadCount());
    }

    @Test
    public void fiveInARowClearsAndScoresWithoutADrop() {
        // Each row is start i, start j, step i, step j: across, down, down-right and up-right. The
        // last row gives 2,6 3,5 4,4 5,3, completed at 6,2.
        int[][] lines = {{2, 2, 1, 0}, {2, 2, 0, 1}, {2, 2, 1, 1}, {2, 6, 1, -1}};
        for (int[] line : lines) {
            clearBoard();
            board.setTotalScore(0);
            for (int k = 0; k < 4; k++) {
                put(line[0] + line[2] * k, line[1] + line[3] * k, "B");
            }
            put(0, 8, "B");
            // The bead from 0,8 fills the fifth cell, so all five are cleared and nothing drops,
            // leaving an empty board and 10 points.
            move(0, 8, line[0] + line[2] * 4, line[1] + line[3] * 4);
            assertEquals(0, beadCount());
            assertEquals(10, board.getTotalScore());
        }
    }

    @Test
    public void fourInARowStaysAndBeadsDrop() {
        clearBoard();
        put(0, 0, "B");
        put(1, 0, "B");
        put(2, 0, "B");
        // The white bead at 4,0 keeps the black row to four.
        put(4, 0, "W");
        put(8, 8, "B");
        move(8, 8, 3, 0);
        assertEquals("B", board.beads[3][0].color);
        assertEquals(0, board.getTotalScore());
        // There are five beads before the move and still five after it, plus three dropped.
        assertEquals(8, beadCount());
    }

    @Test
    public void fullBoardSavesTheBestScoreAndStartsANewGame() {
        // a pattern with no five in a row, however the last three cells are filled
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                put(i, j, (i / 2 + j) % 2 == 0 ? "B" : "W");
            }
        }
        board.beads[8][8].setBitmap(null);
        board.beads[0][0].setBitmap(null);
        board.beads[8][0].setBitmap(null);
        board.setHistScore(10);
        board.setTotalScore(30);
        // After this move, 7,8, 0,0 and 8,0 are the only empty cells, so the three dropped beads
        // fill the board and end the game. The total of 30 beats the stored 10 and is written out.
        move(7, 8, 8, 8);
        assertEquals(30, FileUtil.readScore(activity));
        assertEquals(30, board.getHistScore());
        assertEquals(0, board.getTotalScore());
        assertEquals(3, beadCount());
    }

    @Test
    public void touchOutsideTheBoardDoesNothing() {
        clearBoard();
        put(4, 4, "B");
        tap(4, 4);
        Bead selected = gameView.getSelectedBead();
        tapAt(5, 5);
        // The tap at 5,5 lies in the top image above the board, and the other lies just below the
        // board image; neither may change the selection.
        tapAt(100, board.topImage.getHeight() + board.boardImage.getHeight() + 5);
        assertSame(selected, gameView.getSelectedBead());
        assertEquals(1, beadCount());
    }

    @Test
    public void wallPointsAreCreditedSpentDownToZeroAndTold() {
        QuMiOfConnect connect = QuMiOfConnect.getQumiConnectInstance();
        activity.earnedQuMiPoints(30);
        assertEquals(20, connect.spendPoints(10));
        // Spending more than is held leaves 0 rather than a negative total.
        assertEquals(0, connect.spendPoints(50));
        final int[] told = {-1};
        connect.showpoints(new QuMiNotifier() {
            public void getUpdatePoints(String currencyName, int pointTotal) {
                told[0] = pointTotal;
            }

            public void getUpdatePointsFailed(String error) {
            }
        });
        activity.earnedQuMiPoints(7);
        // Registering the notifier reported 0 at once, and earning 7 did not call it; showpoints()
        // below returns 7 and tells the notifier then.
        assertEquals(0, told[0]);
        assertEquals(7, connect.showpoints());
        assertEquals(7, told[0]);
    }

    @Test
    public void menuItemOpensTheOfferWallWithTheUrlParams() {
        shadowOf(activity).clickMenuItem(R.id.menu_offers);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QMOfsActivity.class.getName(), intent.getComponent().getClassName());
        // The wall gets the params of a connect made with the app's own code and secret.
        assertTrue(intent.getStringExtra("URL_PARAMS").startsWith("app_code=gobang-app&app_secretkey=gobang-secret&"));
    }

    /**
     * Only bitmaps are cleared and colours stay as they were, which is enough because beadCount
     * goes by bitmaps alone.
     */
    private void clearBoard() {
        for (Bead[] column : board.beads) {
            for (Bead bead : column) {
                bead.setBitmap(null);
            }
        }
    }

    private void put(int i, int j, String color) {
        board.beads[i][j].setBitmap(color.equals("B") ? board.blackImage : board.whiteImage);
        board.beads[i][j].color = color;
    }

    private int beadCount() {
        int count = 0;
        for (Bead[] column : board.beads) {
            for (Bead bead : column) {
                count += bead.getBitmap() == null ? 0 : 1;
            }
        }
        return count;
    }

    private void move(int fromI, int fromJ, int toI, int toJ) {
        tap(fromI, fromJ);
        tap(toI, toJ);
    }

    private void tap(int i, int j) {
        // Maps a cell to its centre in view pixels: a 6.5*scale margin across, and the top image
        // height plus 5.5*scale down, then i or j cells plus half a cell. With scale 1 and
        // gridWidth 40, i=2 lands at x 106.5.
        tapAt(6.5F * board.scale + board.gridWidth * (i + 0.5F),
                board.topImage.getHeight() + 5.5F * board.scale + board.gridHeight * (j + 0.5F));
    }

    private void tapAt(float x, float y) {
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idling three seconds lets posted work, such as moves and drops, finish before the next
        // tap or assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
