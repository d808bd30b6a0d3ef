/* Stand-in for the Facebook SDK's FacebookCallback, written from FacebookManager's calls. */
package i1;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
