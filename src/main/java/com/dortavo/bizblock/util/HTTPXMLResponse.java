/*
 * Carries one server reply as three strings: a human-readable message, a type tag and an XML
 * payload, all replaceable through setters.
 */
package com.dortavo.bizblock.util;

/**
 * Represents an HTTPXMLResponse object that is used to
 * represent the connection response from server.
 * <p>
 * Attributes include:
 *      message,
 *      messageType,
 *      xmlObject
 */
public class HTTPXMLResponse {
    private String message;
    private String messageType;
    private String xmlObject;
    
    /**
     * Intended tag values for messageType; nothing here checks that the field holds one of them.
     */
    public static final String ERROR_MESSAGE = "error_message";
    public static final String SUCCESS_MESSAGE = "success_message";
    public static final String WARNING_MESSAGE = "warning_message";

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public HTTPXMLResponse() {
        
    }
    
    /**
     * Arguments are taken in the order message, type tag, XML payload.
     */
    public HTTPXMLResponse(String message, String messageType, String xmlObject) {
        this.message = message;
        this.messageType = messageType;
        this.xmlObject = xmlObject;
    }
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getXmlObject() {
        return xmlObject;
    }

    public void setXmlObject(String xmlObject) {
        this.xmlObject = xmlObject;
    }

    
}
