/*
 * Reads the barcode type mask and scan speed from the job settings through the base class
 * getIntValue, passing each key's bounds and a default that can depend on the document type.
 */
package com.lanlazo.misnap.params;

import org.json.JSONObject;

/**
 * Convenience class used to encapsulate barcode settings.
 */
public class BarcodeParamMgr extends BaseParamMgr {

	// Parameter keys
	private static String typeKeys[] = { "BarCodeTypes" };
	private static String speedKeys[] = { "BarCodeSpeed" };

	static int defaultTypeMask(DocType docType) {
		return docType.hasRestrictedBarcodeTypes() ? 64 : 4063;
	}

	/**
	 * Speed defaults to 2, types default to a mask chosen by docType, and any other key gets -1.
	 */
	public static int defaultValue(String uxpKey, DocType docType) {
		switch(uxpKey) {
			case "BarCodeSpeed":
				return 2;

			case "BarCodeTypes":
				return defaultTypeMask(docType);
		}
		return -1;
	}

	public BarcodeParamMgr(JSONObject jobData) {
		super(jobData);
	}

	public int getBarcodeTypes() {
		return getIntValue(typeKeys[0],0,0xFFF, defaultValue(typeKeys[0], docType));
	}

	public int getBarcodeSpeed() {
		return getIntValue(speedKeys[0],1,3, defaultValue(speedKeys[0], docType));
	}
}
