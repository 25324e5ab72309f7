/*
 * Holds named int constants: three fixed literals, and two names that both refer to the same raw
 * alert sound.
 */
package app.core;

import com.braladex.taxiclient.R;

public final class ResourceIdsSecondary {
	public static final int FIRST_ID = 2131623936;
	public static final int SECOND_ID = 2131623937;
	public static final int THIRD_ID = 2131623938;
	public static final int alertSound = R.raw.alert_sound;
	public static final int soundAlert = R.raw.alert_sound;
}
