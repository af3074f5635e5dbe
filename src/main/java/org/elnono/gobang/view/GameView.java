/*
 * Draws the game screen: a header with the history score, the prepared beads at 0.8 scale and the
 * current score, then the 9x9 bead grid below it. The selected bead and the gameService link
 * points switch between full and shrunken size each time setBeadJump flips isFlag. A move starts
 * with setSelectedBead, then setTargetBead, which lifts the bead into tempBead. goBead is then
 * called for each cell on the path until the target is reached. gameService must be set before the
 * first onDraw, because onDraw dereferences it.
 */
package org.elnono.gobang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.elnono.gobang.activity_eax.R;
import org.elnono.gobang.domain.Bead;
import org.elnono.gobang.domain.BeadBoard;
import org.elnono.gobang.service.IGameService;
import org.elnono.gobang.util.FileUtil;

/**
 * 游戏的界面视图
 * 
 *
 */
public class GameView  extends View{
	private IGameService gameService;
	//棋盘及其上的所有珠子
	private BeadBoard beadBoard ;
	
	//缩放操作的矩阵对象
	private Matrix m=new Matrix();
	private Bead selectedBead;
	private Bead targetBead;
	private Bead tempBead;
	private Point upPoint;
	
	/**
	 * 让珠子有一个跳动的效果
	 */
	private boolean isFlag=true;
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 beadBoard = new BeadBoard(context);
		 // The board starts out holding the stored score as its history score.
		 beadBoard.setHistScore(FileUtil.readScore(context));
		 m.setScale(0.8F, 0.8F);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setTextSize(12);
		// This is the x offset that centres topImage; for example, width 480 and image width 300
		// give 90. Each text position reuses it, quartered.
		float score=(this.getWidth()/2-beadBoard.topImage.getWidth()/2);
		String value=getResources().getString(R.string.hist_socre);
		canvas.drawText(value+beadBoard.getHistScore(), score/4, beadBoard.topImage.getHeight()/2, paint);
		//绘制最上面的图片
		canvas.drawBitmap(beadBoard.topImage, score, 0, paint);
		
		//画出下一轮要仍的珠子
		List<Bead> preparedBeads = gameService.getPreparedBeads();
		for (int i = 0; i < preparedBeads.size(); i++) {
			// Each prepared bead is shrunk by m and placed one third of topImage's width further
			// right than the previous one.
			Bitmap p=Bitmap.createBitmap(preparedBeads.get(i).getBitmap(), 0, 0, preparedBeads.get(i).getBitmap().getWidth(), preparedBeads.get(i).getBitmap().getHeight(),m, true);
			canvas.drawBitmap(p, score+beadBoard.topImage.getWidth()*i/3+2, 0, paint);
		}
		
		//	绘制分数 
		String text=getResources().getString(R.string.total_score);
		canvas.drawText(text+beadBoard.getTotalScore(), score+beadBoard.topImage.getWidth()+score/4, beadBoard.topImage.getHeight()/2, paint);

		
		//绘制棋盘 
		canvas.drawBitmap(beadBoard.boardImage, 0, beadBoard.topImage.getHeight(), paint);
		//绘制 所有的珠子
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				Bead bead=beadBoard.beads[i][j];
				// Empty cells have a null bitmap and draw nothing.
				if(bead.getBitmap()==null){
					continue ;
				}
				
				if ((bead.equals(this.selectedBead))
						|| (this.gameService.getLinkPoints().contains(new Point(bead.x,bead.y)))) {
					if(isFlag){
						canvas.drawBitmap(bead.getBitmap(), BeadBoard.MARGIN_LEFT * beadBoard.scale+beadBoard.gridWidth*i, BeadBoard.MARGIN_TOP * beadBoard.scale	+beadBoard.topImage.getHeight()+beadBoard.gridHeight*j, paint);
					}else{
						Bitmap p=bead.getBitmap();
						Bitmap pp=Bitmap.createBitmap(p, 0, 0, p.getWidth(), p.getHeight(), m, true);
						// Centres the shrunken bitmap in its cell: a 50px bead scaled to 40px
						// gives an offset of 5.
						int w=(p.getWidth()-pp.getWidth())/2;
						int h=(p.getHeight()-pp.getHeight())/2;
						canvas.drawBitmap(pp, BeadBoard.MARGIN_LEFT * beadBoard.scale+beadBoard.gridWidth*i+w, BeadBoard.MARGIN_TOP * beadBoard.scale	+beadBoard.topImage.getHeight()+beadBoard.gridHeight*j+h, paint);
					}
				}else {
					canvas.drawBitmap(bead.getBitmap(), BeadBoard.MARGIN_LEFT * beadBoard.scale+beadBoard.gridWidth*i, BeadBoard.MARGIN_TOP * beadBoard.scale	+beadBoard.topImage.getHeight()+beadBoard.gridHeight*j, paint);
				}
				
			} 
		}
	}
		
	
	/**
	 * 设置 珠子跳动的属性
	 */
	public void setBeadJump(){
		isFlag=!isFlag;
		invalidate();
	}

	
    /**
     * 走一个步骤
     * @param p
     */
	public void goBead(Point p) {	
		// Clears the cell drawn on the previous step, so only one copy of the moving bead is
		// visible.
		if(upPoint!=null){
			beadBoard.beads[upPoint.x][upPoint.y].setBitmap(null); 
		}
		Point tmpPoint=new Point(targetBead.x,targetBead.y);
		// Intermediate cells get only the bitmap, not the color.
		if( !p.equals(tmpPoint) ){
			beadBoard.beads[p.x][p.y].setBitmap(tempBead.getBitmap());
			upPoint=p;
		}else{
			// At the target the color is also copied and all move state is reset. targetBead must
			// be non-null here, so setTargetBead has to run first.
			beadBoard.beads[p.x][p.y].setBitmap(tempBead.getBitmap());
			beadBoard.beads[p.x][p.y].color=tempBead.color;
			upPoint=null;
			targetBead=null;
			tempBead=null;
		}
		invalidate(); 
		
	}
	
	public BeadBoard getBeadBoard() {
		return beadBoard;
	}

	public void setGameService(IGameService gameService) {
		this.gameService = gameService;
	}

	public Bead getSelectedBead() {
		return selectedBead;
	}

	public void setSelectedBead(Bead selectedBead) {
		this.selectedBead = selectedBead;
	}

	public void setTargetBead(Bead targetBead) {
		this.targetBead=targetBead;
		// Requires a selected bead; its bitmap and color move into tempBead, its cell is emptied
		// and the selection is dropped.
		tempBead=new Bead();
		tempBead.color=selectedBead.color;
		tempBead.setBitmap(selectedBead.getBitmap());
		selectedBead.setBitmap(null);
		selectedBead=null;
	}

	
	/**
	 * 显示珠子
	 * @param bead
	 */
	public void displayBead(Bead bead) {
		// Copies the bead's bitmap and color into the board cell at its coordinates.
		beadBoard.beads[bead.x][bead.y].setBitmap(bead.getBitmap());
		beadBoard.beads[bead.x][bead.y].color=bead.color;
		invalidate();
	}
	 
}
