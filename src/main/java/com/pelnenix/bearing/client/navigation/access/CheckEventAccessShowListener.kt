package com.pelnenix.bearing.client.navigation.access

import android.content.DialogInterface
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity
import com.pelnenix.bearing.client.eventdirectory.event.download.EventContentDownloader
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wires the access dialog's button once it shows: off while the code is empty; a click checks the code
 * with the hub (POST v3/events/<oid>/access {"code"}), downloads the event with the secret it answers if it
 * is not on the device, and hands the delegate the intent that opens it.
 */
class CheckEventAccessShowListener(private val fragment: CheckEventAccessDialog, private val dialog: AlertDialog) :
    DialogInterface.OnShowListener {

    override fun onShow(shown: DialogInterface?) {
        val codeView = dialog.findViewById<TextView>(R.id.event_passcode)
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE) ?: return
        if (codeView != null && codeView.text.isNullOrEmpty() && !fragment.shortCode.isNullOrEmpty()) {
            codeView.text = fragment.shortCode
        }
        button.isEnabled = !codeView?.text.isNullOrEmpty()
        button.setOnClickListener {
            val event = fragment.lightWeightEvent ?: return@setOnClickListener
            val code = codeView?.text?.toString().orEmpty()
            fragment.shortCode = code
            fragment.startProgress()
            button.isEnabled = false
            fragment.launch {
                val outcome = withContext(Dispatchers.IO) { checkCode(event, code) }
                fragment.stopProgress()
                button.isEnabled = true
                when (outcome) {
                    is ErrorHttpResult -> fragment.onError(outcome)
                    is String -> fragment.context?.let {
                        fragment.onSucess(EventOpeningActivity.buildEventOpeningIntent(it, event.oid, event.name, outcome))
                    }
                }
            }
        }
    }

    /** The event secret, or the error. Blocking. */
    private fun checkCode(event: LightWeightEvent, code: String): Any {
        val url = CompassUriBuilder().appendEncodedPath("v3/events").appendEncodedPath(Uri.encode(event.oid))
            .appendEncodedPath("access").toString()
        val result = CompassHttpClient.getInstance().synchronousPost(url, JSONObject().put("code", code))
        if (result is ErrorHttpResult) {
            return result
        }
        val secret = (result.result?.getObject() as? JSONObject)?.optString("event_secret").orEmpty()
        val held = SyncObject.findFirstByOid(Event::class.java, event.oid)
            ?: return ErrorHttpResult(result.statusCode, null, HubError(HubError.HubErrorCode.NOT_FOUND, "event ${event.oid} is not held"))
        if (!held.isDownloaded) {
            // The download asks with the secret; EventOpeningActivity stores it for the event it opens.
            held.setEventSecret(secret)
            EventContentDownloader.download(held)?.let { return ErrorHttpResult(0, null, it) }
        }
        return secret
    }
}
