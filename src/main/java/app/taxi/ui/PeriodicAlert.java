/*
 * Repeats an alert while started: a sound, a highlight of the attached view and, if enabled, a
 * vibration. The Timer thread only posts message 1 to a Handler, so alert runs on the Looper
 * thread where this object was created.
 */
package app.taxi.ui;

import app.anim.Animations;
import app.base.App;
import app.core.AppPreferences;
import app.core.ResourceIdsSecondary;
import app.core.AppConfig;
import app.util.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicAlert {
    private View view;

    Timer timer = null;

    // каллбэк для всплывашки
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)   {
                alert();
            }
        }
    };

    public void alert() {
        try {
            AppConfig.playSound(ResourceIdsSecondary.alertSound);
            if (view!=null) Animations.highlight(view);
            if (AppPreferences.isVibrateEnabled()) {
                Vibrator v = (Vibrator) App.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void start() {
        // Calling start again while running does nothing, so at most one Timer exists at a time.
        if (timer!=null) return;
        // запустить таймер на alert()
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // отправка всплывашки
                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        };
        // The first alert comes after 5 s, then one every 2 s until stop.
        timer.schedule(timerTask, 5000, 2000);
    }

    public void stop() {
        if (timer!=null) {
            timer.cancel();
        }
        // Clearing the field lets a later start create a new Timer. A message already posted can
        // still trigger one more alert.
        timer = null;
    }

    public void setView(View view) {
        this.view = view;
    }


}
