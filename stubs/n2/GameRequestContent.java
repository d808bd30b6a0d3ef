/* Stand-in for the Facebook SDK's GameRequestContent, written from FacebookManager's calls. */
package n2;

import java.util.List;

public class GameRequestContent {

    private final String message;
    private final List<String> to;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        to = builder.to;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getTo() {
        return to;
    }

    public static class Builder {
        private String message;
        private List<String> to;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(List<String> to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
