/*
 * Adapts a string array for a Spinner and colours each item, either from a per-position colour
 * table or from a fixed fallback colour. Both the closed view and the dropdown rows are filled by
 * bindView, and the closed view can then have its size replaced by textSize.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ColoredSpinnerAdapter extends ArrayAdapter<String> {
	public ColoredSpinnerAdapter(Context context, int resource,
			String[] objects) {
		super(context, resource, objects);

	}

	/**
	 * When set, this must hold at least one colour per item, because bindView indexes it by
	 * position.
	 */
	int[] textColors;

	/**
	 * A value above zero replaces the fixed size 32 in the closed view only; dropdown rows keep
	 * 32.
	 */
	float textSize;

	private void bindView(TextView view, int position, int color) {

		view.setText(super.getItem(position));
		view.setTextSize(32);

		// The fallback colour is opaque black (0xFF000000) in the dropdown and the ARGB value 0 in
		// the closed view.
		if (textColors != null)
			view.setTextColor(textColors[position]);
		else
			view.setTextColor(color);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent,
					false);
		}
		bindView((TextView) convertView, position, 0xFF000000);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					android.R.layout.simple_spinner_item, parent, false);
		}
		TextView txtView = (TextView) convertView;
		bindView(txtView, position, 0);

		// 現在の選択しているフォントサイズを適用する
		if (textSize > 0) {
			applyTextSize(txtView, textSize);
		}

		return convertView;
	}

	private void applyTextSize(TextView txt, float textSize) {
		// 選択しているフォントサイズを実際に適用
		txt.setTextSize(textSize);
	}
}
