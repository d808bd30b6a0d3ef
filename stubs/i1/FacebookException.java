/* Stand-in for the Facebook SDK's FacebookException, written from FacebookManager's calls. */
package i1;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
