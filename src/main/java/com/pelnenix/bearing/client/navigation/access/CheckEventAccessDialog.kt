/*
 * Shows a dialog that asks for a private event's access code and reports how the code check went.
 * newInstance packs the event, metric context and downloaded flag into the fragment arguments.
 * onCreateDialog reads them back, points HostProviderManager at the event's data center, builds
 * the AlertDialog and attaches focus, text and show listeners. Progress and results come back
 * through the CheckPasswordDelegate callbacks. onDestroy resets the data center to its default and
 * cancels the fragment's coroutine scope, which ends any coroutines launched in it.
 */
package com.pelnenix.bearing.client.navigation.access

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.HostProviderManager
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.util.AndroidUtility
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The scope runs on the main dispatcher with a SupervisorJob, so one failing child coroutine does
 * not cancel the others.
 */
class CheckEventAccessDialog: DialogFragment(), CheckPasswordDelegate,
    CoroutineScope by CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName(
        "CheckEventAccessDialog")
    ) {

    /**
     * Kept across recreation: onSaveInstanceState writes it and onCreate reads it back, leaving
     * null when nothing was saved.
     */
    var shortCode: String? = null

    companion object {
        fun newInstance(lightWeightEvent: LightWeightEvent, metricContext: TrackedParameterContext, isDownloaded: Boolean): CheckEventAccessDialog {
            val fragment = CheckEventAccessDialog()
            val args = Bundle()
            args.putParcelable("lightWeightEvent", lightWeightEvent)
            args.putSerializable("metricContext", metricContext)
            args.putBoolean("isDownloaded", isDownloaded)
            fragment.arguments = args
            return fragment
        }
    }

    private var eventCodeView: TextView? = null
    private var errorMessageView: TextView? = null
    private var progressBar: ProgressBar? = null

    internal var lightWeightEvent: LightWeightEvent? = null
        private set
    internal var isDownloaded = false
        private set

    override fun getMetricContext(): TrackedParameterContext {
        // A missing argument, or one of another type, falls back to
        // EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE.
        return arguments?.getSerializable("metricContext") as?TrackedParameterContext  ?: TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shortCode = savedInstanceState?.getString("short_code", null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val args = arguments
        if (args != null) {
            // Without arguments, lightWeightEvent stays null and isDownloaded stays false.
            lightWeightEvent = args.getParcelable("lightWeightEvent")
            isDownloaded = args.getBoolean("isDownloaded", false)
         }

        // The data center is switched only when an event is present, and onDestroy undoes the
        // switch.
        lightWeightEvent?.let {
            HostProviderManager.setCurrentDataCenter(
                PreferencesHelper.getEventDataCenter(
                    it.oid
                )
            )
        }

        val builder = AlertDialog.Builder(activity!!)

        // An event that is already downloaded gets the open label, otherwise the download label.
        val okText = if (isDownloaded) R.string.directory_check_event_code_dialog_open_event_button else R.string.directory_check_event_code_dialog_download_event_button

        @SuppressLint("InflateParams")
        val dialogLayout = View.inflate(activity!!, R.layout.dialog_access_private_event, null)
        // Both buttons are given null handlers here. The show listener receives the fragment and
        // the built dialog.
        val dialog = builder.setPositiveButton(okText, null)
            .setNegativeButton(R.string.universal_cancel, null)
            .setView(dialogLayout)
            .setTitle(resources.getString(R.string.directory_check_event_code_dialog_title))
            .create()
        eventCodeView = dialogLayout.findViewById(R.id.event_passcode)
        eventCodeView?.onFocusChangeListener = CheckEventAccessFocusListener(dialog)
        errorMessageView = dialogLayout.findViewById(R.id.failure_message)

        progressBar = dialogLayout.findViewById(R.id.progress_indicator)
        eventCodeView?.addTextChangedListener(getTextChangedListener(dialog))
        dialog.setOnShowListener(CheckEventAccessShowListener(this, dialog))
        return dialog
    }

    /**
     * The keyboard opened for the code field is closed before the dialog goes away.
     */
    override fun onDismiss(dialog: DialogInterface) {
        activity?.let {
            AndroidUtility.dismissKeyboard(it)
        }
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("short_code", shortCode)
    }

    override fun onDestroy() {
        // The shared data center is reset before the scope is cancelled, so later screens do not
        // keep this event's data center.
        HostProviderManager.resetDataCenterToDefault()
        super.onDestroy()
        cancel()
    }

    private fun getTextChangedListener(dialog: AlertDialog?): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The positive button is enabled only while the field has text, for example "A1"
                // enables it and "" disables it. Any edit also hides an earlier error message.
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                        ?.isEnabled = !(s == null || s.isEmpty())
                errorMessageView?.visibility = View.GONE
            }
        }
    }

    override fun startProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun stopProgress() {
        progressBar?.visibility = View.GONE
    }

    override fun onError(response: ErrorHttpResult) {
        // A DEVICE_OFFLINE status gives the connection message. Any other status, or a null error,
        // gives the generic download error.
        val contentMessage = if (HubError.HubErrorCode.DEVICE_OFFLINE == response.error?.statusCode) {
            R.string.universal_fail_to_connect_try_again
        } else {
            R.string.directory_event_item_download_error_message
        }
        errorMessageView?.setText(contentMessage)
        errorMessageView?.visibility = View.VISIBLE
    }

    override fun onSucess(returningIntent: Intent) {
        // Without a host the fragment is detached and startActivity would throw. The dialog is
        // dismissed in either case.
        if (host != null) {
            startActivity(returningIntent)
        }
        dialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
