/*
 * A list of VTLTokenDetails that behaves exactly like an ArrayList, so a JSON array of tokens can
 * map straight onto it.
 */
package com.pelvinex.mobileEnablement.tlcmFeature.model

import java.util.ArrayList

class VTLTokenDetailsResponse : ArrayList<VTLTokenDetails>() {
    /**
     * Each override here only calls the ArrayList version, so matching still relies on the
     * element's equals.
     */
    override fun contains(element: VTLTokenDetails): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: VTLTokenDetails): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: VTLTokenDetails): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: VTLTokenDetails): Boolean {
        return super.remove(element)
    }

    override val size: Int
        get() = super.size

    override fun removeAt(index: Int): VTLTokenDetails {
        return super.removeAt(index)
    }
}
