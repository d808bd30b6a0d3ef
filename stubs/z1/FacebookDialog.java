/*
 * Stand-in for the Facebook SDK's FacebookDialog (dialogs are not rebuilt here), written from
 * FacebookManager's calls. show starts the dialog as an activity for result under the dialog's
 * request code, and the CallbackManager hands its answer to the registered callback.
 */
package z1;

import android.app.Activity;
import android.content.Intent;

import i1.CallbackManager;
import i1.FacebookCallback;

public abstract class FacebookDialog<CONTENT, RESULT> {

    private final Activity activity;
    private final int requestCode;

    protected FacebookDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    protected abstract Intent createIntent(CONTENT content);

    protected abstract RESULT readResult(Intent data);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, this::readResult, callback);
    }

    public void show(CONTENT content) {
        activity.startActivityForResult(createIntent(content), requestCode);
    }
}
