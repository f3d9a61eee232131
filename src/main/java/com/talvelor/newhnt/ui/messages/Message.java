package com.talvelor.newhnt.ui.messages;

/**
 * One chat message. mine is true for a message sent by this user; fileUrl and fileName are set
 * when a file is attached; label is an optional caption shown with the message.
 */
public class Message {
    private final String text;
    private final String date;
    private final boolean mine;
    private final String fileUrl;
    private final String fileName;
    private final String label;

    public Message(String text, String date, boolean mine, String fileUrl, String fileName) {
        this(text, date, mine, fileUrl, fileName, null);
    }

    public Message(String text, String date, boolean mine, String fileUrl, String fileName, String label) {
        this.text = text;
        this.date = date;
        this.mine = mine;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.label = label;
    }

    public String getText() { return text; }

    public String getDate() { return date; }

    public boolean isMine() { return mine; }

    public String getFileUrl() { return fileUrl; }

    public String getLabel() { return label; }
}
