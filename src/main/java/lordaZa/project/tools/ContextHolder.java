package lordaZa.project.tools;

import android.content.Context;

/**
 * Keeps the application context for code that runs outside the screens. Set when MainActivity is
 * created and released when the application terminates.
 */
public class ContextHolder {

	private static Context context;

	/**
	 * Keeps the application context of the given one, so no activity is held after it is gone.
	 */
	public static void init(Context context) {
		ContextHolder.context = context.getApplicationContext();
	}

	public static void clearInstance() {
		context = null;
	}
}
