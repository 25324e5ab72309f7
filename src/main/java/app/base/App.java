/*
 * Stores the single Application instance in a static field that the constructor sets. Static
 * helpers use it to get a Context or load string resources.
 */
package app.base;

import android.app.Application;
import android.content.Context;

/**
 * Application base: keeps the running application so that code without a Context can reach it.
 */
public class App extends Application {

	private static App app;

	public App() {
		app = this;
	}

	public static Context getAppContext() {
		return app;
	}

	public static Context getContext() {
		return app;
	}

	public static String loadString(int resId) {
		return app.getString(resId);
	}
}
