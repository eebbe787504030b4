/*
 * Holds a merchant's id, name and image URL, set once in the constructor and read through getters.
 */
package me.renvozo.models;

public class Merchant {
    private String id, name, imageUrl;

    public Merchant(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
