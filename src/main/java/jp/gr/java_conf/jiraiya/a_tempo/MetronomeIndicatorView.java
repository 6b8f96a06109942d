/*
 * Draws a square marker, as wide as the view is tall, along the view's width. Its left edge sits
 * at value / max of the free width. setValue stores the new value and invalidates the view, so
 * onDraw runs again with it.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// 拍の位置を表すインジケーター。値0で左端、最大値で右端にマーカーを描く
public class MetronomeIndicatorView extends View {

    // 最大値
    public float max = 100;
    // 現在値 0..max
    public float value = 0;
    // マーカーの描画
    public final Paint paint = new Paint();

    public MetronomeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xE0, 0x50, 0x20));
    }

    public float getMax() {
        return max;
    }

    // 値を設定して再描画する
    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // マーカーは高さと同じ幅の正方形
        float size = getHeight();
        // The free width is the width minus the marker. For example, width 500, height 20, max 100
        // and value 50 give x = 480 * 50 / 100 = 240, and value 100 puts the marker flush with the
        // right edge.
        float x = (getWidth() - size) * value / max;
        canvas.drawRect(x, 0, x + size, size, paint);
    }
}
