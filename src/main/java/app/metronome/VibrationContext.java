/*
 * Holds the context the metronome uses to look up the vibrator service.
 */
package app.metronome;

import android.content.Context;

// バイブレーターを保有する
public class VibrationContext {
	
	public Context context;
	
	public VibrationContext(Context context) {
		this.context = context;
	}
}
