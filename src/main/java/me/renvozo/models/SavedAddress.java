/*
 * Holds one saved address: an integer id plus type, building name, landmark and address text, all
 * set once by the constructor and read only through getters.
 */
package me.renvozo.models;

public class SavedAddress {
    private String addressType;
    private String addressBuildingName;
    private String addressLandMark;
    private String addressAddress;

    private int addressId;

    /**
     * The id comes first in the argument list though it is assigned last; the four strings that
     * follow must be passed in the order shown.
     */
    public SavedAddress(int addressId, String addressType, String addressBuildingName, String addressLandMark, String addressAddress) {
        this.addressType = addressType;
        this.addressBuildingName = addressBuildingName;
        this.addressLandMark = addressLandMark;
        this.addressAddress = addressAddress;
        this.addressId = addressId;
    }

    public String getAddressType(){
        return addressType;
    }

    public String getAddressBuildingName(){
        return addressBuildingName;
    }

    public String getAddressLandMark(){
        return addressLandMark;
    }

    public String getAddressAddress(){
        return addressAddress;
    }

    public int getAddressId(){ return addressId; }
}
