/*
 * Keeps at most one red aiming rectangle over a preview ViewGroup, tracked in two static fields
 * that addOverlay and removeOverlay update under the class lock. Both methods record or clear the
 * fields at once, but they post the actual addView or removeView to the group's message queue. The
 * view hierarchy is therefore changed only on the thread that runs that queue, and a removal
 * posted after an addition runs after it.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * An aiming frame drawn at the centre of the caller's preview view while a camera runs. Close and
 * the capture threads call it off the UI thread, so the view changes are posted to the view.
 */
class AimOverlay extends View
{
    /**
     * Holds the overlay recorded as shown and the group it was posted into. Both are null or both
     * are set, and they are read and written only inside the synchronized static methods.
     */
    private static AimOverlay overlay = null;
    private static ViewGroup parent = null;

    private final Paint paint = new Paint();

    private AimOverlay(Context context)
    {
        super(context);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();
        // The rectangle covers the middle half of the width and the middle quarter of the height:
        // on a 1080x1920 view it spans x 270 to 810 and y 720 to 1200.
        canvas.drawRect(w / 4, h * 3 / 8, w * 3 / 4, h * 5 / 8, paint);
    }

    /**
     * view is the ViewGroup holding the preview; an overlay shown before is taken away first.
     */
    static synchronized void addOverlay(Context context, View view)
    {
        // Clears any earlier overlay first, so its posted removal is queued ahead of the new
        // addition.
        removeOverlay();

        final AimOverlay aim = new AimOverlay(context);
        // The cast throws ClassCastException if view is not a ViewGroup, before the new overlay is
        // recorded.
        final ViewGroup group = (ViewGroup) view;
        overlay = aim;
        parent = group;
        group.post(new Runnable()
        {
            @Override
            public void run()
            {
                group.addView(aim, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    static synchronized void removeOverlay()
    {
        if (overlay == null)
            return;

        final AimOverlay aim = overlay;
        final ViewGroup group = parent;
        // The fields are cleared now, not when the removal runs, so a second call returns at once
        // and never posts a duplicate removal.
        overlay = null;
        parent = null;
        group.post(new Runnable()
        {
            @Override
            public void run()
            {
                group.removeView(aim);
            }
        });
    }
}
