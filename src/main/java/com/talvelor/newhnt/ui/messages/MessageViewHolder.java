/*
 * Plain holder of the text and image views that make up one message row.
 */
package com.talvelor.newhnt.ui.messages;

import android.widget.ImageView;
import android.widget.TextView;

class MessageViewHolder {
    public TextView messageBody;
    public TextView name;
    public TextView contractLabel;
    public TextView messageDate;
    public ImageView avatar;
}
