/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger moves sideways past the
 * system touch slop, so horizontal swipes reach the child views instead of pulling to refresh. The
 * start x is recorded on each down event and checked on every move.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

@SuppressWarnings("WeakerAccess")
public final class SlopedSwipeToRefresh extends SwipeRefreshLayout {

    private final int slop;
    private float startX;

    public SlopedSwipeToRefresh(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 16 px, a move 20 px sideways from the start returns
                // false.
                if (Math.abs(ev.getX() - startX) > slop) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
