/*
 * Declares an empty singleton object with no members at all.
 */
package com.alvetec.rdcframework

object RDCConstants
