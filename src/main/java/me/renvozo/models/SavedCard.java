/*
 * Holds one saved payment card's details as strings: an id, holder name, number, expiry month and
 * year, and two type values. All are set by the constructor and exposed only through getters, with
 * no setters.
 */
package me.renvozo.models;

public class SavedCard {
    private String cardId;
    private String cardHolderName;
    private String cardNumber;
    /**
     * Expiry month and year are separate strings, so comparing them with a date needs parsing by
     * the caller; nothing here validates them.
     */
    private String cardExpMonth;
    private String cardExpYear;
    private String cardCCDDType;
    private String cardType;

    public SavedCard(String cardId, String cardHolderName, String cardNumber, String cardExpMonth,
                     String cardExpYear, String cardCCDDType, String cardType) {
        this.cardId = cardId;
        this.cardHolderName = cardHolderName;
        this.cardNumber = cardNumber;
        this.cardExpMonth = cardExpMonth;
        this.cardExpYear = cardExpYear;
        this.cardCCDDType = cardCCDDType;
        this.cardType = cardType;
    }

    public String getCardId(){
        return cardId;
    }

    public String getCardHolderName(){
        return cardHolderName;
    }

    public String getCardNumber(){
        return cardNumber;
    }

    public String getCardExpMonth(){
        return cardExpMonth;
    }

    public String getCardExpYear(){
        return cardExpYear;
    }

    public String getCardCCDDType(){
        return cardCCDDType;
    }

    public String getCardType(){
        return cardType;
    }
}
