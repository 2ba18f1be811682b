/*
 * Fills its whole measured area with a rounded rectangle of one color. onMeasure sizes the shared
 * draw rectangle, setColor sets the shared Paint, and onDraw paints that rectangle with that Paint
 * and a corner radius of 3.
 */
package welretro.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundView extends View {
	private int mColor = 0;
	private int mHeight;
    private int mWidth;
    Paint m_cPaint = new Paint();
    RectF m_rcDraw = new RectF(0, 0, 0, 0);

    public BackgroundView(Context context) {
        super(context);
        m_cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    
    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    
    public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public int getColor() { return mColor; }
    
    /**
     * Only a changed value updates the Paint and calls invalidate, so setting the same color again
     * causes no redraw.
     */
    public synchronized void setColor(int nColor)
    {
    	if(mColor != nColor)
    	{
    		mColor = nColor;
    		m_cPaint.setColor(mColor);
    		invalidate();
    	}
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	canvas.drawRoundRect(m_rcDraw, 3, 3, m_cPaint);
    }

    /**
     * Claims exactly the sizes in the specs, whatever their mode, and keeps the draw rectangle in
     * step; for example, 200 by 50 gives RectF(0, 0, 200, 50).
     */
    @Override
    protected void onMeasure(int widthSpecId, int heightSpecId) {
        mHeight = MeasureSpec.getSize(heightSpecId);
        mWidth = MeasureSpec.getSize(widthSpecId);
    	setMeasuredDimension(mWidth, mHeight);
        m_rcDraw.set(0, 0, mWidth, mHeight);
    }
}
