/*
 * Feeds a list of strings to a Spinner and draws both the closed field and the dropdown rows as
 * TextViews. The closed field is inflated from R.layout.spinner_item, and the dropdown rows come
 * from the layout resource given to the constructor.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ixvetor.MyInterpretAssist.R;

/**
 * Androidのレイアウト構造の関係で、Spinnerをそのまま配置するとサイズが上下が
 * 不ぞろいになる。ここで、替わりにドロップダウンも編集画面もスピナーを
 * 使わず、TextViewを表示し、TextをSpinnerで制御する方法を考慮する。
 *
 */
public class LayoutSpinnerAdapter extends ArrayAdapter<String> {

	private String text;
	
	public LayoutSpinnerAdapter(Context context, int resource, List<String> objects) {

		super(context, resource, objects);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// Passing null skips recycling, so each dropdown row is inflated anew from the
		// constructor's layout.
		return super.getView(position, null, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// The closed spinner shows the item at the position, in a newly inflated spinner_item view.
		TextView v = (TextView)inflater.inflate(R.layout.spinner_item, parent, false );
		
		v.setText(getItem(position));

		return v;
	}
}
