/* Stand-in for the Apptentive SDK (see Apptentive.java): the outcome of register. */
package apptentive.com.android.feedback;

public abstract class RegisterResult {
    public static final class Success extends RegisterResult {}

    public static final class Failure extends RegisterResult {
        private final String message;
        private final int responseCode;

        public Failure(String message, int responseCode) {
            this.message = message;
            this.responseCode = responseCode;
        }

        public String getMessage() {
            return message;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    public static final class Exception extends RegisterResult {
        private final Throwable error;

        public Exception(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }
}
