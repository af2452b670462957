package com.alvetec.rdcframework.api

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import com.alvetec.rdcframework.activities.DepositFragment
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.model.RDCDatabase
import com.alvetec.rdcframework.network.NetworkQueue
import com.alvetec.rdcframework.views.UISchema

/**
 * Main Hub for the Remote Deposit framework.
 */
object RDCFramework {

    /**
     * Initialize the deposit framework model with an application context.
     */
    fun initialize(context: Context?) {
        // The !! throws NullPointerException for a null context before the model is touched.
        DepositModel.initialize(context!!)
        // Every call runs clearHistory, not only the first one.
        DepositModel.getInstance().clearHistory()
    }

    /**
     * Creates and returns a fragment for enabling the remote deposit capture experience.
     *
     * @param context The context for accessing resources and services.
     * @param parms Configuration parameters for the RDC framework.
     */
    fun createFragment(context: Context, parms: RDCParameters): Fragment {
        // initialize the model
        DepositModel.initialize(context)

        // These are fetched outside the try, so a failure here reaches the caller instead of
        // producing a default fragment.
        val model = DepositModel.getInstance()
        val schema = UISchema.instance

        // An exception while applying parameters still yields a DepositFragment, so the caller
        // always gets a fragment, though settings may be only partly applied.
        return try {
            // apply the settings
            applySettings(context, parms.settings)

            // extract UI flags, apply values for UI and appearance
            schema.showAnimations = parms.uiSchema.showAnimations
            // UI flags and branding are assigned unconditionally, unlike the colors below, which
            // are null-guarded.
            schema.showColorThumbs = parms.uiSchema.showColorThumbs
            schema.showIcons = parms.uiSchema.showButtonImages
            schema.showDividers = parms.uiSchema.showDividers

            // apply any other branding or logos
            schema.footerBitmap = parms.uiSchema.imageLogo
            schema.footerIconRes = parms.uiSchema.imageRegulatoryResourceId
            schema.footerContentDescription = parms.uiSchema.styleName
            schema.setButtonStyleCallback(parms.uiSchema.materialButtonStyleCallback)

            // apply any resource-based colors
            parms.uiSchema.themeResourceId?.let { schema.themeResId = it.toInt() }
            // Each resource id is applied only when non-null; otherwise the schema keeps its
            // existing value.
            parms.uiSchema.colorPrimaryResId?.let { schema.primaryColorRes = it.toInt() }
            parms.uiSchema.colorPrimaryDarkResId?.let { schema.primaryDarkColorRes = it.toInt() }
            parms.uiSchema.colorAccentResId?.let { schema.accentColorRes = it.toInt() }
            parms.uiSchema.colorOnPrimaryResId?.let { schema.highlightColorRes = it.toInt() }
            parms.uiSchema.colorBackgroundSecondaryResId?.let { schema.backgroundColorRes = it.toInt() }
            parms.uiSchema.colorTextPrimaryResId?.let { schema.textPrimaryColorRes = it.toInt() }
            parms.uiSchema.colorTextSecondaryResId?.let { schema.hintColorRes = it.toInt() }
            parms.uiSchema.colorTextLinkResId?.let { schema.textLinkColorRes = it.toInt() }
            parms.uiSchema.colorBarLabelResId?.let { schema.barLabelColorRes = it.toInt() }
            parms.uiSchema.colorBarButtonResId?.let { schema.barButtonColorRes = it.toInt() }
            parms.uiSchema.colorSectionHeaderLabelResId?.let { schema.subtitleColorRes = it.toInt() }
            parms.uiSchema.colorSectionHeaderBackgroundResId?.let { schema.sectionBackgroundColorRes = it.toInt() }
            parms.uiSchema.colorValueResId?.let { schema.valueColorRes = it.toInt() }
            parms.uiSchema.colorErrorResId?.let { schema.errorColorRes = it.toInt() }
            parms.uiSchema.colorWarningResId?.let { schema.warningColorRes = it.toInt() }
            parms.uiSchema.colorSuccessResId?.let { schema.successColorRes = it.toInt() }
            parms.uiSchema.colorBadgeBackgroundResId?.let { schema.badgeBackgroundColorRes = it.toInt() }
            parms.uiSchema.colorBadgeTextResId?.let { schema.badgeTextColorRes = it.toInt() }
            parms.uiSchema.colorPopoverTintResId?.let { schema.popoverTintColorRes = it.toInt() }
            parms.uiSchema.colorPopoverButtonTintResId?.let { schema.popoverButtonTintColorRes = it.toInt() }
            parms.uiSchema.colorPopoverLabelTintResId?.let { schema.popoverLabelTintColorRes = it.toInt() }

            // apply any raw color values over the resource colors
            parms.uiSchema.colorPrimary?.let {
                // Raw colors run after the resource ids, so a raw color wins: setting colorPrimary
                // stores it and forces primaryColorRes to 0.
                schema.defaultPrimaryColor = it.toInt()
                schema.primaryColorRes = 0
            }
            parms.uiSchema.colorPrimaryDark?.let {
                schema.defaultPrimaryDarkColor = it.toInt()
                schema.primaryDarkColorRes = 0
            }
            parms.uiSchema.colorAccent?.let {
                schema.defaultAccentColor = it.toInt()
                schema.accentColorRes = 0
            }
            parms.uiSchema.colorOnPrimary?.let {
                schema.defaultHighlightColor = it.toInt()
                schema.highlightColorRes = 0
            }
            parms.uiSchema.colorBackgroundSecondary?.let {
                schema.defaultBackgroundColor = it.toInt()
                schema.backgroundColorRes = 0
            }
            parms.uiSchema.colorTextPrimary?.let {
                schema.defaultTextPrimaryColor = it.toInt()
                schema.textPrimaryColorRes = 0
            }
            parms.uiSchema.colorTextSecondary?.let {
                schema.defaultHintColor = it.toInt()
                schema.hintColorRes = 0
            }
            parms.uiSchema.colorOnPrimary?.let {
                schema.defaultHighlightColor = it.toInt()
                schema.highlightColorRes = 0
            }
            parms.uiSchema.colorTextLink?.let {
                schema.defaultTextLinkColor = it.toInt()
                schema.textLinkColorRes = 0
            }
            parms.uiSchema.colorBarLabel?.let {
                schema.defaultBarLabelColor = it.toInt()
                schema.barLabelColorRes = 0
            }
            parms.uiSchema.colorBarButton?.let {
                schema.defaultBarButtonColor = it.toInt()
                schema.barButtonColorRes = 0
            }
            parms.uiSchema.colorSectionHeaderLabel?.let {
                schema.defaultSubtitleColor = it.toInt()
                schema.subtitleColorRes = 0
            }
            parms.uiSchema.colorSectionHeaderBackground?.let {
                schema.defaultSectionBackgroundColor = it.toInt()
                schema.sectionBackgroundColorRes = 0
            }
            parms.uiSchema.colorValue?.let {
                schema.defaultValueColor = it.toInt()
                schema.valueColorRes = 0
            }
            parms.uiSchema.colorError?.let {
                schema.defaultErrorColor = it.toInt()
                schema.errorColorRes = 0
            }
            parms.uiSchema.colorError?.let {
                schema.defaultErrorColor = it.toInt()
                schema.errorColorRes = 0
            }
            parms.uiSchema.colorWarning?.let {
                schema.defaultWarningColor = it.toInt()
                schema.warningColorRes = 0
            }
            parms.uiSchema.colorSuccess?.let {
                schema.defaultSuccessColor = it.toInt()
                schema.successColorRes = 0
            }
            parms.uiSchema.colorBadgeBackground?.let {
                schema.defaultBadgeBackgroundColor = it.toInt()
                schema.badgeBackgroundColorRes = 0
            }
            parms.uiSchema.colorBadgeText?.let {
                schema.defaultBadgeTextColor = it.toInt()
                schema.badgeTextColorRes = 0
            }
            parms.uiSchema.colorPopoverTint?.let {
                schema.defaultPopoverTintColor = it.toInt()
                schema.popoverTintColorRes = 0
            }
            parms.uiSchema.colorPopoverButtonTint?.let {
                schema.defaultPopoverButtonTintColor = it.toInt()
                schema.popoverButtonTintColorRes = 0
            }
            parms.uiSchema.colorPopoverLabelTint?.let {
                schema.defaultPopoverLabelTintColor = it.toInt()
                schema.popoverLabelTintColorRes = 0
            }

            // apply any fonts
            schema.titleTypeface = parms.uiSchema.fontBody
            // Fonts are assigned unconditionally, so each call overwrites any earlier typeface.
            schema.subtitleTypeface = parms.uiSchema.fontCaption
            schema.sectionTypeface = parms.uiSchema.fontSectionHeader
            schema.buttonTypeface = parms.uiSchema.fontButton

            // apply the deposit accounts
            applyAccounts(context, parms.depositAccounts, parms.selectedAccount)

            // show debugging information in the log
            if (model.isDebugLogging()) {
                // Logged only in debug mode, since describe includes account, session and MAC
                // values.
                Log.d("RDCFramework", "RDCFramework getRDCFragment:\n${parms.describe()}".trimIndent())
            }

            // return the custom fragment
            DepositFragment()
        } catch (e: Exception) {
            // The stack trace is the only record of the failure; a fresh fragment is returned
            // regardless.
            e.printStackTrace()
            // Return a default fragment in case of error
            DepositFragment()
        }
    }

    /**
     * Returns the framework version number.
     */
    fun getVersion(): String = "10.1"

    /**
     * Resets the framework and clears out any previous data.
     */
    fun reset() {
        // All three singletons are cleared; createFragment and the apply methods run
        // DepositModel.initialize again themselves.
        NetworkQueue.clearInstance()
        DepositModel.resetInstance()
        RDCDatabase.closeDatabase()
    }

    /**
     * Applies account settings by updating the deposit model with the provided list of accounts.
     *
     * @param context The application context used to initialize the deposit model.
     * @param accounts A list of deposit accounts to be applied. Each account contains details
     * like account number, name, and type.
     * @param selectedAccount The optional selected account.
     */
    fun applyAccounts(context: Context, accounts: ArrayList<RDCDepositAccount>, selectedAccount: Int) {
        // The model is initialized here so this can be called without createFragment first.
        DepositModel.initialize(context)

        val model = DepositModel.getInstance()

        try {
            // update the models accounts list
            model.setBusy(accounts.size > 0)
            // busy reflects only whether any accounts were supplied. Selection is reset before the
            // new list is assigned, so no earlier index carries over.
            model.resetSelection()
            model.setAccounts(accounts)

            // when no account is given, select the last used one if it is still present
            var index = selectedAccount
            // The last used account is restored only when auto-select is enabled and its stored
            // number matches an account field in the list.
            if (index == -1 && model.isAutoSelectAccount()) {
                val lastAccount = model.getKeyStore().getSetting("settings.deposit.lastAccount")

                if (lastAccount != null) {
                    // This shadows the parameter and reads accountsData; a null value searches an
                    // empty list and leaves index at -1.
                    val accounts = model.getAccountsData().value ?: ArrayList()

                    for (account in accounts) {
                        if (lastAccount == account.account) {
                            // The first account with a matching number wins; later duplicates are
                            // ignored.
                            index = accounts.indexOf(account)
                            break
                        }
                    }
                }
            }

            // apply the selected account or set the last selected account
            if (index >= 0) {
                // A negative index leaves the reset selection in place.
                model.setSelectedAccountIndex(index)
            }

            // if none is set and we have one, select it by default
            if ((model.getSelectedAccountIndex().value ?: 0) < 0) {
                // A null selection counts as 0 and skips these defaults. A single account is
                // always picked; with several, the first is picked only when auto-select is enabled.
                if (model.getAccountsData().value != null && model.getAccountsData().value!!.size == 1) {
                    model.setSelectedAccountIndex(0)
                }
                else if (model.getAccountsData().value != null && model.getAccountsData().value!!.size > 0 && model.isAutoSelectAccount()) {
                    model.setSelectedAccountIndex(0)
                }
            }
        }
        catch (e: Exception) {
            // Failures are only printed, so the model may keep the new accounts with no selection.
            e.printStackTrace()
        }
    }

    /**
     * Applies the given RDC settings to the deposit model.
     *
     * @param context The application context used for initializing the deposit model.
     * @param rdcSettings The settings to be applied, represented by an [RDCSettings] instance.
     */
    fun applySettings(context: Context, rdcSettings: RDCSettings) {
        DepositModel.initialize(context)

        val model = DepositModel.getInstance()

        try {
            // update all values in model from the provided settings
            rdcSettings.clientId?.let { model.setClientId(it) }
            // clientId is copied only when non-null; every other field is copied even at its
            // default value.
            model.setTestMode(rdcSettings.isTestMode)
            model.setDebugLogging(rdcSettings.isDebugMode)
            model.setServerUrl(rdcSettings.serverUrl)
            model.setSingleItemMode(rdcSettings.isSingleItemMode)
            model.setEndorsementUsabilityWarnings(rdcSettings.isEnableEndorsementUsabilityWarnings)
            model.setShowDepositLimitAlways(rdcSettings.isShowDepositLimitAlways)
            model.setAlwaysShowCameraInstructions(rdcSettings.isAlwaysShowCameraInstructions)
            model.setAutoSelectAccount(rdcSettings.isAutoSelectAccount)

            // set the certificate pins array and expiry date as required
            rdcSettings.certificatePins?.let { pins ->
                model.getCertificatePins().clear()
                // Earlier entries are cleared only when pins are given; a null array keeps the
                // previous contents.
                for (s in pins) {
                    model.getCertificatePins().add(s)
                }
            }
            // This is assigned even when null, so a call without an expiry replaces an earlier
            // one.
            model.setCertificatePinExpiry(rdcSettings.certificatePinExpiry)
        } catch (e: Exception) {
            // Failures are only printed, so the fields assigned before the exception keep their
            // new values.
            e.printStackTrace()
        }
    }
}
