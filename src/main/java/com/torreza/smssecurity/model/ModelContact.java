/*
 * Holds one contact row of a selectable list: name, id and number start as empty strings, the
 * image stays null until set, and contactChecked records whether the row is ticked.
 */
package com.torreza.smssecurity.model;

import android.graphics.Bitmap;

public class ModelContact {
    /**
     * The empty defaults mean these getters never return null unless a caller sets null.
     */
    private String contactName = "", contactId = "", contactNumber = "";
    private Bitmap contactImage;
    private boolean contactChecked;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public Bitmap getContactImage() {
        return contactImage;
    }

    public void setContactImage(Bitmap contactImage) {
        this.contactImage = contactImage;
    }

    public boolean isContactChecked() {
        return contactChecked;
    }

    public void setContactChecked(boolean contactChecked) {
        this.contactChecked = contactChecked;
    }
}
