package com.zenvemex.iyc.custom;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animation of the reading pagers (news entries, front page, how-to).
 */
public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {

	public enum TransformType {
		/** The pages leaving the screen shrink and fade out. */
		ZOOM
	}

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	/**
	 * ZOOM is the only type.
	 */
	public ReaderViewPagerTransformer(TransformType transformType) {
	}

	@Override
	public void transformPage(View page, float position) {
		if (position <= -1 || position >= 1) {
			// Off screen.
			page.setAlpha(0);
			return;
		}
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float verticalMargin = page.getHeight() * (1 - scale) / 2;
		float horizontalMargin = page.getWidth() * (1 - scale) / 2;
		// Keeps the shrunken page next to its neighbour instead of leaving a gap.
		if (position < 0) {
			page.setTranslationX(horizontalMargin - verticalMargin / 2);
		} else {
			page.setTranslationX(-horizontalMargin + verticalMargin / 2);
		}
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
