package com.talvelor.newhnt.ui.jivochat;

/**
 * One Jivo chat message; mine is true for a message from this user.
 */
public class JivoMessage {
    private final String text;
    private final String date;
    private final boolean mine;

    public JivoMessage(String text, String date, boolean mine) {
        this.text = text;
        this.date = date;
        this.mine = mine;
    }

    public String getText() { return text; }

    public String getDate() { return date; }

    public boolean isMine() { return mine; }
}
