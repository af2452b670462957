/* Stand-in for the Apptentive SDK (see Apptentive.java): the outcome of engage. */
package apptentive.com.android.feedback;

public abstract class EngagementResult {
    private final String description;

    EngagementResult(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + description;
    }

    public static final class InteractionShown extends EngagementResult {
        public InteractionShown(String interactionId) {
            super(interactionId);
        }
    }

    public static final class InteractionNotShown extends EngagementResult {
        public InteractionNotShown(String description) {
            super(description);
        }
    }

    public static final class Error extends EngagementResult {
        public Error(String message) {
            super(message);
        }
    }

    public static final class Exception extends EngagementResult {
        public Exception(Throwable error) {
            // Keeps only the error's text; Apptentive's EngagementResult.Exception holds the
            // Throwable itself as its error.
            super(String.valueOf(error));
        }
    }
}
