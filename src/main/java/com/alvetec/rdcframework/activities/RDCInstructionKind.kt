/*
 * Defines three instruction kinds, FRONT, BACK and PREVIEW, with no data or behavior.
 */
package com.alvetec.rdcframework.activities

enum class RDCInstructionKind {
    FRONT, BACK,PREVIEW
}
