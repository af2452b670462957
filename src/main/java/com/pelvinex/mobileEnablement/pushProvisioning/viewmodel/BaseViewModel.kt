package com.pelvinex.mobileEnablement.pushProvisioning.viewmodel

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.pelvinex.mobileEnablement.pushProvisioning.livedata.SingleLiveEvent

/**
 * Base view model providing common functionality for all card-related view models
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Loading indicator
     */
    val loadingData = MutableLiveData<Boolean>()
    protected var isLoading: Boolean = false

    /**
     * Event handler
     */
    val events: SingleLiveEvent<Void> = SingleLiveEvent<Void>()

    /**
     * Loads content
     */
    abstract fun load()

    /**
     * Refresh content - may be overridden
     */
    open fun refresh() {
    }

    /**
     * Receives activity result data and codes
     * Called when the activity result is returned
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, handled: Boolean = false) {
    }
}
