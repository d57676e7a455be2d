/*
 * Immutable row of GlobalCanteenService.getHistory: the order date, the meal text followed by the
 * dish name when known, and the order's total price.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;

/**
 * One order of a diner's history: its date, meal and price.
 */
public class HistoryDto {

    private final Date date;
    private final String description;
    private final double price;

    public HistoryDto(Date date, String description, double price) {
        this.date = date;
        this.description = description;
        this.price = price;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }
}
