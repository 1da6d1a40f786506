package com.dorvovo.bustime;

import android.graphics.Bitmap;

/**
 * A comment's author and the picture downloaded for them. Two users are equal when their userId
 * is, so a HashSet keeps each author once.
 */
public class User {

    private Bitmap bitmap;
    private final String username;
    private final String userId;
    private final String imageUrl;

    public User(Bitmap bitmap, String username, String userId, String imageUrl) {
        this.bitmap = bitmap;
        this.username = username;
        this.userId = userId;
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && String.valueOf(userId).equals(String.valueOf(((User) other).userId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(userId).hashCode();
    }
}
