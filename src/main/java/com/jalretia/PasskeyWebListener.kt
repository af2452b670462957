package com.jalretia

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "__webauthn_interface__" listener. The script that WebViewA3 injects on every page start
 * posts {type: 'create'|'get', request: <publicKey options>} and waits for one reply, the JSON
 * array [status, credential JSON or error message, type]; a status other than 'success' rejects
 * the page's promise with the message. One request at a time.
 */
class PasskeyWebListener(
    activity: Activity,
    private val coroutineScope: CoroutineScope,
    private val credentialManagerHandler: CredentialManagerHandler
) : WebViewCompat.WebMessageListener {
    private val logTag = "PasskeyWebListener"
    private var havePendingRequest = false

    /** A new page drops the old page's promise, so a request still running no longer blocks. */
    fun onPageStarted() {
        havePendingRequest = false
    }

    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        val data = message.data ?: return
        val type = try {
            JSONObject(data).getString("type")
        } catch (ex: Exception) {
            Log.error(logTag, "Unreadable passkey request: " + ex.message)
            return
        }
        when {
            havePendingRequest -> reply(replyProxy, "error", "A request is already pending.", type)
            type != "create" && type != "get" -> reply(replyProxy, "error", "Incorrect request type: $type", type)
            else -> {
                val request = try {
                    JSONObject(data).getJSONObject("request").toString()
                } catch (ex: Exception) {
                    reply(replyProxy, "error", "Unreadable passkey request: " + ex.message, type)
                    return
                }
                havePendingRequest = true
                coroutineScope.launch {
                    try {
                        val credential = if (type == "create") credentialManagerHandler.createPasskey(request)
                                         else credentialManagerHandler.getPasskey(request)
                        reply(replyProxy, "success", JSONObject(credential), type)
                    } catch (ex: Exception) {
                        Log.errorThrowable(logTag, ex.message, ex)
                        reply(replyProxy, "error", ex.message ?: ex.toString(), type)
                    } finally {
                        havePendingRequest = false
                    }
                }
            }
        }
    }

    /** value: the credential as a JSON object (the script reads its fields), or the error text. */
    private fun reply(replyProxy: JavaScriptReplyProxy, status: String, value: Any, type: String) {
        replyProxy.postMessage(JSONArray().put(status).put(value).put(type).toString())
    }
}
