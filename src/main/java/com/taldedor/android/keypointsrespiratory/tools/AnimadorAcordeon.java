/*
 * Opens or closes a view by animating its layout height over 300 ms. expand measures the natural
 * height, starts from 0 and grows to it; collapse shrinks from the current on-screen height to 0.
 * At the end both set the final visibility and restore WRAP_CONTENT, so the view sizes itself
 * normally afterwards.
 */
package com.taldedor.android.keypointsrespiratory.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Despliega y repliega una vista animando su altura, como un acordeón: expand la deja visible y
 * collapse la deja oculta (GONE).
 */
public class AnimadorAcordeon {

	private static final long DURACION = 300;

	public static void expand(View v) {
		// UNSPECIFIED in both directions gives the content's full height, whatever size the parent
		// currently allows.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Height is set to 0 before VISIBLE so the view does not show at full size for one frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		animar(v, 0, v.getMeasuredHeight(), View.VISIBLE);
	}

	public static void collapse(View v) {
		// getHeight is the laid-out height, so a view not laid out yet collapses from 0.
		animar(v, v.getHeight(), 0, View.GONE);
	}

	private static void animar(final View v, int desde, int hasta, final int visibilidadFinal) {
		ValueAnimator animador = ValueAnimator.ofInt(desde, hasta);
		animador.setDuration(DURACION);
		animador.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		animador.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				v.setVisibility(visibilidadFinal);
				// Restoring WRAP_CONTENT after GONE keeps a collapsed view hidden, and lets an
				// expanded one follow later content changes.
				v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.requestLayout();
			}
		});
		animador.start();
	}
}
