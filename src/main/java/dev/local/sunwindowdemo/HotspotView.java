/*
 * Draws a translucent marker with an outline and a diagonal arrow pointing up and away from the
 * side named by right. mark picks the colour state. States 0 and 2 fall back to 0 after 700 ms
 * through reset, which is removed on each mark and on detach. A view built with visible false
 * draws nothing.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class HotspotView extends View{
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final boolean right,visible;
    private int state;
    private final Runnable reset=()->{state=0;invalidate();};
    HotspotView(Context context,boolean right,boolean visible){super(context);this.right=right;this.visible=visible;}
    /**
     * Removing the pending reset first means a state 1 mark lasts until the next mark, and each
     * repeated mark restarts the 700 ms timer.
     */
    void mark(int nextState){removeCallbacks(reset);state=nextState;invalidate();
        if(nextState==0||nextState==2)postDelayed(reset,700);}
    @Override protected void onDraw(Canvas canvas){
        if(!visible)return;
        int color=state==1?0xff58e5a1:state==2?0xffffa447:0xff69b9ff;
        float density=getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        // The fill keeps the state colour's RGB with alpha 0x66, and the outline then uses it
        // opaque.
        paint.setColor(0x66000000|(color&0xFFFFFF));
        canvas.drawRect(0,0,getWidth(),getHeight(),paint);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*density);paint.setColor(color);
        // The one-density inset keeps the 1.5-density stroke inside the view bounds.
        canvas.drawRect(new RectF(density,density,getWidth()-density,getHeight()-density),paint);
        float start=getWidth()*(right?.75f:.25f),end=getWidth()*(right?.25f:.75f),startY=getHeight()*.75f,endY=getHeight()*.25f;
        canvas.drawLine(start,startY,end,endY,paint);
        float barb=getWidth()*.18f;
        // Both barbs are 18% of the width: one runs horizontally away from the arrow's start side,
        // and the other runs down.
        canvas.drawLine(end,endY,end+(right?barb:-barb),endY,paint);
        canvas.drawLine(end,endY,end,endY+barb,paint);
    }
    @Override protected void onDetachedFromWindow(){removeCallbacks(reset);super.onDetachedFromWindow();}
}
