/*
 * Drag shadow drawn as the default builder draws it, sized to the whole view.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class SizedDragShadowBuilder extends View.DragShadowBuilder{
  int touchX; 
  int touchY;
  public SizedDragShadowBuilder(View view, int x, int y){
    super(view);
    touchX = x;
    touchY = y;
  }

  @Override
  public void onDrawShadow(Canvas canvas) {
    super.onDrawShadow(canvas);
  }

  @Override
  public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
    int width = getView().getWidth();
    int height = getView().getHeight();
    // The shadow is placed so this point, in shadow coordinates, sits under the finger.
    outShadowTouchPoint.set(touchX, touchY);
    outShadowSize.set(width, height);
  }
}
