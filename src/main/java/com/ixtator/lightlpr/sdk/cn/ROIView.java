/*
 * Draws a scanning overlay: a translucent dark mask over everything outside a centred 4:3 region,
 * and green L-shaped brackets at that region's four corners. onDraw works out the region from the
 * canvas size on every pass, fills four mask strips around it with paint, then draws eight filled
 * bars with paintLine. Each pass ends by scheduling another invalidation 50 ms later, so the view
 * keeps redrawing and the region follows any change in canvas size.
 */
package com.ixtator.lightlpr.sdk.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class ROIView extends View{
	/**
	 * Passed to postInvalidateDelayed at the end of onDraw, which gives a repaint rate of about 20
	 * frames per second.
	 */
	private static final long ANIMATION_DELAY = 50L;	//重绘间隔时间，50毫秒
	
	private final int maskColor;	//画面外的填充色
	private final int frameColor;	//边框线颜色
	private final int laserColor;
	int w;
	int h;
	
    /**
     * ARGB value with alpha 0x60 over black, so the area outside the frame is dimmed, not hidden.
     */
    private final int COLOR_VIEWFINDER_MASK  = 0x60000000;		//边框外的填充色
	private final int COLOR_VIEWFINDER_FRAME = 0xFF00CC00;		//边框线颜色
	private final int COLOR_VIEWFINDER_LASER = 0xFFFFFFFF;
	boolean boo = false;
    
    private final Paint paint;
    private final Paint paintLine;
    
    /**
     * Rebuilt on every onDraw from the current canvas size, so it holds the most recently drawn
     * region.
     */
    private Rect frame;
	int mPaddingBottom;
	int mPaddingLeft;
	int mPaddingRight;
	int mPaddingTop;
	private String mText;
	private Paint mTextPaint;
	
    /**
     * Constructor of the class
     *
     * @param context The View context.
     */
    public ROIView(Context context,int w,int h) {
        super(context);
        // Initialize these once for performance rather than calling them every time in onDraw().
        this.w = w;
        this.h = h;
        // Paints are created once here and only reconfigured in onDraw, so no Paint is allocated
        // per frame.
        paint = new Paint();
        paintLine = new Paint();
        maskColor = COLOR_VIEWFINDER_MASK;
        frameColor = COLOR_VIEWFINDER_FRAME;
        laserColor = COLOR_VIEWFINDER_LASER;
    }
    
    /**
     * Constructor of the class
     *
     * @param context The View context.
     */
    public ROIView(Context context,int w,int h,boolean boo) {
        super(context);
        // Initialize these once for performance rather than calling them every time in onDraw().
        this.w = w;
        this.h = h;
        this.boo = boo;
        paint = new Paint();
        paintLine = new Paint();
        maskColor = COLOR_VIEWFINDER_MASK;
        frameColor = COLOR_VIEWFINDER_FRAME;
        laserColor = COLOR_VIEWFINDER_LASER;
    }
    
    @Override
	public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Draw the exterior (i.e. outside the framing rect) darkened
        int LEFT = (width/10)/2*2;
        int TOP = (height/3)/2*2;
    	int RIGHT = (width*9/10)/2*2;
    	// The frame height is three quarters of its width, giving a 4:3 box below TOP; for
    	// 1080x1920 that is 640 + 864*3/4 = 1288. BOTTOM is not clamped to the canvas, so on a
    	// canvas wider than about 1.1 times its height it lies below the bottom edge.
    	int BOTTOM = (TOP + ((RIGHT-LEFT)*3/4))/2*2;
        frame = new Rect(LEFT, TOP , RIGHT, BOTTOM);
        paint.setColor(maskColor);
//         画 ROI 外部阴影
        canvas.drawRect(0, 0, width, TOP, paint);
        // The top and bottom strips span the full width, while the side strips cover only TOP to
        // BOTTOM, so the four rects tile the outside without overlap and no area is darkened
        // twice.
        canvas.drawRect(0, BOTTOM, width, height, paint);
        canvas.drawRect(0, TOP, LEFT, BOTTOM, paint);
        canvas.drawRect(RIGHT, TOP , width, BOTTOM, paint); 
 
	    // Extra pixel that pushes the outer edges of most bracket bars one pixel further out.
	    int margin = 1;  
	    	 
	    // The bars below are drawn with the default fill style, so the stroke width acts only
	    // through the getStrokeWidth()/2 offsets. (int)15/2 is 7, which makes each bar about 15 px
	    // thick and centred on the frame edge, with arms reaching 60 px along it; the top-left
	    // horizontal bar spans LEFT-8 to LEFT+60 and TOP-8 to TOP+7.
	    paintLine.setColor(frameColor);  
		//设置画笔宽度  
	    paintLine.setStrokeWidth(15);
	    // 将画笔设为抗锯齿  
	    paintLine.setAntiAlias(true);  
            
        // 左上角横线  
        canvas.drawRect(LEFT - (int)paintLine.getStrokeWidth()/2 - margin, TOP - (int)paintLine.getStrokeWidth()/2 - margin,LEFT + 60, TOP + (int)paintLine.getStrokeWidth()/2, paintLine);  
        // 左上角竖线  
        canvas.drawRect(LEFT - (int)paintLine.getStrokeWidth()/2 - margin, TOP - (int)paintLine.getStrokeWidth()/2 - margin,LEFT + (int)paintLine.getStrokeWidth()/2, TOP + 60, paintLine);  
      
        // 右上角横线  
        canvas.drawRect(RIGHT - 60  - (int)paintLine.getStrokeWidth()/2,TOP - (int)paintLine.getStrokeWidth()/2 - margin,RIGHT + (int)paintLine.getStrokeWidth()/2,TOP + (int)paintLine.getStrokeWidth()/2, paintLine);                        
        // 右上角竖线  
        canvas.drawRect(RIGHT - (int)paintLine.getStrokeWidth()/2 - 1,TOP - (int)paintLine.getStrokeWidth()/2 - margin,RIGHT + (int)paintLine.getStrokeWidth()/2,TOP + 60, paintLine);                        
      
        // 左下角横线  
        canvas.drawRect(LEFT - (int)paintLine.getStrokeWidth()/2 - margin, BOTTOM - (int)paintLine.getStrokeWidth()/2 - margin,LEFT + 60, BOTTOM + (int)paintLine.getStrokeWidth()/2, paintLine);  
        // 左下角竖线  
        canvas.drawRect(LEFT - (int)paintLine.getStrokeWidth()/2 - margin, BOTTOM - 60,LEFT + (int)paintLine.getStrokeWidth()/2, BOTTOM + (int)paintLine.getStrokeWidth()/2, paintLine);  
      
        // 右下角横线  
        canvas.drawRect(RIGHT - 60,BOTTOM - (int)paintLine.getStrokeWidth()/2,RIGHT + (int)paintLine.getStrokeWidth()/2,BOTTOM + (int)paintLine.getStrokeWidth()/2, paintLine);  
        // 右下角竖线  
        canvas.drawRect(RIGHT - (int)paintLine.getStrokeWidth()/2,BOTTOM - 60,RIGHT + (int)paintLine.getStrokeWidth()/2,BOTTOM + (int)paintLine.getStrokeWidth()/2, paintLine);  
            
	     if(frame == null){  
	         return;  
	     }
	     
	     // Schedules the next onDraw after ANIMATION_DELAY, so each frame queues the one after it
	     // and the overlay repaints continuously.
	     postInvalidateDelayed(ANIMATION_DELAY);  
	 }  
	
}
