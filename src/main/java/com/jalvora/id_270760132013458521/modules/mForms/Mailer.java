package com.jalvora.id_270760132013458521.modules.mForms;

/**
 * The mail header of a form sent with the "mail" action: the receiver, the sender and the subject,
 * taken from the forms module's settings. OutputBuilder.buildMailOutPut puts them first, so input
 * fields dedicated to "from" or "subject" can overwrite them.
 */
public class Mailer {

    private String to;
    private String from;
    private String subject;

    public Mailer(String to, String from, String subject) {
        this.to = to;
        this.from = from;
        this.subject = subject;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }
}
