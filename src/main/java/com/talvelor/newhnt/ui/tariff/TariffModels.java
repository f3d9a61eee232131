/*
 * Plain data holders for the tariff screens. Tariff holds one tariff's fields, TariffSection
 * groups tariffs under a title and description, and TariffListItem is one row of a flat list that
 * is either a section header or a single tariff. The types only store values through getters and
 * setters; none of them validates or computes anything.
 */
package com.talvelor.newhnt.ui.tariff;

import java.util.ArrayList;
import java.util.List;

/**
 * Models of the tariff list: a tariff, a section of tariffs and one row of the list.
 */
public class TariffModels {

    /**
     * Mutable bean whose fields start at Java defaults (null, 0, false) until a setter runs.
     */
    public static class Tariff {
        private int id;
        private int typeId;
        private String name;
        private String nameWeb;
        private String speed;
        /**
         * The price is a double and its currency a separate string; formatting them together is
         * left to the caller.
         */
        private double price;
        private String currency;
        private String description;
        private String shortDescription;
        private boolean popular;
        private String badge;
        private boolean block;
        private String recommend;
        /**
         * Feature and condition lists are stored as given, not copied, so later changes to the
         * caller's list show through here.
         */
        private List<String> features;
        private List<String> conditions;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }

        public void setTypeId(int typeId) { this.typeId = typeId; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getNameWeb() { return nameWeb; }
        public void setNameWeb(String nameWeb) { this.nameWeb = nameWeb; }

        public String getSpeed() { return speed; }
        public void setSpeed(String speed) { this.speed = speed; }

        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }

        public String getCurrency() { return currency; }
        public void setCurrency(String currency) { this.currency = currency; }

        public void setDescription(String description) { this.description = description; }

        public String getShortDescription() { return shortDescription; }
        public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }

        public void setPopular(boolean popular) { this.popular = popular; }

        public String getBadge() { return badge; }
        public void setBadge(String badge) { this.badge = badge; }

        public boolean isBlock() { return block; }
        public void setBlock(boolean block) { this.block = block; }

        public void setRecommend(String recommend) { this.recommend = recommend; }

        public void setFeatures(List<String> features) { this.features = features; }

        public List<String> getConditions() { return conditions; }
        public void setConditions(List<String> conditions) { this.conditions = conditions; }
    }

    /**
     * A titled group of tariffs.
     */
    public static class TariffSection {
        private String title;
        private String description;
        /**
         * The list starts empty and setTariffs turns null into a new empty list, so getTariffs
         * never returns null and can be iterated without a check.
         */
        private List<Tariff> tariffs = new ArrayList<>();

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        /**
         * Returns the live list, so adding to it changes the section itself.
         */
        public List<Tariff> getTariffs() { return tariffs; }
        public void setTariffs(List<Tariff> tariffs) { this.tariffs = tariffs != null ? tariffs : new ArrayList<>(); }
    }

    /**
     * One row of a flat list built from sections. Which fields matter depends on the type: a
     * HEADER uses the section title and description, a TARIFF uses the tariff. Nothing here
     * enforces this, so fields the creator does not set stay null.
     */
    public static class TariffListItem {
        public enum Type { HEADER, TARIFF }

        /**
         * The type is fixed when the row is built; the other fields can be set afterwards.
         */
        private final Type type;
        private String sectionTitle;
        private String sectionDescription;
        private Tariff tariff;

        public TariffListItem(Type type) {
            this.type = type;
        }

        public Type getType() { return type; }

        public String getSectionTitle() { return sectionTitle; }
        public void setSectionTitle(String sectionTitle) { this.sectionTitle = sectionTitle; }

        public String getSectionDescription() { return sectionDescription; }
        public void setSectionDescription(String sectionDescription) { this.sectionDescription = sectionDescription; }

        public Tariff getTariff() { return tariff; }
        public void setTariff(Tariff tariff) { this.tariff = tariff; }
    }
}
