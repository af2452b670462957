/*
 * Bundles two amounts, an optional memo, the front and back DepositImage file pairs and a Config
 * that holds the endorsement rectangle. Every field is public; only the two images and the Config
 * reference are final.
 */
package com.alvetec.model;

import android.graphics.Rect;

public class DepositItem {

    public double amount;
    public double amountCar;
    public String memo;
    public final DepositImage frontImage;
    public final DepositImage backImage;
    public final Config config = new Config();

    /**
     * The endorsement rect is the size of the accepted front, which the back is scaled to.
     */
    public static class Config {
        private Rect endorsementRect;

        public Rect getEndorsementRect() {
            return endorsementRect;
        }

        public void setEndorsementRect(Rect endorsementRect) {
            this.endorsementRect = endorsementRect;
        }
    }

    public DepositItem() {
        this.amount = 0.0;
        this.amountCar = 0.0;
        this.memo = null;
        // The file names are fixed, so every DepositItem refers to the same four files.
        this.frontImage = new DepositImage("front.png", "front_color.jpg");
        this.backImage = new DepositImage("back.png", "back_color.jpg");
    }
}
