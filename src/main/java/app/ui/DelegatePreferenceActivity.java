/*
 * Routes an old-style preference screen through an AppCompatDelegate so it can show a support
 * action bar and AppCompat-styled views. getDelegate creates the delegate on first use, and every
 * override below shares it. Lifecycle callbacks are passed on to it, and content-view and menu
 * calls go to it instead of the framework, so subclasses should set their layout through these
 * methods.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {

	/**
	 * Created lazily by getDelegate with no callback; the methods below reach it only through
	 * getDelegate.
	 */
	private AppCompatDelegate delegate;

	/**
	 * AppCompatDelegateを取得する。
	 */
	private AppCompatDelegate getDelegate() {

		if( delegate == null ) {
			delegate = AppCompatDelegate.create( this, null);
	    }
		
		return delegate;
	}

	/**
	 * 構成の変更を通知する。
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged( newConfig);

		getDelegate().onConfigurationChanged(newConfig);
	}	

	/**
	 * コンテンツ・ビューの生成を行う。
	 */
	protected void onCreate( Bundle savedInstanceState) {

		// AppCompat requires the view factory to be installed before super.onCreate, so that any
		// view inflated from then on goes through the delegate.
		getDelegate().installViewFactory();
		getDelegate().onCreate( savedInstanceState);
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * コンテンツ・ビューの破棄を行う。
	 */
	protected void onDestroy() {

		super.onDestroy();
		
		getDelegate().onDestroy();
	}

	/*
	 * Postコンテンツ・ビューの生成を行う。
	 */
	protected void onPostCreate( Bundle savedInstanceState) {

		super.onPostCreate( savedInstanceState);

		getDelegate().onPostCreate( savedInstanceState);
	}

	/**
	 * Postコンテンツ・ビューの表示を行う。
	 */
	protected void onPostResume() {

		super.onPostResume();
		
		getDelegate().onPostResume();
	}

	/**
	 * コンテンツ・ビューの停止を行う。
	 */
	protected void onStop() {
		
		super.onStop();

		getDelegate().onStop();
	}

	/**
	 * タイトルの変更を反映する。
	 */
	protected void onTitleChanged( CharSequence title, int color) {

		super.onTitleChanged( title, color);

		// Keeps the delegate's action bar title in step with the activity's own title.
		getDelegate().setTitle( title);
	}

	/**
	 * コンテントを変更する。
	 */
	public void setContentView( int layoutResId) {

		// The delegate places the content inside its own decor, so the support action bar sits
		// above it.
		getDelegate().setContentView( layoutResId);
	}

	/**
	 * コンテントを変更する。
	 */
	public void setContentView(View view) {

		getDelegate().setContentView( view);
	}

	/**
	 * コンテントを変更する。
	 */
	public void setContentView(View view, ViewGroup.LayoutParams params) {

		getDelegate().setContentView( view, params);
	}

	/**
	 * コンテントを追加する。
	 */
	public void addContentView(View view, ViewGroup.LayoutParams params) {

		getDelegate().addContentView( view, params);
	}

	/**
	 * アクションバーの取得を行う。
	 */
	public ActionBar getSupportActionBar() {

		return getDelegate().getSupportActionBar();
	}

	/**
	 * メニューインフレータを取得する。
	 */
	@Override
	public MenuInflater getMenuInflater() {

		// Menus are inflated with the delegate's inflater, so AppCompat menu attributes are
		// understood.
		return getDelegate().getMenuInflater();
	}

	/**
	 * オプションメニューを再生成する。
	 */
	public void invalidateOptionsMenu() {

		getDelegate().invalidateOptionsMenu();
	}
}
