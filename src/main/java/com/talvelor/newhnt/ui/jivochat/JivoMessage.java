package com.talvelor.newhnt.ui.jivochat;

import com.talvelor.newhnt.ui.messages.Message;

/**
 * One Jivo chat message (a chat message without a file); mine is true for a message from this user.
 */
public class JivoMessage extends Message {
    public JivoMessage(String text, String date, boolean mine) {
        super(text, date, mine, null, null);
    }
}
