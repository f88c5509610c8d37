package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to the largest circle that fits the view. The image is
 * first drawn as a plain ImageView would draw it (scale type and padding apply), then only the
 * circle of that drawing is painted.
 */
public class CircledImageView extends ImageView
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap buffer;
	private Canvas bufferCanvas;

	public CircledImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		if (getDrawable() == null || width == 0 || height == 0)
		{
			return;
		}

		// The buffer is kept while the view keeps its size.
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
		{
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		buffer.eraseColor(Color.TRANSPARENT);
		super.onDraw(bufferCanvas);

		paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
