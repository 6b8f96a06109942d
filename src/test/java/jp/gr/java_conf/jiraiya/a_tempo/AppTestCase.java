/*
 * Base for the app's Robolectric tests. Before each test it asks the package manager for the
 * launch intent, builds that activity through the full setup, and keeps the controller and
 * activity for subclasses. The helpers drive the app as a user would: touches at a fraction of a
 * view's width, option menu picks and dialog button presses. Each helper drains the main looper
 * afterwards, so posted work has run before the test asserts. After each test the activity is
 * paused.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// テストの土台: ランチャーと同じくマニフェストのランチャー項目からアプリを起動し、人と同じく操作する
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher component's class is loaded by name and narrowed to MainActivity.
        // asSubclass throws ClassCastException if that entry names another activity.
        Class<? extends MainActivity> start = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        controller = (ActivityController<MainActivity>) Robolectric.buildActivity(start, intent).setup();
        activity = controller.get();
        // Running queued main-thread work here leaves the activity settled before a subclass's own
        // @Before or the first assertion.
        idle();
    }

    // 拍とリフレッシュのタイマーを止める
    @After
    public void leave() {
        controller.pause();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 位置 x (ビューの幅に対する割合) で触れて離す
    protected static void touch(View view, float x) {
        // Maps the fraction onto pixel columns 0 to width-1, so 1f lands on the last column. Width
        // 201 and x 0.5 give column 100.
        float px = x * (view.getWidth() - 1);
        // A down at time 0 and an up at 10 ms, both at y 1, make a short tap. The looper is idled
        // only after both events are sent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px, 1, 0));
        idle();
    }

    protected void touch(int id) {
        touch(activity.findViewById(id), 0.5f);
    }

    // アクションバーのオプションメニュー
    protected Menu optionsMenu() {
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return toolbar.getMenu();
    }

    protected void pickMenu(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // The cast holds only if the shown dialog is an AppCompat AlertDialog. Any other dialog
        // type throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
