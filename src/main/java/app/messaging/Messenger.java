/*
 * Speaks text through a single shared TextToSpeech engine. init starts the engine, and the
 * engine's asynchronous onInit decides readiness. send speaks only when the instance is both
 * enabled and ready; otherwise the text is dropped.
 */
package app.messaging;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks short notices aloud through the system text-to-speech engine.
 */
public class Messenger implements TextToSpeech.OnInitListener {

	/**
	 * Read only when the engine initialises, so a later change needs another init to take effect.
	 */
	public static Locale locale = Locale.getDefault();

	private static Messenger instance;

	private TextToSpeech tts;
	private boolean ready;
	private boolean enabled = true;

	public static Messenger getInstance() {
		if (instance == null) instance = new Messenger();
		return instance;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void init(Context context) {
		tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		// Ready only if the engine started and setLanguage returned LANG_AVAILABLE or better,
		// meaning the language, country or variant is supported.
		ready = status == TextToSpeech.SUCCESS && tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE;
	}

	/** True when speech is switched on and the engine is ready. */
	public boolean isConnected() {
		return enabled && ready;
	}

	public void send(String text, Object tag) {
		// QUEUE_ADD appends after any speech in progress. The tag's text becomes the utterance id.
		// Before init, ready is false, so the null engine is never used.
		if (isConnected()) tts.speak(text, TextToSpeech.QUEUE_ADD, null, tag == null ? null : tag.toString());
	}
}
