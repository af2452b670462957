/*
 * Reads a script and a message id from a JSON payload, wraps the script in an async browser
 * function that emits its resolved value plus the id as an evaluate-response event, and runs it
 * through the page as a Kotlin coroutine call.
 */
package financial.atomic.auth;

import financial.atomic.muppet.Page;
import financial.atomic.transact.Transact;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class EvaluateScriptKt {
    // Runs the given script in the page and emits its result, tagged with the message UUID, back as an event.
    public static final Object evaluateScript(Page page, JSONObject data, Continuation continuation) throws JSONException {
        // Both keys are required, and getString throws JSONException when either is missing.
        String script = data.getString("script");
        String messageUUID = data.getString("messageUUID");

        // The script is spliced in as-is and must be a promise expression, since .then is chained
        // directly onto it. Its resolved fields are spread into the emitted object.
        // JSONObject.quote turns the id into a quoted string literal.
        Object result = page.evaluate("(async () => {\n" +
                "        " + script + "\n" +
                "        .then(result => \n" +
                "          TransactEvents.emit('" + Transact.Event.EVALUATE_RESPONSE.getValue() + "', JSON.stringify({\n" +
                "            ...result,\n" +
                "            messageUUID: " + JSONObject.quote(messageUUID) + "\n" +
                "          }))\n" +
                "        )\n" +
                "    })()", continuation);

        // Passing the suspension marker back lets the coroutine resume later; otherwise evaluation
        // finished synchronously and Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
