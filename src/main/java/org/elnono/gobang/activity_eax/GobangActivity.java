/*
 * Runs one game session on the main thread. onCreate connects both ad SDK entry points, builds the
 * board view and a rule service that share one BeadBoard, drops the first beads and starts a
 * repeating jump animation. A tap either selects a bead or, when a bead is selected and an empty
 * cell is tapped, walks the selection along a found path through delayed posts. After the last
 * step a scan for lines of five either clears the lines or drops new beads. The busy flag blocks
 * taps while a walk or a clear is pending, and onDestroy removes every pending post so none runs
 * after the view is gone.
 */
package org.elnono.gobang.activity_eax;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.valvalix.mean.QuMiConnect;
import com.valvalix.mean.QuMiEarnPointsNotify;
import com.valvalix.mean.QuMiOfConnect;

import java.util.List;

import org.elnono.gobang.domain.Bead;
import org.elnono.gobang.domain.BeadBoard;
import org.elnono.gobang.service.GameServiceImpl;
import org.elnono.gobang.service.IGameService;
import org.elnono.gobang.util.FileUtil;
import org.elnono.gobang.view.GameView;

/**
 * 游戏的启动界面:棋盘在上,广告条在下
 */
public class GobangActivity extends Activity implements QuMiEarnPointsNotify, View.OnTouchListener {
	//珠子跳动、走一步及消除前的间隔(毫秒)
	private static final long JUMP_DELAY = 300;
	private static final long STEP_DELAY = 50;
	private static final long CLEAR_DELAY = 600;

	private final Handler handler = new Handler();
	private GameView gameView;
	private IGameService gameService;
	//珠子行走或消除时不接受点击
	private boolean busy;

	/**
	 * Reposts itself every JUMP_DELAY, so it keeps running until onDestroy empties the handler's
	 * queue.
	 */
	private final Runnable jump = new Runnable() {
		public void run() {
			gameView.setBeadJump();
			handler.postDelayed(this, JUMP_DELAY);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QuMiConnect.ConnectQuMi(this, getString(R.string.qumi_app_id), getString(R.string.qumi_app_secret));
		QuMiOfConnect.ConnectQuMi(this, getString(R.string.qumi_app_id), getString(R.string.qumi_app_secret));
		setContentView(R.layout.main);
		gameView = findViewById(R.id.game_view);
		gameService = new GameServiceImpl(gameView.getBeadBoard());
		gameView.setGameService(gameService);
		gameView.setOnTouchListener(this);
		dropBeads();
		handler.postDelayed(jump, JUMP_DELAY);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only the press counts, so one tap acts once; returning true consumes moves and releases
		// as well.
		if (event.getAction() != MotionEvent.ACTION_DOWN || busy) {
			return true;
		}
		Bead bead = gameService.getSelectedBead(event.getX(), event.getY());
		if (bead == null) {
			return true;
		}
		// A cell with a bitmap holds a bead and becomes the selection; an empty cell is a walk
		// target only if a bead is already selected.
		if (bead.getBitmap() != null) {
			gameView.setSelectedBead(bead);
			gameView.invalidate();
		} else if (gameView.getSelectedBead() != null) {
			walk(gameView.getSelectedBead(), bead);
		}
		return true;
	}

	/**
	 * 选中的珠子沿路径一步步走到目标
	 */
	private void walk(Bead selected, Bead target) {
		List<Point> path = gameService.getPath(selected, target);
		// No path means the target can't be reached; busy stays false, so the player can tap
		// another cell.
		if (path.isEmpty()) {
			return;
		}
		busy = true;
		gameView.setTargetBead(target);
		// Step i runs at STEP_DELAY*(i+1): a four-point path moves at 50, 100, 150 and 200 ms.
		for (int i = 0; i < path.size(); i++) {
			final Point point = path.get(i);
			handler.postDelayed(new Runnable() {
				public void run() {
					gameView.goBead(point);
				}
			}, STEP_DELAY * (i + 1));
		}
		// Posted after the steps with the same delay as the last one, so it runs after that step;
		// a found line is cleared, otherwise the turn ends with new beads.
		handler.postDelayed(new Runnable() {
			public void run() {
				busy = false;
				if (gameService.scan(5)) {
					clearLines();
				} else {
					dropBeads();
				}
			}
		}, STEP_DELAY * path.size());
	}

	/**
	 * 落下准备好的珠子;连成线则消除,棋盘满了则结束本局
	 */
	private void dropBeads() {
		// The service places the prepared beads on random empty cells, so a drop can complete a
		// line by itself.
		for (Bead bead : gameService.getDisplayBeads()) {
			gameView.displayBead(bead);
		}
		if (gameService.scan(5)) {
			clearLines();
		} else if (gameService.getEmptyBeads().isEmpty()) {
			gameOver();
		}
	}

	/**
	 * 连成线的珠子跳动片刻后消除并计分
	 */
	private void clearLines() {
		// busy blocks taps through the CLEAR_DELAY pause before removal.
		busy = true;
		gameView.invalidate();
		handler.postDelayed(new Runnable() {
			public void run() {
				gameService.clearBead();
				BeadBoard beadBoard = gameView.getBeadBoard();
				// The points come from the last scan, two per cleared cell, so a line of five adds
				// 10.
				beadBoard.setTotalScore(beadBoard.getTotalScore() + gameService.getPerScore());
				gameView.invalidate();
				busy = false;
			}
		}, CLEAR_DELAY);
	}

	private void gameOver() {
		BeadBoard beadBoard = gameView.getBeadBoard();
		// Only a new best is written to file; the board then restarts at zero and gets a fresh
		// drop.
		if (beadBoard.getTotalScore() > beadBoard.getHistScore()) {
			FileUtil.writeScore(this, beadBoard.getTotalScore());
			beadBoard.setHistScore(beadBoard.getTotalScore());
		}
		gameService.reset();
		dropBeads();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the offer wall; any other item goes to the default handling.
		if (item.getItemId() == R.id.menu_offers) {
			QuMiOfConnect.getQumiConnectInstance().showOffers();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 积分墙赚到的积分记到本地(可能在后台线程调用)
	 */
	public void earnedQuMiPoints(int points) {
		// Points are passed to the SDK instance's awardPoints and do not touch the game's score.
		QuMiOfConnect.getQumiConnectInstance().awardPoints(points);
	}
}
