/*
 * Parses weights from text into doubles and marks the reading valid only when all three parse;
 * toJsObject hands the numbers and the unit to the page.
 */
package model;

import cc.dormerex.lib_webview.JSObject;

/**
 * One reading of a scale: gross, tare and net weight and the unit the scale sent (null when it
 * sent none). A reading whose numbers do not parse, and the empty reading, are not valid.
 */
public class WeightData {
    private double gross;
    private double tare;
    private double net;
    private String unit;
    private boolean valid;

    /**
     * Leaves every number at 0 and valid false: this is the empty reading.
     */
    public WeightData() {
    }

    public WeightData(String gross, String tare, String net) {
        try {
            this.gross = Double.parseDouble(gross);
            this.tare = Double.parseDouble(tare);
            this.net = Double.parseDouble(net);
            // Set only after all three parse. If a later value fails, the earlier fields keep
            // their parsed values but the reading stays invalid.
            this.valid = true;
        } catch (NumberFormatException e) {
            this.valid = false;
        }
    }

    /**
     * A single weight, such as "+0012.345" or "-12.50": gross and net are that weight, tare is 0.
     */
    public static WeightData parse(String weight) {
        // parseDouble accepts a leading sign and leading zeros, so "+0012.345" becomes 12.345.
        return new WeightData(weight, "0", weight);
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * {gross, tare, net, unit} as the page gets them.
     */
    public JSObject toJsObject() {
        JSObject result = new JSObject();
        // Invalid readings are converted too, carrying whatever numbers were parsed.
        result.put("gross", gross);
        result.put("tare", tare);
        result.put("net", net);
        result.put("unit", unit);
        return result;
    }
}
