/*
 * Feeds a RecyclerView a flat list that mixes section headers with tariff cards. setItems replaces
 * the adapter's own list. getItemViewType maps each item's type to one of two view types,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to that
 * holder. Pressing a card's change button passes its tariff to the listener given to the
 * constructor.
 */
package com.talvelor.newhnt.ui.tariff;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.newhnt.R;

import java.util.ArrayList;
import java.util.List;

public class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the tariff whose change button was pressed.
     */
    public interface OnTariffClickListener {
        void onTariffClick(TariffModels.Tariff tariff);
    }

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the two must
     * stay distinct.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_TARIFF = 1;

    /**
     * The adapter's own list: setItems copies into it, so later changes to the caller's list do
     * not reach the adapter.
     */
    private final List<TariffModels.TariffListItem> items = new ArrayList<>();
    private final OnTariffClickListener listener;

    public TariffAdapter(OnTariffClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument simply empties the list; notifyDataSetChanged then rebinds every visible
     * row.
     */
    public void setItems(List<TariffModels.TariffListItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        TariffModels.TariffListItem item = items.get(position);
        // Any type other than HEADER is treated as a tariff, so such items must return a non-null
        // getTariff(), because the tariff holder's bind reads it without a null check.
        return item.getType() == TariffModels.TariffListItem.Type.HEADER
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_TARIFF;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the two view type codes reach here; anything other than the header code inflates a
        // tariff card.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_tariff_header, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_tariff, parent, false);
        return new TariffViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TariffModels.TariffListItem item = items.get(position);
        // Dispatches on the holder's class, which onCreateViewHolder chose from the same item's
        // view type.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(item);
        } else if (holder instanceof TariffViewHolder) {
            ((TariffViewHolder) holder).bind(item.getTariff(), listener);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shows a section title and description taken from a header item.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textSectionTitle);
            descriptionView = itemView.findViewById(R.id.textSectionDescription);
        }

        void bind(TariffModels.TariffListItem item) {
            titleView.setText(item.getSectionTitle());
            descriptionView.setText(item.getSectionDescription());
        }
    }

    /**
     * Caches the card's child views once, so binding only sets their contents.
     */
    static class TariffViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView speedView;
        private final TextView priceView;
        private final TextView descriptionView;
        private final TextView badgeView;
        private final TextView conditionsView;
        private final Button changeButton;

        TariffViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textTariffName);
            speedView = itemView.findViewById(R.id.textTariffSpeed);
            priceView = itemView.findViewById(R.id.textTariffPrice);
            descriptionView = itemView.findViewById(R.id.textTariffShortDescription);
            badgeView = itemView.findViewById(R.id.textTariffBadge);
            conditionsView = itemView.findViewById(R.id.textTariffConditions);
            changeButton = itemView.findViewById(R.id.buttonChangeTariff);
        }

        /**
         * Holders are recycled, so every optional view has its visibility set in both directions;
         * otherwise a hidden field could stay hidden, or a stale value show, on a reused card.
         */
        void bind(TariffModels.Tariff tariff, OnTariffClickListener listener) {
            String displayName = tariff.getName();
            if (displayName == null || displayName.isEmpty()) {
                // A null or empty name falls back to the id, e.g. id 7 gives "Тариф #7".
                displayName = "Тариф #" + tariff.getId();
            }
            nameView.setText(displayName);

            String speed = tariff.getSpeed();
            // Trimming hides a speed that is only whitespace.
            if (speed != null && !speed.trim().isEmpty()) {
                speedView.setVisibility(View.VISIBLE);
                speedView.setText("Скорость: " + speed);
            } else {
                speedView.setVisibility(View.GONE);
            }

            double priceValue = tariff.getPrice();
            String currency = tariff.getCurrency() != null ? tariff.getCurrency() : "₽/мес";
            // "%.0f" rounds to whole units, so a price of 499.9 with no currency shows "500
            // ₽/мес".
            String priceText = String.format("%.0f %s", priceValue, currency);
            priceView.setText(priceText);

            descriptionView.setText(tariff.getShortDescription() != null ? tariff.getShortDescription() : "");

            // Unlike speed, the badge is not trimmed, so a whitespace-only badge stays visible.
            if (tariff.getBadge() != null && !tariff.getBadge().isEmpty()) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(tariff.getBadge());
            } else {
                badgeView.setVisibility(View.GONE);
            }

            List<String> conditions = tariff.getConditions();
            if (conditions != null && !conditions.isEmpty()) {
                conditionsView.setVisibility(View.VISIBLE);
                // Each condition appears on its own line.
                String joined = TextUtils.join("\n", conditions);
                conditionsView.setText(joined);
            } else {
                conditionsView.setVisibility(View.GONE);
            }

            // A blocked tariff gets a disabled button at half opacity. The click handler is set
            // again on each bind, so a recycled holder reports the tariff it currently shows.
            changeButton.setEnabled(!tariff.isBlock());
            changeButton.setAlpha(tariff.isBlock() ? 0.5f : 1f);
            changeButton.setOnClickListener(v -> {
                // A null listener is allowed; clicks then do nothing.
                if (listener != null) {
                    listener.onTariffClick(tariff);
                }
            });
        }
    }
}
