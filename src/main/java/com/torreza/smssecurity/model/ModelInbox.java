/*
 * Mutable holder for one inbox message record. It keeps its fields as strings plus an unread flag,
 * exposed through getters and setters with no validation. The contact number accessors and the
 * contact address accessors share one field, so setting either one changes what both return.
 */
package com.torreza.smssecurity.model;

public class ModelInbox {
    /**
     * Each string field starts as an empty string rather than null, so its getter returns "" until
     * it is set. Setters store whatever they are given, including null.
     */
    private String contact_address = "", thread_id = "", messageContent = "", contact_name = "", contact_id = "", type = "", date = "", messageId = "", contactUri = "";
    private boolean isUnread;

	public ModelInbox() {
		super();
		// Replaces the empty default with a single space, so an unset address reads as " " rather
		// than "".
		contact_address = " ";
		isUnread = false;

	}

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getThreadId() {
        return thread_id;
    }

    public void setThreadId(String thread_id) {
        this.thread_id = thread_id;
    }

    public String getContactNumber() {
        return contact_address;
    }

    /**
     * Writes the same field as setContactAddress, so whichever of the two is called last wins.
     */
    public void setContactNumber(String contact_address) {
        this.contact_address = contact_address;
    }

    public String getContactId() {
        return contact_id;
    }

    public void setContactId(String contact_id) {
        this.contact_id = contact_id;
    }

    public String getContactName() {
        return contact_name;
    }

    public void setContactName(String contactName) {
        this.contact_name = contactName;
    }

    public String getContactUri() {
        return contactUri;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = contactUri;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    /**
     * The date is stored in whatever string form the caller supplies and is not parsed here.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContactAddress() {
        return contact_address;
    }

    public void setContactAddress(String contactAddress) {
        this.contact_address = contactAddress;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }


}
