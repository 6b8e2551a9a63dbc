package com.dortavo.bizblock.notifications;

import java.util.Date;

/**
 * A message sent to a user, one row of the notifications table. read is true when readStatus is
 * "READ".
 */
public class Notification {

    private int id;
    private String content;
    private String sentBy;
    /**
     * When it was sent, from the sendDate column.
     */
    private Date date;
    /**
     * setReadStatus does not update read, and setRead does not update readStatus. Callers set both
     * so that read is true exactly when readStatus is "READ".
     */
    private String readStatus;
    private boolean read;

    public void setId(int id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

}
