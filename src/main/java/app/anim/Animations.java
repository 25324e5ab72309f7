/*
 * Blinks a view using a framework AlphaAnimation. The 150 ms fade to 0.2 alpha then plays once
 * more in reverse, so the blink takes about 300 ms.
 */
package app.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class Animations {

	/** Blinks the view once: fades it out and back in. */
	public static void highlight(View view) {
		AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
		blink.setDuration(150);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(1);
		view.startAnimation(blink);
	}
}
