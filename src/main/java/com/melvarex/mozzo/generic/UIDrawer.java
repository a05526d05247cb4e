package com.melvarex.mozzo.generic;

import android.graphics.Canvas;

/**
 * Optional drawing hook of LibraryHeader: replaces the whole header, its background or its title,
 * or draws over it.
 */
public interface UIDrawer
{
	public void draw(Canvas canvas, boolean landscape, int width, int height);
}
