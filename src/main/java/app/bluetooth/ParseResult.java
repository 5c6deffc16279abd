/*
 * Holds a WeightData together with a leftover string, rest, and both are set through either
 * constructor.
 */
package app.bluetooth;

import model.WeightData;

class ParseResult {
    /**
     * Starts as an empty WeightData; only the two-argument constructor replaces it, even with
     * null.
     */
    WeightData weight = new WeightData();
    String rest;
    public ParseResult(String rest){
        this.rest = rest;
    }
    public ParseResult(WeightData weight, String rest){
        this.weight = weight;
        this.rest = rest;
    }
}
