/*
 * Declares callbacks for an instruction that is done or skipped.
 */
package com.alvetec.rdcframework.activities

interface CameraCallbacks {
    fun onInstructionDone()
    fun onInstructionSkipped()
}
