package com.taldedor.android.keypointsrespiratory.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Vista que ocupa el fondo de las pantallas de un congreso y muestra su imagen de fondo.
 */
public class BackgroundImageView extends ImageView {

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
