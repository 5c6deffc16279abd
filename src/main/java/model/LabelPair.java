/*
 * Mutable holder for two strings, set and read through accessors; both start null.
 */
package model;

public class LabelPair {

    private String first;
    private String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
