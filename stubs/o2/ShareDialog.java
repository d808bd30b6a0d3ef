/*
 * Stand-in for the Facebook SDK's ShareDialog, written from FacebookManager's calls: an activity
 * with the Intent action "o2.SHARE" and the link under "link". Its answer carries the post id
 * under "post_id".
 */
package o2;

import android.app.Activity;
import android.content.Intent;

import l2.ShareResult;
import n2.ShareLinkContent;
import z1.FacebookDialog;

public class ShareDialog extends FacebookDialog<ShareLinkContent, ShareResult> {

    public static final int REQUEST_CODE = 64207;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    protected Intent createIntent(ShareLinkContent content) {
        return new Intent("o2.SHARE").putExtra("link", content.getContentUrl().toString());
    }

    @Override
    protected ShareResult readResult(Intent data) {
        return new ShareResult(data.getStringExtra("post_id"));
    }
}
