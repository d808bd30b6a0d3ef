/*
 * Stand-in for the Facebook SDK's CallbackManager (sign-in and dialogs are not rebuilt here).
 * It routes the answer of the login screen or a dialog, by its request code, to the callback
 * registered for it: RESULT_CANCELED cancels, an answer with the extra "error" (or none at all)
 * fails, and any other answer succeeds with the result read from its extras.
 */
package i1;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CallbackManager {

    public interface ResultReader<RESULT> {
        RESULT read(Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, BiConsumer<Integer, Intent>> m_callbacks = new HashMap<>();

    public <RESULT> void registerCallback(int requestCode, final ResultReader<RESULT> reader, final FacebookCallback<RESULT> callback) {
        m_callbacks.put(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || data == null || data.hasExtra("error")) {
                callback.onError(new FacebookException(data == null ? "no answer" : data.getStringExtra("error")));
            } else {
                callback.onSuccess(reader.read(data));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> callback = m_callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.accept(resultCode, data);
        return true;
    }
}
