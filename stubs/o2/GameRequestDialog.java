/*
 * Stand-in for the Facebook SDK's GameRequestDialog, written from FacebookManager's calls: an
 * activity with the Intent action "o2.GAME_REQUEST", the message under "message" and the
 * recipients under "to". Its answer carries the recipients under "to".
 */
package o2;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import n2.GameRequestContent;
import z1.FacebookDialog;

public class GameRequestDialog extends FacebookDialog<GameRequestContent, GameRequestDialog.Result> {

    public static final int REQUEST_CODE = 64213;

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    protected Intent createIntent(GameRequestContent content) {
        Intent intent = new Intent("o2.GAME_REQUEST").putExtra("message", content.getMessage());
        if (content.getTo() != null) {
            intent.putStringArrayListExtra("to", new ArrayList<>(content.getTo()));
        }
        return intent;
    }

    @Override
    protected Result readResult(Intent data) {
        ArrayList<String> to = data.getStringArrayListExtra("to");
        return new Result(to == null ? new ArrayList<String>() : to);
    }

    public static class Result {
        private final List<String> requestRecipients;

        public Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
