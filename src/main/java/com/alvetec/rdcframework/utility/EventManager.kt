/*
 * Defines the user actions the framework reports and broadcasts them as intents to the host app.
 * Each enum entry carries a dotted string id. A companion map indexes the entries by that id when
 * the enum class is initialized. sendEvent takes the application context from the shared deposit
 * model and sends the entry itself as an extra, limited to the app's own package.
 */
package com.alvetec.rdcframework.utility

import android.content.Intent
import com.alvetec.rdcframework.model.DepositModel

object EventManager {

    enum class RDCUserEvents(val eventId: String) {
        selectAccount("rdc.selectAccount"),

        takePhotos("rdc.takePhotos"),

        takePhotosFront("rdc.takePhotos.front"),
        takePhotosBack("rdc.takePhotos.back"),
        takePhotosCancel("rdc.takePhotos.cancel"),
        takePhotosAccept("rdc.takePhotos.accept"),
        takePhotosDelete("rdc.takePhotos.delete"),

        setCameraModeAutomatic("rdc.setCameraMode.automatic"),
        setCameraModeManual("rdc.setCameraMode.manual"),

        setCameraFlashOn("rdc.setCameraFlash.on"),
        setCameraFlashOff("rdc.setCameraFlash.off"),
        setCameraFlashAuto("rdc.setCameraFlash.auto"),

        viewCameraInstructionFront("rdc.viewFrontInstruction"),
        viewCameraInstructionBack("rdc.viewBackInstruction"),

        viewCameraPreview("rdc.viewCameraPreview"),
        setFrontInstructionDoNotShowOn("rdc.setFrontInstructionDoNotShow.on"),
        setFrontInstructionDoNotShowOff("rdc.setFrontInstructionDoNotShow.off"),

        setBackInstructionDoNotShowOn("rdc.setBackInstructionDoNotShow.on"),
        setBackInstructionDoNotShowOff("rdc.setBackInstructionDoNotShow.off"),

        deleteItem("rdc.deleteItem"),
        viewItemErrors("rdc.viewItemErrors"),

        addItem("rdc.addItem"),

        submitDeposit("rdc.submitDeposit"),
        submitDepositCancel("rdc.submitDeposit.cancel"),

        viewTerms("rdc.viewTerms"),

        viewTermsAccept("rdc.viewTerms.accept"),
        viewTermsDecline("rdc.viewTerms.decline"),

        viewHistory("rdc.viewHistory"),
        viewHistoryItem("rdc.viewHistoryItem"),
        deleteHistoryItem("rdc.deleteHistoryItem"),
        deleteUndoHistoryItem("rdc.deleteUndoHistoryItem");

        companion object {

            /**
             * An entry with a repeated id would overwrite an earlier one, but the ids listed above
             * are all distinct.
             */
            private val eventsById: MutableMap<String, RDCUserEvents> = mutableMapOf()

            init {
                for (item: RDCUserEvents in entries) {
                    eventsById[item.eventId] = item;
                }
            }
        }
    }

    fun sendEvent(event: RDCUserEvents) {
        try {
            // If no app context is stored yet, the event is dropped without a broadcast.
            val context = DepositModel.getInstance().getAppContext() ?: return
            // Restricting the intent to the app's own package means only receivers in that package
            // get it.
            val intent = Intent("com.alvetec.deposit.UserEventNotification")
                .setPackage(context.packageName)

            // Enum entries are Serializable, so the whole entry travels and receivers read it back
            // as RDCUserEvents.
            intent.putExtra("eventType", event)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            // Failures are only printed, so callers never see an exception from sendEvent.
            e.printStackTrace()
        }
    }
}
