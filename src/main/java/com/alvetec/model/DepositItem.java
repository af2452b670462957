package com.alvetec.model;

public class DepositItem {

    public double amount;
    public double amountCar;
    public String memo;
    public final DepositImage frontImage;
    public final DepositImage backImage;

    /**
     * File names are constants, so every item reads and writes the same four files.
     */
    public DepositItem() {
        this.amount = 0.0;
        this.amountCar = 0.0;
        this.memo = null;
        this.frontImage = new DepositImage("front.png", "front_color.jpg");
        this.backImage = new DepositImage("back.png", "back_color.jpg");
    }
}
