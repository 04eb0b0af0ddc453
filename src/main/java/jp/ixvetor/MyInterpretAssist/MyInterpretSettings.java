/*
 * Runs the settings screen, whose headers come from a resource and whose fragments are General and
 * Administration. The General fragment keeps each listed preference's summary in step with its
 * stored value and can remove a listed set of keys. The Administration fragment deletes stored
 * login data and matching local files after a "del" login call succeeds. It can also share the log
 * file at AppUtils.logFilePath or delete it. All of them work on the default SharedPreferences,
 * and the Administration flow reads and removes the "user_id", "pass_wd" and "key" entries there.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import java.io.File;
import java.util.List;

import app.translate.CrashReporter;
import app.ui.DelegatePreferenceActivity;
import app.translate.AppUtils;

public class MyInterpretSettings extends DelegatePreferenceActivity {

	/**
	 * The framework asks this before it instantiates a fragment named by a header. Any class name
	 * other than these three returns false, so that fragment is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(
						fragmentName)
				|| AdministrationPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	/**
	 * Shows the up arrow in the support action bar. If the activity has no action bar (null), the
	 * call is skipped.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Up (android.R.id.home) closes this screen, and every other item is left to the base class.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * One shared listener serves every bound preference. For a ListPreference, the summary becomes
	 * the display entry at the value's index. For example, value "b" found at index 1 shows
	 * getEntries()[1], while a value not in the list gives index -1 and clears the summary. Any
	 * other preference shows the raw string. Returning true always lets the new value be stored.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * The listener is attached and then invoked once with the stored value, so the summary is
	 * right before the user changes anything. An absent key reads as "". getString throws if a key
	 * holds a non-string, so only string-valued preferences may be bound here.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		summaryChangeListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(
						preference.getKey(), ""));
	}

	/**
	 * Masks out the size bits of screenLayout, so only XLARGE-class screens count. onIsMultiPane
	 * uses the result to show headers and content side by side only there.
	 */
	private static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeScreen(this);
	}

	/**
	 * Holds the general preferences from pref_general.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			// Installs CrashReporter as the process-wide default handler for uncaught exceptions.
			// This happens every time the fragment is created.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
					getActivity().getBaseContext()));

			// Every key in this array must name a preference in pref_general. Otherwise
			// findPreference returns null and binding fails.
			String[] keys = getResources().getStringArray(
					R.array.key_lists_update_summary);
			for (String key : keys) {
				bindPreferenceSummaryToValue(findPreference(key));
			}

			Preference pref_init = findPreference(getString(R.string.pref_key_init_setting_data));
			pref_init
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {

							// The keys are reset only after the user confirms with OK, and Cancel
							// just closes the dialog.
							new AlertDialog.Builder(getActivity())
									.setTitle(
											getString(R.string.pref_title_init_setting_data))
									.setMessage(
											getString(R.string.pref_summary_init_setting_data))
									.setPositiveButton(
											getString(R.string.OK),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Each key in key_lists_init is removed and
													// committed synchronously. Later reads of those keys
													// then get their callers' defaults.
													for (String key : getResources()
															.getStringArray(
																	R.array.key_lists_init)) {

														SharedPreferences sp = PreferenceManager
																.getDefaultSharedPreferences(getActivity()
																		.getBaseContext());
														SharedPreferences.Editor editor = sp
																.edit();
														editor.remove(key);
														editor.commit();

														getActivity().finish();
													}
												}
											})

									.setNegativeButton(
											getString(R.string.CANCEL), null)
									.show();

							return true;
						}
					});
		}

		/**
		 * Up from inside a fragment starts a fresh MyInterpretSettings, which opens on the header
		 * list.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(),
						MyInterpretSettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Holds the administration preferences from pref_administration. Each action here asks for
	 * confirmation first, except log sending.
	 */
	public static class AdministrationPreferenceFragment extends PreferenceFragment {
		final String fragmentName = "AdministrationPreferenceFragment";
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_administration);
			setHasOptionsMenu(true);

			Preference pref_del = findPreference(getString(R.string.pref_key_admin_remove_auth_data));
			pref_del
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {	
							new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.pref_title_admin_remove_auth_data))
									.setMessage(getString(R.string.pref_summary_admin_remove_auth_data))
									.setPositiveButton(
											getString(R.string.OK),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Three outcomes are possible. With a stored user
													// id, the login call decides between deleting data
													// and showing a warning. Without one,
													// msg_auth_no_delete is shown and nothing is
													// changed.
													SharedPreferences sp_del = PreferenceManager
															.getDefaultSharedPreferences(getActivity()
																	.getBaseContext());
													SharedPreferences.Editor editor_del = sp_del.edit();
													LoginHelper LoginHelperDel = new LoginHelper();
													boolean isLoginDel;

													String paramUser_id = sp_del.getString("user_id", null);
													String paramPass_wd = sp_del.getString("pass_wd", null);

													// A null or empty user_id means nothing to delete,
													// so no login call is made.
													if (paramUser_id != null && paramUser_id.length() >= 1) {
														isLoginDel = LoginHelperDel.login(
																			getActivity().getBaseContext(),
																			"del", paramUser_id, paramPass_wd);

														// Stored credentials are removed only when the "del"
														// login returns true. On false, the static
														// LoginResult fields explain the failure.
														if (isLoginDel) {
															editor_del.remove("user_id");
															editor_del.remove("pass_wd");
															editor_del.remove("key");
															editor_del.commit();

															// Only files directly in getFilesDir() are scanned,
															// not subdirectories. A name ending in
															// "mai_fixed.txt" or in one of the five media
															// extensions is deleted. Any exception is printed
															// and skipped, so the confirmation dialog below
															// still shows.
															try{
																File fDir = getActivity().getApplicationContext().getFilesDir();
																for (final File f : fDir.listFiles()) {
																	if (f.exists()) {
																		if(f.getName().endsWith("mai_fixed.txt") ||
																				f.getName().endsWith(".jpg") ||
																				f.getName().endsWith(".png") ||
																				f.getName().endsWith(".bmp") ||
																				f.getName().endsWith(".gif") ||
																				f.getName().endsWith(".mp4")) {
																			f.delete();
																		}
																	}
																}
															}catch(Exception e){
																e.printStackTrace();
															} 

															// Closing this dialog starts MyInterpreterSplash.
															android.app.AlertDialog.Builder mAlertDialog = new android.app.AlertDialog.Builder(getActivity());
															mAlertDialog.setMessage(getString(R.string.msg_auth_delete));
															mAlertDialog.setPositiveButton("Close",new DialogInterface.OnClickListener(){ 
																@Override 
																public void onClick(DialogInterface dialog, int which) { 
																	dialog.dismiss();
																	startActivity(new Intent(getActivity(),MyInterpreterSplash.class));
																} 
															}); 
															mAlertDialog.show(); 
														}else{
															// A server-supplied code is shown with its message.
															// Without one, the failure is reported as a network
															// problem.
															if(LoginResult.code != null && LoginResult.code.length() >= 1) {
																AppUtils.showWarning(LoginResult.code+" : "+ LoginResult.message, getActivity());
															}
															else{
																AppUtils.showWarning(getString(R.string.msg_no_network), getActivity());
															}
														}
													}else{
														AppUtils.showWarning(getString(R.string.msg_auth_no_delete), getActivity());
													}
												}
											})
									.setNegativeButton(getString(R.string.CANCEL), null)
									.show();
							return true;
						}
					});
			
			// Sends the log with ACTION_SEND. The subject is fixed, and the body is a header built
			// from cached values. The file at AppUtils.logFilePath is attached as a file Uri.
			Preference pref_log = findPreference(getString(R.string.pref_key_admin_send_log_by_mail));
			pref_log
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							
							String userId = AppUtils.getCachedValue();
							String userName = AppUtils.getCachedExtra();
							// Each line is added only when its value is non-null. With name "A"
							// and id "7", the text is "The Conversation Log\nUserName : A\nLoginID
							// : 7\n".
							StringBuilder lblHeader = new StringBuilder("The Conversation Log\n");
							
							File logFile = new File(AppUtils.logFilePath);

							Intent mIntent = new Intent();
							mIntent.setAction(Intent.ACTION_SEND);
							mIntent.putExtra(Intent.EXTRA_SUBJECT,"My通訳アプリからのログ送信");
							if(userName != null){
								lblHeader.append("UserName : ").append(userName).append("\n");
							}
							if(userId != null){
								lblHeader.append("LoginID : ").append(userId).append("\n");
							}
							mIntent.putExtra(Intent.EXTRA_TEXT,lblHeader.toString());
							mIntent.setType("text/plain");
							mIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(logFile));
							startActivity(mIntent);
							return true;
						}
					});

			// The log is deleted only after OK, and a missing log file is left alone.
			Preference pref_log_init = findPreference(getString(R.string.pref_key_admin_init_log_data));
			pref_log_init
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.pref_title_admin_init_log_data);
						    builder.setMessage("端末に保存しているログを削除してもよろしいですか？");
						    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
									File logFile = new File(AppUtils.logFilePath);

									if(logFile.exists()){
										logFile.delete();
									}
						        }
							});
						    builder.setNegativeButton(getString(R.string.CANCEL), null);
						    builder.show();
							return true;
						}
					});
		}
		
		/**
		 * Up behaves as in GeneralPreferenceFragment and starts the header list again.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(),
						MyInterpretSettings.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}
}
