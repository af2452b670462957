package com.lanlazo.misnap.params;

/**
 * The document kind named by the job setting MiSnapDocumentType (CheckFront, CheckBack, PDF417, ...).
 */
public class DocType {
    private final String name;

    public DocType(String name) {
        this.name = name;
    }

    // A barcode-only document scans nothing but PDF417.
    public boolean hasRestrictedBarcodeTypes() {
        return "PDF417".equals(name);
    }
}
