/*
 * Feeds a ListView with chat rows from an in-memory list, using two row layouts: my_message for
 * the user's own messages and their_message for the others. getItemViewType and getViewTypeCount
 * make the list recycle a row only into a row of the same kind, so getView can reuse the view
 * holder stored in its tag. When a message has a file URL, part of its text becomes a clickable
 * link to that file.
 */
package com.talvelor.newhnt.ui.messages;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat rows: the user's own messages use my_message, the others their_message. A message with a
 * file gets its "Файл: ..." line (or the whole text) as a link to the file.
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * Public, so callers can change the list directly; after doing so they must call
     * notifyDataSetChanged themselves, which add and setMessages already do.
     */
    public final List<Message> messages = new ArrayList<>();
    private final Context context;

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public void add(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    public void setMessages(List<Message> newMessages) {
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns: 0 for mine, 1 for
        // others.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isMine() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);
        MessageViewHolder holder;

        // Because of the view types, a recycled convertView always has the layout of the same kind
        // as this message, so its tag holds a matching holder.
        if (convertView == null) {
            int layout = message.isMine() ? R.layout.my_message : R.layout.their_message;
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new MessageViewHolder();
            holder.messageBody = convertView.findViewById(R.id.message_body);
            // name, contract_label, message_data and avatar may be missing from a layout, which is
            // why the date and label are null-checked below.
            holder.name = convertView.findViewById(R.id.name);
            holder.contractLabel = convertView.findViewById(R.id.contract_label);
            holder.messageDate = convertView.findViewById(R.id.message_data);
            holder.avatar = convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        String text = message.getText() != null ? message.getText() : "";
        if (message.getFileUrl() != null && !text.isEmpty()) {
            SpannableString linked = new SpannableString(text);
            // indexOf returns -1 when there is no "Файл: ", so the whole text becomes the link.
            // For "Отчёт\nФайл: a.pdf" the link runs from index 6 to the end.
            int start = Math.max(0, text.indexOf("Файл: "));
            linked.setSpan(new URLSpan(message.getFileUrl()), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.messageBody.setText(linked);
            holder.messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.messageBody.setText(text);
            // Clearing the movement method stops a recycled row that once held a link from still
            // handling taps.
            holder.messageBody.setMovementMethod(null);
        }

        if (holder.messageDate != null) {
            holder.messageDate.setText(message.getDate());
        }
        if (holder.contractLabel != null) {
            String label = message.getLabel();
            // An empty or null label hides the view; setText runs anyway so a recycled row does
            // not keep an old label.
            holder.contractLabel.setVisibility(label != null && !label.isEmpty() ? View.VISIBLE : View.GONE);
            holder.contractLabel.setText(label);
        }

        return convertView;
    }
}
