/*
 * Stores the chosen UI language in the default shared preferences and applies it to a Context.
 * setLocale prefers the stored language over its argument. applyLocale saves its argument, sets
 * the process-wide default Locale and updates the configuration. It returns a new context on
 * Android N and later, and the same, updated context before that.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

	private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

	private static String getLanguage(Context context, String language) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The argument is only a fallback: with "ja" saved, setLocale(context, "en") applies "ja".
		return prefs
				.getString(SELECTED_LANGUAGE, language);
	}

	public static Context setLocale(Context context, String language) {
		// Because applyLocale saves whatever it is given, this call writes the stored value back
		// unchanged.
		return applyLocale(context, getLanguage(context, language));
	}

	private static void saveLanguage(Context context, String language) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SELECTED_LANGUAGE, language);
		editor.apply();
	}

	public static Context applyLocale(Context context, String language) {
		saveLanguage(context, language);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return updateResources(context, language);
		}

		return updateResourcesLegacy(context, language);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private static Context updateResources(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);

		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(locale);
		configuration.setLayoutDirection(locale);

		// Callers must use the returned context to get resources in the new locale.
		return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private static Context updateResourcesLegacy(Context context,
			String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);

		Resources resources = context.getResources();

		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		configuration.setLayoutDirection(locale);

		// Before N the resources object is updated in place, so the original context is returned.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		return context;
	}
}
