/*
 * Keeps state in public mutable fields. One shared instance is created lazily by the nested holder
 * class on the first getInstance call. The constructor also builds two tables that map result
 * names for the front and back images to message keys; they share most names but differ in a few
 * entries. item starts as a fresh DepositItem whose images point at fixed file names.
 */
package com.alvetec.model;

import com.alvetec.viplibrary.RearEndorsementTest;

import java.util.ArrayList;
import java.util.HashMap;

public class DepositModel {

    /**
     * A Model that contains the deposit state.
     */
    public String depositId = null;
    public String actionId = null;
    public String userName = "Sample Person";
    public String userEmail = "sample.person@example.com";
    public double limit = 5000.00;
    public int sequence = 1;
    public String batchId = null;
    public boolean submitted = false;
    public int retryCount = 0;
    public short quality = 100;
    public String frontMessage = null;
    public String backMessage = null;
    public ArrayList messages = new ArrayList();
    public RearEndorsementTest.IURearEndorsement endorsementResult
            = RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;
    public boolean enabled = true;

    public DepositItem item = new DepositItem();
    public long timestamp = 0;
    public String status = null;
    public String errorText = null;

    /**
     * The holder class is loaded, and INSTANCE built, only on the first getInstance call. Class
     * initialization ensures a single construction even with concurrent callers.
     */
    private static class DepositModelHolder {
        public static DepositModel INSTANCE = new DepositModel();
    }
    public static final Object lock = new Object();
    public boolean flagged;

    // Hashmaps for looking up error strings
    public final HashMap frontResults = new HashMap();
    public final HashMap backResults;


    /**
     * The raw HashMaps hold String keys and String values. A lookup must use the result name
     * exactly as written, case included; an unknown name returns null.
     */
    public DepositModel() {
        // Result names of the front image mapped to their message keys
        frontResults.put("OutOfMemory", "OutOfMemoryv8");
        frontResults.put("SystemError", "SystemErrorv8");
        frontResults.put("ConnectionError", "ConnectionErrorv8");
        frontResults.put("FramingError", "FramingErrorv8");
        frontResults.put("FoldedCorners", "FoldedCornersv8");
        frontResults.put("TooDark", "TooDarkv8");
        frontResults.put("TooLight", "TooLightv8");
        frontResults.put("BelowMinSize", "BelowMinSizev8");
        frontResults.put("AboveMaxSize", "AboveMaxSizev8");
        frontResults.put("UndersizedImage", "UndersizedImagev8");
        frontResults.put("OversizedImage", "OversizedImagev8");
        frontResults.put("SpotNoise", "SpotNoisev8");
        frontResults.put("CropError", "CropErrorv8");
        frontResults.put("OutOfFocus", "OutOfFocusv8");
        // MICRLocate maps to a front-specific key here and to a back-specific key below, so
        // callers must use the table for the side in question.
        frontResults.put("MICRLocate", "FrontMICRLocatev8");
        // The usability names exist only in the front table.
        frontResults.put("DupSuspectUsability", "DupSuspectUsabilityv8");
        frontResults.put("DateUsability", "DateUsabilityv8");
        frontResults.put("SignatureUsability", "SignatureUsabilityv8");
        frontResults.put("PayeeUsability", "PayeeUsabilityv8");
        frontResults.put("PayorUsability", "PayorUsabilityv8");
        frontResults.put("MICRUsability", "MICRUsabilityv8");
        // Result names of the back image mapped to their message keys
        backResults = new HashMap();
        backResults.put("OutOfMemory", "OutOfMemoryv8");
        backResults.put("SystemError", "SystemErrorv8");
        backResults.put("ConnectionError", "ConnectionErrorv8");
        // KeyValidation, RearEndorsement and OutOfScale exist only in the back table, so looking
        // them up in frontResults returns null.
        backResults.put("KeyValidation", "KeyValidationv8");
        backResults.put("FramingError", "FramingErrorv8");
        backResults.put("FoldedCorners", "FoldedCornersv8");
        backResults.put("TooDark", "TooDarkv8");
        backResults.put("TooLight", "TooLightv8");
        backResults.put("BelowMinSize", "BelowMinSizev8");
        backResults.put("AboveMaxSize", "AboveMaxSizev8");
        backResults.put("UndersizedImage", "UndersizedImagev8");
        backResults.put("OversizedImage", "OversizedImagev8");
        backResults.put("SpotNoise", "SpotNoisev8");
        backResults.put("CropError", "CropErrorv8");
        backResults.put("OutOfFocus", "OutOfFocusv8");
        backResults.put("MICRLocate", "BackMICRLocatev8");
        backResults.put("RearEndorsement", "RearEndorsementv8");
        backResults.put("OutOfScale", "OutOfScalev8");
    }

    /**
     * Returns the holder's instance. The public constructor can still create separate instances
     * that do not share this state.
     */
    public static DepositModel getInstance() {
        return DepositModelHolder.INSTANCE;
    }
}
