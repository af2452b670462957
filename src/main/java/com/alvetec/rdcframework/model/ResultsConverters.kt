/*
 * Turns image-check error keys into localized title and message strings taken from string
 * resources, and converts comma-joined lists. Each key maps through frontErrors or backErrors to a
 * resource name, and unknown keys fall back to SystemError. The resource text is split on " - ":
 * the part before it is the title and the part after it is the message. Messages also get
 * {AMOUNTCAR} or {ENDORSEMENT} filled in from the deposit item or the DepositModel. Both maps are
 * filled once in init and stay public and mutable.
 */
package com.alvetec.rdcframework.model

import android.content.Context
import android.text.TextUtils
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.views.UISchema
import java.util.ArrayList
import java.util.HashMap

object ResultsConverters {
    /**
     * Most keys map to the same name. MICRLocate maps to FrontMICRLocate here and to
     * BackMICRLocate in backErrors, and some keys exist on one side only, such as KeyValidation on
     * the back.
     */
    val frontErrors = HashMap<String, String>()
    val backErrors = HashMap<String, String>()

    init {
        frontErrors["OutOfMemory"] = "OutOfMemory"
        frontErrors["SystemError"] = "SystemError"
        frontErrors["ConnectionError"] = "ConnectionError"
        frontErrors["FramingError"] = "FramingError"
        frontErrors["FoldedCorners"] = "FoldedCorners"
        frontErrors["TooDark"] = "TooDark"
        frontErrors["TooLight"] = "TooLight"
        frontErrors["BelowMinSize"] = "BelowMinSize"
        frontErrors["AboveMaxSize"] = "AboveMaxSize"
        frontErrors["UndersizedImage"] = "UndersizedImage"
        frontErrors["OversizedImage"] = "OversizedImage"
        frontErrors["SpotNoise"] = "SpotNoise"
        frontErrors["CropError"] = "CropError"
        frontErrors["OutOfFocus"] = "OutOfFocus"
        frontErrors["MICRLocate"] = "FrontMICRLocate"
        frontErrors["DupSuspectUsability"] = "DupSuspectUsability"
        frontErrors["DateUsability"] = "DateUsability"
        frontErrors["SignatureUsability"] = "SignatureUsability"
        frontErrors["PayeeUsability"] = "PayeeUsability"
        frontErrors["PayorUsability"] = "PayorUsability"
        frontErrors["MICRUsability"] = "MICRUsability"
        frontErrors["CARUsability"] = "CARUsability"
        backErrors["OutOfMemory"] = "OutOfMemory"
        backErrors["SystemError"] = "SystemError"
        backErrors["ConnectionError"] = "ConnectionError"
        backErrors["KeyValidation"] = "KeyValidation"
        backErrors["FramingError"] = "FramingError"
        backErrors["FoldedCorners"] = "FoldedCorners"
        backErrors["TooDark"] = "TooDark"
        backErrors["TooLight"] = "TooLight"
        backErrors["BelowMinSize"] = "BelowMinSize"
        backErrors["AboveMaxSize"] = "AboveMaxSize"
        backErrors["UndersizedImage"] = "UndersizedImage"
        backErrors["OversizedImage"] = "OversizedImage"
        backErrors["SpotNoise"] = "SpotNoise"
        backErrors["CropError"] = "CropError"
        backErrors["OutOfFocus"] = "OutOfFocus"
        backErrors["MICRLocate"] = "BackMICRLocate"
        backErrors["RearEndorsement"] = "RearEndorsement"
        backErrors["OutOfScale"] = "OutOfScale"
        backErrors["EndorsementUsability"] = "EndorsementUsability"
    }

    /**
     * Replaces at most one kind of placeholder: when the text contains {AMOUNTCAR}, any
     * {ENDORSEMENT} is left unchanged. The amount is formatted with the UISchema currency format.
     */
    private fun applyPlaceholders(context: Context, item: DepositItem, interpolatedString: String): String {
        var localizedString = interpolatedString
        val model = DepositModel.getInstance()

        if (interpolatedString.contains("{AMOUNTCAR}")) {
            val amount = UISchema.instance!!.currencyFormat.format(item.amount)
            localizedString = localizedString.replace("{AMOUNTCAR}", amount)
        }
        else if (interpolatedString.contains("{ENDORSEMENT}")) {
            // Uses the first entry of model.endorsementNames when there is one, otherwise the
            // default_endorsement resource. Either way it is wrapped in <em>.
            var endorsement = if (model!!.getEndorsementNames().size > 0) model.getEndorsementNames()[0]
            else context.resources.getString(R.string.default_endorsement)
            endorsement = String.format("<em>%s</em>", endorsement)
            localizedString = localizedString.replace("{ENDORSEMENT}", endorsement)
        }

        return localizedString
    }

    /**
     * Acts as the inverse of splitList only when no element contains a comma; ["a","b"] gives
     * "a,b".
     */
    fun joinList(list: ArrayList<String>): String {
        return TextUtils.join(",", list)
    }

    /**
     * Null or empty input gives an empty list; "a,,b" gives ["a","","b"] because empty pieces are
     * kept.
     */
    fun splitList(list: String?): ArrayList<String> {
        val results = ArrayList<String>()
        if (list != null && list.isNotEmpty()) {
            results.addAll(list.split(",".toRegex()).toTypedArray())
        }
        return results
    }

    /**
     * Example: the resource "Too Dark - Retake in better light" returns "Retake in better light"
     * without a wrapper. Text without " - " comes back wrapped in <p>, and a missing resource
     * gives "<p></p>". With several " - " only the second piece is returned.
     */
    fun getErrorMessage(context: Context, item: DepositItem, front: Boolean, key: String): String {
        val packageName = context.packageName
        var errorResourceName: String? = if (front) frontErrors[key] else backErrors[key]
        if (null == errorResourceName) {
            errorResourceName = "SystemError"
        }
        // getIdentifier returns 0 when no string resource has that name.
        val errorResourceIdentifier = context.resources.getIdentifier(errorResourceName, "string", packageName)
        var errorString = ""
        if (errorResourceIdentifier > 0) {
            // get the error string
            val defaultErrorString = context.resources.getString(errorResourceIdentifier)

            // apply placeholders
            errorString = applyPlaceholders(context, item, defaultErrorString)

            // get just the message portion of the error
            if (errorString.contains(" - ")) {
                val pieces = errorString.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                return String.format("%s", pieces[1])
            }
        }

        // return the error message
        return String.format("<p>%s</p>", errorString)
    }

    /**
     * Uses the same lookup as getErrorMessage but without placeholders. Returns the text before
     * the first " - ", the whole text when there is no delimiter, or an empty string when the
     * resource is missing.
     */
    fun getErrorTitle(context: Context, front: Boolean, key: String): String {
        val packageName = context.packageName
        var errorResourceName: String? = if (front) frontErrors[key] else backErrors[key]
        if (null == errorResourceName) {
            errorResourceName = "SystemError"
        }
        val errorResourceIdentifier = context.resources.getIdentifier(errorResourceName, "string", packageName)
        var errorTitle = ""
        if (errorResourceIdentifier > 0) {
            // get the default error string including the title
            errorTitle = context.resources.getString(errorResourceIdentifier)

            // if no title portion, no title will be used
            if (errorTitle.contains(" - ")) {
                // get just the title portion of the error - take all characters before the delimiter
                errorTitle = errorTitle.substring(0, errorTitle.indexOf(" - "))
            }
        }

        // return the error title
        return errorTitle
    }

    /**
     * True only for names that end in Usability, such as CARUsability or DateUsability.
     */
    fun isUsabilityError(error: String): Boolean {
        return error.endsWith("Usability")
    }
}
