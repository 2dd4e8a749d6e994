package com.galdanix.main.entitys;

/**
 * A product offered for payment (API.getProduct). Selected is local state: which product the
 * reward screen has picked.
 */
public class PayProductInfo {
    private String Id;
    private String Title;
    private String Icon;
    /**
     * Price in yuan as the backend sends it, e.g. "6.00".
     */
    private String Price;
    private transient boolean selected;

    public String getId() {
        return Id;
    }

    public String getTitle() {
        return Title;
    }

    public String getIcon() {
        return Icon;
    }

    public String getPrice() {
        return Price;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
