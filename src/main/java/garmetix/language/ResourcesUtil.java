package garmetix.language;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The request server's messages, from the bundle garmetix.language.messages in the caller's
 * Locale (the default one when null).
 */
public class ResourcesUtil {

	private static final String BUNDLE = "garmetix.language.messages";

	public static String getString(Locale locale, String key) {
		return getString(locale, key, new String[0]);
	}

	public static String getString(Locale locale, String key, String argument) {
		return getString(locale, key, new String[] { argument });
	}

	public static String getString(Locale locale, String key, String[] arguments) {
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
		return MessageFormat.format(bundle.getString(key), (Object[]) arguments);
	}
}
