/*
 * Carries one message of a conversation as four strings, each starting empty, so an unset field
 * reads as ""; the date and the type are kept as text, not as parsed values.
 */
package com.torreza.smssecurity.model;

public class ModelConversation {
    private String message = "", messageDate = "", messageType = "", address = "";

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
