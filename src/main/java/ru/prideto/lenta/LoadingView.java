/*
 * Shows a full-screen black loading splash in which a cyan dot and a pink dot swing past each
 * other horizontally above a title and subtitle. A repeating 850 ms animator runs only while the
 * view is attached. It writes its 0–1 value into phase and invalidates, and onDraw turns phase
 * into a horizontal offset.
 */
package ru.prideto.lenta;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

/** Animated splash shown while a video is loading. */
public final class LoadingView extends View {
    private final Paint paint;
    private final ValueAnimator animator;
    private final Typeface bold;
    private final Typeface normal;
    private float phase;

    public LoadingView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animator = ValueAnimator.ofFloat(0f, 1f);
        bold = Typeface.create("sans-serif", Typeface.BOLD);
        normal = Typeface.create("sans-serif", Typeface.NORMAL);
        setBackgroundColor(0xFF000000);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        animator.setDuration(850);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(value -> {
            phase = (float) value.getAnimatedValue();
            invalidate();
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On API 26 and later the animator is skipped when system animations are off, which leaves
        // the dots at phase 0, each 12 dp from the centre.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled()) animator.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling before detaching stops the infinite animator from invalidating a view that is
        // no longer shown.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The cosine maps phase 0 to +12 dp, 0.5 to −12 dp and 1 to +12 dp, so the dots cross the
        // centre twice per cycle. At density 2 the largest offset is 24 px.
        float wave = (float) Math.cos(phase * Math.PI * 2) * 12f * density;

        paint.setColor(0xFF25F4EE);
        canvas.drawCircle(centerX + wave, centerY, 7f * density, paint);
        paint.setColor(0xFFFE2C55);
        canvas.drawCircle(centerX - wave, centerY, 7f * density, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(bold);
        paint.setTextSize(18f * density);
        paint.setColor(0xFFFFFFFF);
        // The text baselines sit 54 dp and 78 dp below the centre, under the dots.
        canvas.drawText("PRO1 Лента", centerX, centerY + 54f * density, paint);
        paint.setTypeface(normal);
        paint.setTextSize(12f * density);
        paint.setColor(0xFF9CA3AF);
        canvas.drawText("Загружаем видео", centerX, centerY + 78f * density, paint);
    }
}
