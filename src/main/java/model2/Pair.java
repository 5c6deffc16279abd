/*
 * Mutable holder for two strings; both stay null until their setters are called.
 */
package model2;

public class Pair {
    private String first,second;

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
