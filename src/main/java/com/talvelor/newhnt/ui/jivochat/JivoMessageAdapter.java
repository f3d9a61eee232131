package com.talvelor.newhnt.ui.jivochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Jivo chat rows on the my_message / their_message layouts of the main chat.
 * JivoActivity clears messages directly and then refills the list through add().
 */
public class JivoMessageAdapter extends BaseAdapter {

    public List<JivoMessage> messages = new ArrayList<>();
    private final Context context;

    public JivoMessageAdapter(Context context) {
        this.context = context;
    }

    public void add(JivoMessage message) {
        messages.add(message);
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
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isMine() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JivoMessage message = messages.get(position);
        if (convertView == null) {
            int layout = message.isMine() ? R.layout.my_message : R.layout.their_message;
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.message_body)).setText(message.getText());
        // Not every row layout has these views.
        TextView date = convertView.findViewById(R.id.message_data);
        if (date != null) {
            date.setText(message.getDate());
        }
        View label = convertView.findViewById(R.id.contract_label);
        if (label != null) {
            label.setVisibility(View.GONE);
        }
        return convertView;
    }
}
