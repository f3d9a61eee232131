package com.talvelor.newhnt.ui.jivochat;

import android.content.Context;

import com.talvelor.newhnt.ui.messages.MessageAdapter;

/**
 * Jivo chat rows, shown like the main chat's. JivoActivity clears messages directly and then refills
 * the list through add().
 */
public class JivoMessageAdapter extends MessageAdapter {
    public JivoMessageAdapter(Context context) {
        super(context);
    }
}
