/*
 * Draws a column of 27 index labels, "#" then A to Z, in equal vertical slots, and turns a
 * finger's Y position into one of them. dispatchTouchEvent maps every event to a slot index and
 * passes it to select. select keeps the highlighted index in choose and calls the listener only
 * when the slot changes. onDraw reads choose and showBackground to paint the highlight, and a
 * translucent backdrop while a finger is down.
 */
package cn.madeapps.android.library.movingdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A vertical index bar "#", "A".."Z"; touching or sliding over it reports the letter under the finger. */
public class MyLetterListView extends View {

    /**
     * Receives the label string, not its index, once per change of slot.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener listener;
    private int choose = -1;
    private boolean showBackground = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLetterListView(Context context) {
        super(context);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBackground) {
            canvas.drawColor(Color.parseColor("#40000000"));
        }
        int height = getHeight();
        int width = getWidth();
        if (height == 0) {
            return;
        }
        // Each label gets height / 27. At 540 px high a slot is 20 px, so text is 16 px unless 0.8
        // of the width is smaller.
        float singleHeight = height / (float) LETTERS.length;
        paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(LETTERS[i], width / 2f, singleHeight * i + singleHeight * 0.8f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Example: y = 45 on a 540 px bar gives 45 / 540 * 27 = 2.25, which is slot 2, "B". The
        // cast truncates toward zero, so a touch just above the top still maps to 0. A y at or
        // past the height gives 27 or more, which select ignores.
        int index = getHeight() > 0 ? (int) (event.getY() / getHeight() * LETTERS.length) : -1;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                showBackground = true;
                select(index);
                break;
            case MotionEvent.ACTION_MOVE:
                select(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                showBackground = false;
                choose = -1;
                invalidate();
                break;
            default:
                break;
        }
        // Consuming every event keeps the later MOVE and UP events of the gesture coming here.
        return true;
    }

    private void select(int index) {
        if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
        // Redraws even when the slot is unchanged, so the backdrop set on DOWN appears.
        invalidate();
    }
}
