/*
 * Draws a track with two round thumbs and turns touches into a selected range, which is stored as
 * the fractions selMin and selMax of the absolute range (0 to 1). The setters and drags write
 * those fractions and keep selMin no greater than selMax. valor turns a fraction back into the
 * type of absMin, and x turns it into a pixel position inset by the thumb radius. setRangeValues
 * must be called before any value setter, because normaliza reads absMin and absMax.
 */
package net.telvovel.jimi.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

// Barra com dois cursores que escolhem um intervalo entre o mínimo e o máximo.
// O listener é chamado quando o cursor arrastado é solto com valor novo.
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels, which is 12 dp scaled by the screen density; it is also the inset at
     * both ends of the track and the unit for the measured size.
     */
    private final float raio;
    private T absMin, absMax;
    private double selMin = 0, selMax = 1; // posições normalizadas 0..1
    private int arrastando = 0;             // 1 = cursor mínimo, 2 = máximo
    /**
     * Set only when the dragged thumb actually moves, so a tap that leaves both values unchanged
     * sends no callback.
     */
    private boolean mudou;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        super(context);
        raio = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T min, T max) {
        absMin = min;
        absMax = max;
        invalidate();
    }

    public void setSelectedMinValue(T v) {
        selMin = Math.min(normaliza(v), selMax);
        invalidate();
    }

    public void setSelectedMaxValue(T v) {
        selMax = Math.max(normaliza(v), selMin);
        invalidate();
    }

    private T getSelectedMinValue() {
        return valor(selMin);
    }

    private T getSelectedMaxValue() {
        return valor(selMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normaliza(T v) {
        double a = absMin.doubleValue(), b = absMax.doubleValue();
        // Equal bounds give 0, which avoids a division by zero; otherwise the result is clamped,
        // e.g. range 0..200 and value 50 give 0.25, and value 250 gives 1.
        return b == a ? 0 : Math.max(0, Math.min(1, (v.doubleValue() - a) / (b - a)));
    }

    @SuppressWarnings("unchecked")
    private T valor(double n) {
        double v = absMin.doubleValue() + n * (absMax.doubleValue() - absMin.doubleValue());
        // The result takes the type of absMin, e.g. 0.25 of 0..200 gives Integer 50; any other
        // Number type comes back as a Double.
        if (absMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float x(double n) {
        // With a width of 300 px and a radius of 12, fraction 0.5 lands at 12 + 0.5 * 276 = 150,
        // so a thumb at 0 or 1 is never clipped.
        return (float) (raio + n * (getWidth() - 2 * raio));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it asks for 20 radii; the height is 3 radii, adjusted to the
        // parent's spec by resolveSize.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (raio * 20) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, resolveSize((int) (raio * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(raio / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(raio, y, getWidth() - raio, y, paint);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawLine(x(selMin), y, x(selMax), y, paint);
        canvas.drawCircle(x(selMin), y, raio, paint);
        canvas.drawCircle(x(selMax), y, raio, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || absMin == null) return false;
        // Math.max(1, ...) keeps the divisor positive when the view is narrower than two radii,
        // and the result is clamped to 0..1.
        double n = Math.max(0, Math.min(1, (e.getX() - raio) / Math.max(1, getWidth() - 2 * raio)));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // o cursor mais próximo; empatados, o que pode andar na direção do toque
                double dMin = Math.abs(n - selMin), dMax = Math.abs(n - selMax);
                // Example: both thumbs at 0.5 and a touch at 0.3 give equal distances, and the
                // touch is left of selMin, so the min thumb is taken and can move left; a touch at
                // 0.7 takes the max thumb.
                arrastando = dMin < dMax || (dMin == dMax && n < selMin) ? 1 : 2;
                mudou = false;
                // Stops a scrolling parent from intercepting the rest of the gesture while a thumb
                // is dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (arrastando == 1 && n != selMin) {
                    selMin = Math.min(n, selMax);
                    mudou = true;
                } else if (arrastando == 2 && n != selMax) {
                    selMax = Math.max(n, selMin);
                    mudou = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports on cancel as well as on release, at most once per gesture, because
                // arrastando is reset right after.
                if (arrastando != 0 && mudou && listener != null)
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                arrastando = 0;
                return true;
        }
        return false;
    }
}
