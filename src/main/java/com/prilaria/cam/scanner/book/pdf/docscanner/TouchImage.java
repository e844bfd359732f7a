/*
 * Draws a four-corner outline over the image and lets the user drag each corner with a finger. The
 * corners are pixel positions held in four Point fields. onDraw strokes a 14 dp circle at each
 * corner and joins them 1-2-3-4-1. onTouchEvent moves the corner that lies within 60 dp of the
 * touch, then calls invalidate so the outline is redrawn. getPixels turns every dp size into
 * pixels for the screen's density.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImage extends ImageView{

	 Paint paint = new Paint();
	 
	 /**
	  * Start positions are raw pixels, not dp, so the first outline looks smaller on denser
	  * screens.
	  */
	 Point point1 = new Point(10, 10);
     Point point4 = new Point(80, 10);
     Point point3 = new Point(80, 80);
     Point point2 = new Point(10, 80);
     
     
     float scale=getResources().getDisplayMetrics().density;
     /**
      * dragstart becomes true on a corner's ACTION_DOWN while dragend is true; after a handled
      * event, dragend is set true whenever dragstart is.
      */
     boolean dragstart=false;
     boolean dragend =true;
    
   
	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setColor(Color.CYAN); 
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
		// Style and width are set on every draw; 2 dp is 3 px at density 1.5.
		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getPixels(2)); 
        
        
        canvas.drawCircle(point1.x, point1.y,getPixels(14), paint);
        
        canvas.drawCircle(point2.x, point2.y,getPixels(14), paint);
        canvas.drawCircle(point3.x, point3.y,getPixels(14), paint);
        canvas.drawCircle(point4.x, point4.y,getPixels(14), paint);
      
        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
        canvas.drawLine(point2.x, point2.y, point3.x, point3.y, paint);
        canvas.drawLine(point3.x, point3.y, point4.x, point4.y, paint);
       
        canvas.drawLine(point4.x, point4.y, point1.x, point1.y, paint);
        
        
	}
	
	public boolean onTouchEvent(MotionEvent motionevent)
	 {
		
		// Corners are tested in the order 1, 2, 3, 4 and only the first hit moves, so where two 60
		// dp zones overlap the lower-numbered corner wins.
		if(inCircle(motionevent.getX(),motionevent.getY(),point1.x,point1.y,getPixels(60)))
		{
			switch(motionevent.getAction())
	         {
	            case MotionEvent.ACTION_DOWN:
	            	// The corner snaps to the finger, so a touch near it moves it at once.
	            	point1.x = motionevent.getX();
		        	point1.y = motionevent.getY();
		        	if(dragend)
		        	 dragstart=true;
	            	invalidate();
	            	// falls through to the move handling
	            case MotionEvent.ACTION_MOVE:
	            	point1.x = motionevent.getX();
		        	point1.y = motionevent.getY();
	            	invalidate();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	break;
	            // Other actions, such as ACTION_CANCEL, return at once and skip the flag update
	            // below.
	            default:
	            	return true;
	         }
			if(dragstart)
	        	 dragend=true;
			
		}
		else if(inCircle(motionevent.getX(),motionevent.getY(),point2.x,point2.y,getPixels(60)))
		{
			switch(motionevent.getAction())
	         {
	            case MotionEvent.ACTION_DOWN:
	            	point2.x = motionevent.getX();
		        	point2.y = motionevent.getY();
		        	if(dragend)
		        	 dragstart=true;
	            	invalidate();
	            	// falls through to the move handling
	            case MotionEvent.ACTION_MOVE:
	            	point2.x = motionevent.getX();
		        	point2.y = motionevent.getY();
	            	invalidate();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	break;
	            default:
	            	return true;
	         }
			if(dragstart)
	        	 dragend=true;
			
		}
		else if(inCircle(motionevent.getX(),motionevent.getY(),point3.x,point3.y,getPixels(60)))
		{
			switch(motionevent.getAction())
	         {
	            case MotionEvent.ACTION_DOWN:
	            	point3.x = motionevent.getX();
		        	point3.y = motionevent.getY();
		        	if(dragend)
		        	 dragstart=true;
	            	invalidate();
	            	// falls through to the move handling
	            case MotionEvent.ACTION_MOVE:
	            	point3.x = motionevent.getX();
		        	point3.y = motionevent.getY();
	            	invalidate();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	break;
	            default:
	            	return true;
	         }
			if(dragstart)
	        	 dragend=true;
			
		}
		else if(inCircle(motionevent.getX(),motionevent.getY(),point4.x,point4.y,getPixels(60)))
		{
			switch(motionevent.getAction())
	         {
	            case MotionEvent.ACTION_DOWN:
	            	point4.x = motionevent.getX();
		        	point4.y = motionevent.getY();
		        	if(dragend)
		        	 dragstart=true;
	            	invalidate();
	            	// falls through to the move handling
	            case MotionEvent.ACTION_MOVE:
	            	point4.x = motionevent.getX();
		        	point4.y = motionevent.getY();
	            	invalidate();
	            	break;
	            case MotionEvent.ACTION_UP:
	            	break;
	            default:
	            	return true;
	         }
			if(dragstart)
	        	 dragend=true;
			
		}
		
      // Every event is consumed, even one far from all corners, so the view keeps getting the
      // gesture's later moves; a move that then enters a corner's zone drags that corner.
      return true;
	 }

	// Utility method
    private boolean inCircle(float x, float y, float circleCenterX, float circleCenterY, float circleRadius)
    {
            // Compares squared distances to avoid a square root; a touch exactly on the radius
            // counts as outside.
            double dx = Math.pow(x - circleCenterX, 2);
            double dy = Math.pow(y - circleCenterY, 2);

            if((dx + dy) < Math.pow(circleRadius, 2))
                    return true;
            else
                    return false;       

    }
    public int getPixels(int dpvalue)
    {
  	  final float scale = getResources().getDisplayMetrics().density;
  	  // Adds 0.5 before truncating to round to the nearest pixel: 60 dp at density 1.33 gives 79.8
  	  // + 0.5, which becomes 80.
  	  int pixels = (int) (dpvalue * scale + 0.5f);
  	  return pixels;
    }
    
    /**
     * Mutable float coordinate pair; the int constructor always overwrites the 10 defaults.
     */
    class Point
    {
    	 float x = 10;
         float y = 10;

         Point(int x, int y)
         {
             this.x= x;
             this.y= y;
         }
    }
}
