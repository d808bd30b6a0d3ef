/* Stand-in for the Facebook SDK's ShareResult, written from FacebookManager's calls. */
package l2;

public class ShareResult {

    private final String postId;

    public ShareResult(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
