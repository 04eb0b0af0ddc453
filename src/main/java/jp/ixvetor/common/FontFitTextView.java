/*
 * Shrinks its text once, on first layout, until it fits the view. fitTextSize measures the text
 * with a scratch Paint and lowers the size 1px per step, using getDrawableWidth to narrow the
 * usable width.
 */
package jp.ixvetor.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {

	/**
	 * Set after the first fit, so later layouts keep the size already chosen.
	 */
	private boolean fitted = false;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontFitTextView(Context context, float size, int color) {
		super(context);
		this.setTextSize(size);
		this.setTextColor(color);
	}

	private void fitTextSize() {
		//TextViewの横幅（ドローアブル分を除く）と高さを取得
		int width = getWidth() - getDrawableWidth();
		int height = getHeight();

		//現在のテキストサイズを取得
		float textSize = this.getTextSize();
		Paint testPaint = new Paint();
		testPaint.setTextSize(textSize);

		//初期状態のテキストサイズで、テキストの横幅を取得
		float textWidth = testPaint.measureText(getText().toString());

		//横幅か縦幅が収まるまで、フォントサイズを縮小する。
		while (width < textWidth && height < textWidth) {
			//フォントサイズの下限は 10px
			if (10f >= textSize) {
				textSize = 10f;
				break;
			}
			textSize = textSize - 1;
			testPaint.setTextSize(textSize);

			textWidth = testPaint.measureText(getText().toString());
		}

		//フォントサイズを設定する
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}


	/**
	 * Returns twice the intrinsic width of the last compound drawable that has a positive width,
	 * or 0 if there is none. For example, left 24 and right 32 give 64.
	 */
	private int getDrawableWidth() {
		Drawable[] d = this.getCompoundDrawables();

		int nDwWidth = 0;

		boolean bFirstCheckOk = false;

		if (null != d && d.length > 0) {

			for (int nCount = 0; nCount < d.length; ++nCount) {

				if (null != d[nCount]) {
					if (d[nCount].getIntrinsicWidth() > 0) {
						bFirstCheckOk = true;
						nDwWidth = d[nCount].getIntrinsicWidth();
					}
				}

			}

		}


		if (bFirstCheckOk == false) {
			nDwWidth = 0;
		} else {
			nDwWidth = nDwWidth * 2;
		}
		return nDwWidth;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!fitted) {
			fitTextSize();
			fitted = true;
		}
	}
}
