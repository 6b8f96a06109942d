/*
 * Loads two raw click sounds into static-mode AudioTracks when constructed, one for ordinary beats
 * and one for the first beat of a bar. readRawBytes reads a whole raw resource into memory.
 * createTrack copies those bytes into a track that fits them, so the track can be replayed from
 * its own buffer.
 */
package app.metronome;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.jiraiya.a_tempo.R;

// 音リソースを作成・保有する
public class TickSounds {
	
	public Context context;
	public AudioTrack beatTrack;
	public AudioTrack barTrack;
	
	public TickSounds(Context context) {
		this.context = context;
		beatTrack = createTrack(readRawBytes(R.raw.beep_beat));
		barTrack = createTrack(readRawBytes(R.raw.beep_bar));
	}
	
	// トラックを作成する
	public final AudioTrack createTrack(byte [] data) {
		// The bytes are treated as 16-bit mono PCM at 22050 Hz, and the buffer size equals the
		// data length.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, 
			AudioFormat.ENCODING_PCM_16BIT, data.length, AudioTrack.MODE_STATIC);
		track.write(data, 0, data.length);
		return track;
	}
	
	// 生データを読み込む
	public final byte [] readRawBytes(int resId) {
		InputStream stream;
		byte [] data = null;
		try {
			stream = context.getResources().openRawResource(resId);
			data = new byte[stream.available()]; 
			stream.read(data);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
}
