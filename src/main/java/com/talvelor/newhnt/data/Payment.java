package com.talvelor.newhnt.data;

/**
 * One payment row of the billing report (the "row" element of the billing XML).
 */
public class Payment {
    public String date;
    public String descr;
    public String sum;

    // The date, description and sum cells; the caller adds the row number cell and the <tr>.
    @Override
    public String toString() {
        return "<td>" + date + "</td><td>" + descr + "</td><td>" + sum + "</td>";
    }
}
