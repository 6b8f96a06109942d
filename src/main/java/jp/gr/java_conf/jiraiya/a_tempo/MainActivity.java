/*
 * Drives a metronome screen in an Android activity. Buttons, a slider and the popup of tempo
 * markings set the tempo (10–300 BPM), a spinner sets beats per bar, and a second slider sets an
 * agogik rate (50–200%); each setter updates its own widgets and then pushes the value into the
 * shared Metronome object. onCreate must run first, because it builds the metronome and the
 * TypedArrays of tempo terms that the setters read. onResume restores the saved values and starts
 * a 20 ms timer whose task posts run() to the UI thread to move the beat indicator; onPause stops
 * both and writes the values to SharedPreferences. Presets are small XML files in app-private
 * storage, saved through a dialog and loaded from a submenu built from those files.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.metronome.EmptyClickListener;
import app.metronome.Metronome;
import app.metronome.MetronomeSettings;
import app.metronome.PresetStorage;
import app.metronome.SaveClickListener;
import app.metronome.TickSounds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements Runnable so that RefreshTask can hand the activity itself to runOnUiThread; run() is
 * the per-frame redraw of the beat indicator.
 */
public class MainActivity
        extends AppCompatActivity
        implements Runnable {

    // メトロノーム
    public Metronome metronome = null;

    // 速度名
    public TypedArray tempoTerms = null;

    // 最低速度
    public TypedArray tempoMin = null;

    // 最高速度
    public TypedArray tempoMax = null;

    // 標準速度
    public TypedArray tempoTypical = null;

    // タイマー
    public Timer timer = null;

    // 設定の参照
    public MetronomeSettings settings = null;

    // 現在テンポ(BPM)
    public int tempo;
    // 現在拍数
    public int beat;
    // プリセットタイトル
    public String presetTitle;
    // アゴーギグ率(%)
    public int agogik;

    // タップ時間
    public long[] tapTimes;
    // 直前のタップ時間
    public long lastTapTime;

    // 開始/停止・原テンポ・タップテンポボタンのタッチリスナー
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_DOWN, so start/stop, a tempo and tap tempo react the moment the
            // finger lands rather than on release, which matters for tap timing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.btn_startstop:
                        // 開始/停止
                        if (metronome.running) {
                            metronome.stopTimer();
                        } else {
                            // The press time is captured once and becomes prevTickTime, so the
                            // first scheduled tick is measured from the moment the button went
                            // down.
                            Date date = new Date();
                            synchronized (metronome) {
                                // The beat position restarts from 0 and the count advances before
                                // playTick() runs, so playback begins on a fresh bar.
                                metronome.beatIndex = 0;
                                metronome.tickCount++;
                                metronome.playTick();
                                metronome.stopTimer();
                                // 次の拍の時刻 = 現在時刻 + 60000ms * 100% / (テンポ * アゴーギグ率)
                                Metronome.nextTickTime = (Metronome.prevTickTime = date.getTime())
                                        + 6000000 / (metronome.bpm * metronome.noteScale);
                                // With bpm 120 and noteScale 100 the gap is 6000000 / 12000 = 500
                                // ms, so scheduleTick sees a next tick half a second after the
                                // immediate one.
                                metronome.scheduleTick();
                            }
                        }
                        // The label and icon follow metronome.running, and the tap history is
                        // dropped so a start/stop press never counts as a tap interval.
                        updateStartStopButton();
                        clearTapTimes();
                        break;

                    case R.id.btn_atempo:
                        // 原テンポ
                        setAgogik(100);
                        clearTapTimes();
                        break;

                    // Tap history is not cleared here; tapTempo keeps and checks it itself.
                    case R.id.btn_taptotempo:
                        // タップテンポ
                        tapTempo();
                        break;
                }
            }
            // Runs for every action, not just ACTION_DOWN, and the listener returns whatever
            // performClick reports.
            return v.performClick();
        }
    };

    // テンポ変化ボタンのクリックリスナー
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_inc1:
                    // setTempo clamps the result, so +5 at 298 gives 300 and -5 at 12 gives 10.
                    setTempo(tempo + 1);
                    break;
                case R.id.btn_inc5:
                    setTempo(tempo + 5);
                    break;
                case R.id.btn_dec1:
                    setTempo(tempo - 1);
                    break;
                case R.id.btn_dec5:
                    setTempo(tempo - 5);
                    break;
                // Menu item ids are the indexes into tempoTerms, so a chosen item looks up the
                // typical tempo at the same index in tempoTypical.
                case R.id.btn_tempo_markings:
                    // ポップアップメニュー
                    PopupMenu popup = new PopupMenu(MainActivity.this, v);
                    Menu menu = popup.getMenu();
                    for (int i = 0; i < tempoTerms.length(); i++)
                        menu.add(Menu.NONE, i, Menu.NONE, tempoTerms.getString(i));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // A missing entry yields -1, which setTempo turns into 120.
                            final int typ = tempoTypical.getInt(item.getItemId(), -1);
                            setTempo(typ);
                            return true;
                        }
                    });
                    popup.show();
                    break;
                // Returning here skips clearTapTimes for views this listener does not handle.
                default:
                    return;
            }
            clearTapTimes();
        }
    };

    // テンポ調整用スライダーのリスナー
    public SeekBar.OnSeekBarChangeListener tempoSliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            // The fromUser guard matters because setTempo itself calls setProgress, which fires
            // this callback again with fromUser false; progress 0–290 maps to 10–300 BPM.
            if (fromUser)
                setTempo(progressValue + 10);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // 拍数のスピナーリスナー。ボタンで式変更された時も呼ばれる
    public AdapterView.OnItemSelectedListener beatListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner items must be integer strings, or parseInt throws NumberFormatException.
            String item = parent.getSelectedItem().toString();
            setBeat(Integer.parseInt(item));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // アゴーギグ率調整用スライダーのリスナー
    public SeekBar.OnSeekBarChangeListener agogikListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            if (fromUser) {
                // Slider positions are turned into a rate: 40 gives 40 * 50 / 100 + 50 = 70%, 100
                // gives 100%, and 150 gives 150%; setAgogik maps 70% back to (70 - 50) * 100 / 50
                // = 40, so positions round-trip.
                int value = progressValue;
                // スライダー100を原テンポとし、100超はそのまま100%～200%、100以下は50%～100%に圧縮する
                if (value > 100) {
                    // Above 100 this expression equals the progress itself, so positions 101–200
                    // are rates of 101–200%.
                    value = (value - 100) * 100 / 100 + 100;
                } else {
                    value = value * 50 / 100 + 50;
                }
                setAgogik(value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // プリセットを保存
    public static void savePreset(MainActivity parent, String title) {
        // An existing file whose title matches is reused, so saving under the same title
        // overwrites that preset instead of adding one.
        String basename = PresetStorage.findPresetFile(parent.getApplicationContext(), title);
        if (basename == null)
            // 新しいプリセットのみ空いている番号のものを使う
            basename = PresetStorage.nextFreeFileName(parent.getApplicationContext());
        final Context context = parent.getApplicationContext();
        // The title is set on the activity before writing, so parent.presetTitle below already
        // holds the new title.
        parent.setPresetTitle(title);
        final int tempo = parent.tempo;
        final int beat = parent.beat;
        // Writes a map with one string entry (title) and two int entries (tempo, beat), the same
        // shape the loader in onOptionsItemSelected parses; the agogik rate is not stored.
        try (final OutputStream fos = context.openFileOutput(basename + ".xml", Context.MODE_PRIVATE)) {
            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(bw);
            xml.startDocument("UTF-8", true);
            // Turns on indented output, so each entry sits on its own line in the file.
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xml.startTag(null, "map");
            xml.startTag(null, "string");
            xml.attribute(null, "name", "title");
            // With a null title no value attribute is written, and the loader then keeps its
            // default empty title.
            if (parent.presetTitle != null)
                xml.attribute(null, "value", parent.presetTitle);
            xml.endTag(null, "string");
            xml.startTag(null, "int");
            xml.attribute(null, "name", "tempo");
            xml.attribute(null, "value", Integer.toString(tempo));
            xml.endTag(null, "int");
            xml.startTag(null, "int");
            xml.attribute(null, "name", "beat");
            xml.attribute(null, "value", Integer.toString(beat));
            xml.endTag(null, "int");

            xml.endTag(null, "map");
            xml.endDocument();
            xml.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Timerクラスからタスク実行を依頼された際に呼び出し
    @Override
    public void run() {
        // The three values are read together under the metronome lock, so the tick count and both
        // times always describe the same beat.
        int tickCount;
        long prevTickTime;
        long nextTickTime;
        // 直前ビートからの時間を経過量の割り合いに変換
        synchronized (metronome) {
            // A negative tick count is treated as 0, so the sweep direction follows even beats.
            tickCount = Math.max(0, metronome.tickCount);
            prevTickTime = Metronome.prevTickTime;
            nextTickTime = Metronome.nextTickTime;
        }
        float value = 0;
        // Equal times, as before a start or after onDestroy resets both to 0, leave value at 0 and
        // avoid dividing by zero.
        if ((nextTickTime - prevTickTime) != 0) {
            final Date now = new Date();
            // 現在時刻を直前の拍と次の拍の間に収める
            long nowTime = now.getTime();
            // Clamping keeps the fraction within 0..1 even when the timer fires slightly before or
            // after the tick window.
            if (nowTime < prevTickTime) {
                nowTime = prevTickTime;
            }
            if (nowTime > nextTickTime) {
                nowTime = nextTickTime;
            }
            // 直前ビートからの経過時間割合
            value = (float) (nowTime - prevTickTime) / (nextTickTime - prevTickTime);
            // 奇数ビートなら進行方向反転
            if ((tickCount & 1) != 0) {
                value = 1 - value;
            }
        }

        final MetronomeIndicatorView indicator = findViewById(R.id.metronome_indicator);
        // The fraction is scaled to the indicator's own maximum.
        indicator.setValue(indicator.getMax() * value);
    }

    // アラート表示
    public final void showAlert(int title, int message) {
        // Takes string resource ids for title and message, not literal text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The OK listener does nothing; the dialog dismisses itself when the button is pressed.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 閉じる
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // アゴーギグ率設定
    public final void setAgogik(int value) {
        // Negative input means unset and becomes 100%; every other value is clamped to 50..200
        // before it is stored.
        if (value < 0)
            value = 100;
        // 50%～200%に収める
        if (value < 50)
            value = 50;
        if (value > 200)
            value = 200;
        agogik = value;
        // 50%～100%をスライダーの0～100に(50%→0, 100%→100)
        int percent = (value - 50) * 100 / 50;
        // 100%超はスライダーの100～200に(200%→200)
        if (value > 100)
            percent = (value - 100) * 100 / 100 + 100;
        SeekBar slider = findViewById(R.id.agogik_slider);
        slider.setProgress(percent);
        // The rate is passed as the metronome's second tempo argument, the same slot setTempo(int)
        // fills with metronome.noteScale, and the current bpm is kept.
        metronome.setTempo(metronome.bpm, agogik);
    }

    // プリセットタイトルを設定
    public void setPresetTitle(String value) {
        // value must not be null, since its length is read to decide visibility.
        presetTitle = value;
        TextView textTitle = findViewById(R.id.text_title);
        textTitle.setText(value);
        // 未設定時はタイトル自体を非表示にする
        textTitle.setVisibility((value.length() > 0) ? View.VISIBLE : View.GONE);
    }

    // テンポ表示ボタンと表示テキストとスライダーを更新する
    public void setTempo(int value) {
        // Negative input, including the -1 default from tempoTypical, means unset and becomes 120.
        // Everything else is clamped to 10..300.
        if (value < 0)
            value = 120;
        if (value < 10)
            value = 10;
        if (value > 300)
            value = 300;

        // The stored tempo is the clamped value, so callers can pass out-of-range sums freely.
        tempo = value;
        // スライダーの値(10～300 BPM)
        SeekBar slider = findViewById(R.id.tempo_slider);
        // Progress is offset by 10 so that slider position 0 is 10 BPM.
        slider.setProgress(tempo - 10);
        // テンポ文字列
        TextView text = findViewById(R.id.text_tempo);
        text.setText(Integer.toString(tempo));
        // テンポ記号テキスト
        Button btnTempoMarkings = findViewById(R.id.btn_tempo_markings);
        StringBuilder sb = new StringBuilder();
        // A term matches when min <= tempo < max, so each upper bound is exclusive; missing bounds
        // read as -1, and a tempo inside no range leaves the button text empty.
        for (int i = 0; i < tempoTerms.length(); i++) {
            int min = tempoMin.getInt(i, -1);
            int max = tempoMax.getInt(i, -1);
            if (min <= tempo && tempo < max) {
                // 同じ範囲の速度の名称はスラッシュで連結
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(tempoTerms.getString(i));
            }
        }
        btnTempoMarkings.setText(sb.toString());
        // メトロノーム
        metronome.setTempo(tempo, metronome.noteScale);
    }

    // 拍数を設定し、アプリ内部と画面上のものを更新する
    public void setBeat(int value) {
        // Negative input falls back to 4 beats; any other value is taken as it is.
        if (value < 0)
            value = 4;

        beat = value;
        // スピナーの選択表示も戻す
        Spinner spinner = findViewById(R.id.spinner_beat);
        // Scans the spinner items for the matching number; if none matches, the selection is left
        // unchanged but beat and the metronome still take the new value.
        final int count = spinner.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            String item = spinner.getItemAtPosition(i).toString();
            if (Integer.parseInt(item) == beat) {
                spinner.setSelection(i);
                break;
            }
        }
        // beatIndex is set to the bar length as well as beatsPerBar, so both fields hold the new
        // beat count.
        metronome.beatIndex = metronome.beatsPerBar = beat;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 音量ボタンでメディア音量を制御する
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 初期化

        //
        // 設定値をSharedPreferenceから読み込む
        //
        settings = new MetronomeSettings(getApplicationContext());
        // Defaults of 120 BPM, 4 beats, an empty title, sound on and vibration off apply on first
        // launch.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.context);
        settings.bpm = preferences.getInt("tempo", 120);
        settings.beatsPerBar = preferences.getInt("beat", 4);
        settings.presetTitle = preferences.getString("title", "");
        settings.soundOn = preferences.getBoolean("setsound", true);
        settings.vibrateOn = preferences.getBoolean("setvib", false);

        // The metronome must exist before any setter runs, since each of them writes to it.
        metronome = new Metronome(this.getApplicationContext());

        // 開始・停止ボタン
        findViewById(R.id.btn_startstop).setOnTouchListener(touchListener);

        // BPM用ボタン
        findViewById(R.id.btn_dec5).setOnClickListener(clickListener);
        // All four step buttons share clickListener, which picks the step from the view id.
        findViewById(R.id.btn_dec1).setOnClickListener(clickListener);
        findViewById(R.id.btn_inc1).setOnClickListener(clickListener);
        findViewById(R.id.btn_inc5).setOnClickListener(clickListener);
        // BPM用テキスト
        Button btnTempoMarkings = findViewById(R.id.btn_tempo_markings);
        btnTempoMarkings.setOnClickListener(clickListener);
        btnTempoMarkings.setAllCaps(false);

        // BPMスライダー
        SeekBar tempoSlider = findViewById(R.id.tempo_slider);
        // 10～300BPM
        tempoSlider.setMax(300 - 10);
        tempoSlider.setOnSeekBarChangeListener(tempoSliderListener);

        // 拍数スピナー
        Spinner beatSpinner = findViewById(R.id.spinner_beat);
        beatSpinner.setOnItemSelectedListener(beatListener);

        // アゴーギグ率スライダー
        SeekBar agogikSlider = findViewById(R.id.agogik_slider);
        // 50%～200%
        agogikSlider.setMax(200);
        agogikSlider.setOnSeekBarChangeListener(agogikListener);

        // 原テンポボタン
        Button btnAtempo = findViewById(R.id.btn_atempo);
        btnAtempo.setOnTouchListener(touchListener);
        btnAtempo.setAllCaps(false);

        // タップテンポボタン
        Button btnTaptotempo = findViewById(R.id.btn_taptotempo);
        btnTaptotempo.setOnTouchListener(touchListener);
        btnTaptotempo.setAllCaps(false);

        // テンポ用変数
        tempo = 120;
        beat = 4;
        presetTitle = "";
        agogik = 100;
        // Five slots hold the tap history, newest first, with 0 marking an empty slot.
        tapTimes = new long[5];
        clearTapTimes();
        lastTapTime = 0;
        // The tempo TypedArrays are loaded last but before onResume, whose setTempo call reads all
        // four; onDestroy recycles them.
        tempoTerms = getResources().obtainTypedArray(R.array.tempo_terms);
        tempoMin = getResources().obtainTypedArray(R.array.tempo_min);
        tempoMax = getResources().obtainTypedArray(R.array.tempo_max);
        tempoTypical = getResources().obtainTypedArray(R.array.tempo_typ);
    }

    @Override
    public void onDestroy() {
        // メトロノームの音声とタイマーを解放
        TickSounds sounds = metronome.sounds;
        AudioTrack barTrack = sounds.barTrack;
        if (barTrack != null) {
            barTrack.stop();
            sounds.barTrack.release();
            sounds.barTrack = null;
        }
        AudioTrack beatTrack = sounds.beatTrack;
        if (beatTrack != null) {
            beatTrack.stop();
            sounds.beatTrack.release();
            sounds.beatTrack = null;
        }
        sounds.context = null;
        metronome.vibration.context = null;
        metronome.timer = null;
        // The tick times are static, so they are reset here and a new instance's run() starts with
        // a zero gap and a still indicator.
        Metronome.prevTickTime = 0;
        Metronome.nextTickTime = 0;
        metronome.running = false;
        // Each TypedArray is recycled and set to null, pairing with its obtainTypedArray call in
        // onCreate.
        tempoTerms.recycle();
        tempoTerms = null;
        tempoMin.recycle();
        tempoMin = null;
        tempoMax.recycle();
        tempoMax = null;
        tempoTypical.recycle();
        tempoTypical = null;
        super.onDestroy();
    }

    /**
     * Inflates the options menu that onOptionsItemSelected dispatches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニューボタンがある場合 [MENU]ボタンを押した際に有効になるメニュー。
        // 選択肢が多い場合のメニューを記述する。
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // サウンド/バイブのチェック状態を設定値に合わせる
        MenuItem sound = menu.findItem(R.id.action_setsound);
        if (sound != null)
            sound.setChecked(settings.getSoundOn());
        MenuItem vib = menu.findItem(R.id.action_setvib);
        if (vib != null)
            vib.setChecked(settings.getVibrateOn());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        // Items in group_settings are preset titles added by the load submenu; every other item
        // goes to the inner switch on item id.
        switch (item.getGroupId()) {
            case R.id.group_settings:
                // 設定一覧のメニュー
                title = item.toString();
                if (title.length() > 0) {
                    String basename = PresetStorage.findPresetFile(getApplicationContext(), title);
                    if (basename == null)
                        // 見つからない場合は空いている番号のものを使う
                        basename = PresetStorage.nextFreeFileName(getApplicationContext());
                    // These defaults apply when the file lacks an entry, and any values parsed
                    // before an error are still applied.
                    int tempo = 120;
                    int beat = 4;
                    title = "";
                    try (final InputStream fis = openFileInput(basename + ".xml");
                         final BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                        final XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(br);
                        // Handles the current event and then advances, leaving the loop once
                        // END_DOCUMENT is reached.
                        while (true) {
                            int event = parser.getEventType();
                            final String tag = parser.getName();
                            switch (event) {
                                case XmlPullParser.START_TAG:
                                    // map tags and all END_TAG events are accepted without action;
                                    // only string and int start tags carry data.
                                    if (tag.equals("map")) {
                                    } else if (tag.equals("string")) {
                                        String name = parser.getAttributeValue(null, "name");
                                        String val = parser.getAttributeValue(null, "value");
                                        if (name.equals("title") && val != null) {
                                            title = val;
                                        }
                                    } else if (tag.equals("int")) {
                                        String name = parser.getAttributeValue(null, "name");
                                        String val = parser.getAttributeValue(null, "value");
                                        if (name.equals("tempo") && val != null) {
                                            tempo = Integer.parseInt(val);
                                        } else if (name.equals("beat") && val != null) {
                                            beat = Integer.parseInt(val);
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (tag.equals("map")) {
                                    } else if (tag.equals("string")) {
                                    } else if (tag.equals("int")) {
                                    }
                                    break;
                            }
                            if (event == XmlPullParser.END_DOCUMENT)
                                break;
                            parser.next();
                        }
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    // The loaded values go through the setters, so tempo is clamped and the
                    // widgets and metronome follow.
                    setTempo(tempo);
                    setBeat(beat);
                    setPresetTitle(title);
                }
                return true;
            default:
                // オプションメニューのメニュー
                switch (item.getItemId()) {
                    // Opens a dialog whose text field is prefilled with the current title; the
                    // save button's listener receives the activity and that field.
                    case R.id.action_savesetting:
                        //noinspection ConstantConditions
                        title = presetTitle;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.dlg_savesetting);
                        final LayoutInflater inflater = LayoutInflater.from(this);
                        // acquire xml layout
                        View dialogView = inflater.inflate(R.layout.dialog_settitle, null);
                        TextView textTitle = dialogView.findViewById(R.id.text_title);
                        textTitle.setText(title);
                        // set dialog message
                        builder.setView(dialogView);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(R.string.save, new SaveClickListener(this, textTitle));
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        return true;

                    // The submenu is rebuilt each time: removing the group first keeps old titles
                    // from piling up.
                    case R.id.action_loadsetting:
                        // メニューを再構成
                        final Menu menu = item.getSubMenu();
                        menu.removeGroup(R.id.group_settings);
                        // Every regular file in the app's files directory is read as a preset, and
                        // the titles are sorted alphabetically.
                        final File[] files = this.getFilesDir().listFiles();
                        if (files != null) {
                            // プリセット名一覧
                            ArrayList<String> presets = new ArrayList<>();
                            for (File f : files) {
                                if (f.isFile()) {
                                    String presetName = PresetStorage.readPresetTitle(getApplicationContext(), f.getName());
                                    presets.add(presetName);
                                }
                            }
                            Collections.sort(presets);
                            for (int i = 0; i < presets.size(); i++)
                                menu.add(R.id.group_settings, Menu.NONE, Menu.NONE, presets.get(i));
                            // An alert appears when the directory lists no files to show.
                            if (presets.size() == 0)
                                showAlert(R.string.load, R.string.alert_nosavedsetting);
                        }
                        return true;

                    // Only the file whose title matches the current preset is deleted, and the
                    // title is cleared whether or not the delete happened.
                    case R.id.action_deletesetting:
                        // プリセットファイルを削除
                        //noinspection ConstantConditions
                        title = presetTitle;
                        if (title.length() > 0) {
                            final String basename = PresetStorage.findPresetFile(
                                    getApplicationContext(), title);
                            if (basename != null) {
                                getApplicationContext().deleteFile(basename + ".xml");
                            } else {
                                showAlert(R.string.alert_deletesetting, R.string.alert_cannotdelete);
                            }
                        } else {
                            showAlert(R.string.alert_deletesetting, R.string.alert_cannotdelete);
                        }
                        setPresetTitle("");
                        return true;

                    // The check mark is toggled by hand, then copied to settings (saved in
                    // onPause) and to the metronome.
                    case R.id.action_setsound:
                        // サウンドON/OFF。
                        item.setChecked(!item.isChecked());
                        settings.soundOn = item.isChecked();
                        metronome.soundEnabled = settings.getSoundOn();
                        return true;

                    case R.id.action_setvib:
                        // バイブON/OFF。
                        item.setChecked(!item.isChecked());
                        settings.vibrateOn = item.isChecked();
                        metronome.vibrationEnabled = settings.getVibrateOn();
                        return true;

                    // Shows the app info dialog, appending the package's versionName to the label
                    // text already in the layout.
                    case R.id.menu_appinfo:
                        // ダイアログでバージョン情報を表示など。
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setTitle(R.string.appinfo);
                        final LayoutInflater layoutInflater = LayoutInflater.from(this);
                        // acquire xml layout
                        final View layout = layoutInflater.inflate(R.layout.dialog_appinfo, null);
                        // show version in string
                        final PackageManager pm = this.getPackageManager();
                        try {
                            final PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
                            final TextView versionInfo = layout.findViewById(R.id.application_version);
                            // set version text
                            versionInfo.setText(String.format("%s %s", versionInfo.getText().toString(), packageInfo.versionName));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // set dialog message
                        adb.setView(layout);

                        adb.setPositiveButton(R.string.ok, new EmptyClickListener(this));
                        // privacy-policy Link setting
                        final TextView privacyPolicy = layout.findViewById(R.id.privacy_policy);
                        // LinkMovementMethod makes the links in the privacy-policy text clickable.
                        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                        AlertDialog ad = adb.create();
                        ad.show();

                        return true;

                    default:
                        break;
                }
                break;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // 拍の位置を表すTimerTask。画面の再描画を行う
    public final class RefreshTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(MainActivity.this);
        }
    }

    @Override
    public void onPause() {
        // The metronome and refresh timer stop before the values are saved; onResume creates a
        // fresh Timer because a cancelled one cannot be reused.
        metronome.stopTimer();
        // タイマー停止
        timer.cancel();
        timer = null;
        // 設定値とテンポをSharedPreferenceに保存
        settings.bpm = tempo;
        settings.beatsPerBar = beat;
        settings.presetTitle = presetTitle;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.context).edit();
        editor.putInt("tempo", settings.bpm);
        editor.putInt("beat", settings.beatsPerBar);
        editor.putString("title", settings.presetTitle);
        editor.putBoolean("setsound", settings.soundOn);
        editor.putBoolean("setvib", settings.vibrateOn);
        editor.apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 20msec間隔で再描画
        timer = new Timer(true);
        TimerTask task = new RefreshTask();
        // First run after 20 ms, then every 20 ms.
        timer.schedule(task, 20, 20);
        // 設定値を画面に反映させる
        metronome.soundEnabled = settings.getSoundOn();
        metronome.vibrationEnabled = settings.getVibrateOn();
        // setTempo runs before setAgogik, which passes metronome.bpm, so the rate is applied to
        // the restored tempo.
        setTempo(settings.bpm);
        setBeat(settings.beatsPerBar);
        setPresetTitle(settings.presetTitle);
        setAgogik(agogik);
        updateStartStopButton();
    }

    // タップテンポ
    private void tapTempo() {
        // lastTapTime starts at 0, but the range check needs at least two stored taps, so the
        // first tap is never rejected for its huge gap.
        final long now = new Date().getTime();
        // 時間差
        final float diffFromLast = (now - lastTapTime);
        lastTapTime = now;

        // 許容範囲を超えた間隔の場合はリセット
        int i, j;
        // Finds the oldest filled slot; i is then the number of intervals stored.
        for (i = tapTimes.length - 1; i > 0 && tapTimes[i] <= 0; i--) ;
        if (i > 0) {
            float diff = ((float) (tapTimes[0] - tapTimes[i]) / i);
            // A gap under half or over twice the running average restarts the history; with taps
            // 500 ms apart, a 1200 ms gap is over 1000 and resets.
            if (diffFromLast < (diff / 2) || (diff * 2) < diffFromLast) {
                // リセット
                clearTapTimes();
            }
        }

        // タップ時刻を更新
        for (i = tapTimes.length - 1; i > 0; i--) {
            tapTimes[i] = tapTimes[i - 1];
        }
        tapTimes[0] = now;
        // 各タップ時刻について平均テンポを更新
        for (j = tapTimes.length - 1; j > 0 && tapTimes[j] <= 0; j--) ;
        if (j > 0)
            setTempo((int) (60000 / ((float) (tapTimes[0] - tapTimes[j]) / j)));
    }

    // 開始・停止ボタンの表示更新
    public final void updateStartStopButton() {
        // Shows Stop with a pause icon while running and Start with a play icon otherwise.
        Button btn = findViewById(R.id.btn_startstop);
        if (metronome.running) {
            btn.setText(getString(R.string.stop));
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                    getResources().getDrawable(android.R.drawable.ic_media_pause), null, null);
        } else {
            btn.setText(getString(R.string.start));
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                    getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
        }
    }

    // タップ時刻をクリア
    public final void clearTapTimes() {
        // Zero marks a slot as empty for tapTempo's scans.
        Arrays.fill(tapTimes, 0);
    }

    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false, so the fragment manager attaches the returned view.
            return inflater.inflate(R.layout.fragment_metronome, container, false);
        }
    }
}
