/*
 * Debounces autocomplete filtering in a text field: each filter request is held for 500 ms and
 * replaced if another arrives first, so only the latest text is filtered once typing pauses.
 * Requests pass through a Handler that holds the view weakly, and filtering runs even for empty
 * text.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.lang.ref.WeakReference;

public final class IdleAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    // AutoCompletion request delay in ms
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 500;
    /**
     * Message code used only to find and cancel the pending filter request.
     */
    private static final int MESSAGE_TEXT_CHANGED = 11147;

    private final Handler mHandler = new DelayHandler(this);

    public IdleAutoCompleteTextView(Context context) {
        super(context);
    }

    public IdleAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdleAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Dropping the queued request first means a burst of keystrokes yields a single filter
        // call, 500 ms after the last one.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        Message msg = mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text);
        // The key code travels in arg1 and the text in obj, so doFiltering gets both back.
        msg.arg1 = keyCode;
        mHandler.sendMessageDelayed(msg, DEFAULT_AUTOCOMPLETE_DELAY);
    }

    private void doFiltering(CharSequence myText, int keyCode) {
        // Calls the superclass filter directly, skipping the delay added by the override above.
        super.performFiltering(myText, keyCode);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering runs at any text length, including zero characters.
        return true;
    }

    private static final class DelayHandler extends Handler {

        /**
         * Held weakly so a pending message does not keep the view alive; if the view has been
         * collected, the message is dropped.
         */
        private final WeakReference<IdleAutoCompleteTextView> viewReference; // weak reference to parent view

        DelayHandler(IdleAutoCompleteTextView view) {
            this.viewReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            IdleAutoCompleteTextView view = viewReference.get();
            if (view != null) view.doFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };
}
