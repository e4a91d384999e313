/*
 * Turns touches on screenFrameView into SceneCtrl commands: pinch scaling, throttled scrolling,
 * single and double taps. The constructor installs a touch listener that feeds each event to the
 * scale detector and then the gesture detector, and closes an ongoing scroll on ACTION_UP. Both
 * inner listeners share the outer fields: scaleBeginFlag suppresses scrolling during a pinch,
 * endScaleTick blocks scrolling for 0.5 s after a pinch, and startScrollTick with the distance
 * totals track one scroll gesture. Exceptions from SceneCtrl are logged, not rethrown.
 */
package miv.astudio.ui.surface;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.ui.SceneCtrl;

public class GestureDetectors {
	private static final String TAG = "GestureDetectors";

	/** Обработчик команд */
	private SceneCtrl sceneCtrl;

	/** Фактор маштабирования */
	private float scaleFactor = 1.0f;
	/** Флаг начала маштабирования */
	private boolean  scaleBeginFlag = false;

	/** Время запуска скроллинга */
	private long startScrollTick = 0;

	/** Время окончания масштабирования */
	private long endScaleTick = 0;


	/** Детектор масштабирования */
	private ScaleGestureDetector scaleDetector;
	/** скроллинг */
	private GestureDetector scrollDetector;


    /**
     * Reports the running scale to SceneCtrl with a focus point fixed at the start of the pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    	/** начальное маштабирование - центр */
    	private int startScaleX, startScaleY;

       @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resetting makes scaleFactor the product of steps within this pinch only; steps of
            // 1.1 then 1.2 report 1.32.
            scaleFactor = 1.0f;
            scaleBeginFlag = true;
            // The focus is taken once, so the scale centre does not follow the fingers.
            startScaleX = (int) detector.getFocusX();
            startScaleY = (int) detector.getFocusY();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	scaleFactor *= detector.getScaleFactor();

			try {
				sceneCtrl.onScale(scaleFactor, startScaleX, startScaleY, false);
			} catch (Exception e) {
				 L.e(TAG, "onScale", e);
			} 

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
			try {
				// The last call repeats the final factor with true to mark the end of the pinch.
				sceneCtrl.onScale(scaleFactor, startScaleX, startScaleY, true);
			} catch (Exception e) {
				 L.e(TAG, "onScale e", e);
			} 

			// Clearing the scroll start stops a scroll begun before the pinch from continuing, and
			// the time stamp starts the 0.5 s block in onScroll.
			startScrollTick = 0;
			scaleBeginFlag = false;

			endScaleTick = System.nanoTime();

        }
    }

    /** Растояние на которое сдвинулось */
    private float distanceX = 0, distanceY = 0;

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {


    	/**
    	 * Parameters shadow the outer distance fields, so those are reached through
    	 * GestureDetectors.this and collect the per-event deltas into totals for the gesture.
    	 */
    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    		// скролинг нельза использовать сразу после окончания маштабирования
    		if (System.nanoTime() - endScaleTick < 500_000_000) return false;

    		if (!scaleBeginFlag) { // если не маштабируем

    			// запускаем таймер только при старте
    			if (startScrollTick == 0) {
    				// The first event of a gesture stamps its start and zeroes the totals.
    				startScrollTick = System.nanoTime();
    				GestureDetectors.this.distanceX = 0;
    				GestureDetectors.this.distanceY = 0;
    			}

    			GestureDetectors.this.distanceX += distanceX;
    			GestureDetectors.this.distanceY += distanceY;

    			// вызываем сдвиг через определённый период
    			if (System.nanoTime() - startScrollTick > 150_000_000) {
				try {
					sceneCtrl.onScroll((int)GestureDetectors.this.distanceX , (int)GestureDetectors.this.distanceY, (int)e1.getX(), (int)e1.getY(), false);
				} catch (Exception e) {
					 L.e(TAG, "onScroll", e);
				} 
    			}
    		}

    		return true;
    	}

    	/** Одиночное нажатие */
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
    		try {
    			sceneCtrl.onSingleTap((int) e.getX(), (int) e.getY());
    		} catch (Exception ex) {
    			L.e(TAG, "onSingleTap", ex);
    		} 
    		return true;
    	}

       /** Двойное нажатие */
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		try {
    			sceneCtrl.onDoubleTap((int) e.getX(), (int) e.getY());
    		} catch (Exception ex) {
    			L.e(TAG, "onDoubleTap", ex);
    		} 
    		return true;
    	}
    }



	/** Создать GestureDetectors */
public GestureDetectors(SceneCtrl sceneCtrl) {
		this.sceneCtrl = sceneCtrl;
		
		// обработчик касаний
		A.getMainActivity().findViewById(R.id.screenFrameView).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// On ACTION_UP during a scroll, the totals are sent once with true and zero
					// coordinates, even if the 150 ms delay never passed, and the state is reset.
					if (startScrollTick != 0)
						if ((event.getAction() & MotionEvent.ACTION_MASK)  == MotionEvent.ACTION_UP) {
						// обработчик окончания скроллинга
						sceneCtrl.onScroll((int)distanceX, (int)distanceY, 0, 0, true);

						startScrollTick = 0;
						distanceX = distanceY = 0;
					}

					// Every event goes to both detectors so pinch and scroll or tap can be
					// recognised from the same stream.
					scaleDetector.onTouchEvent(event);
					scrollDetector.onTouchEvent(event);


				} catch (Exception e) {
					 L.e(TAG, "onTouch", e);
				} 

				// Returning true claims every touch on the view.
				return true;
			}
		});



		scaleDetector = new ScaleGestureDetector(A.getMainActivity(), new ScaleListener());
		scrollDetector = new GestureDetector(A.getMainActivity(), new ScrollListener());
	}

}
