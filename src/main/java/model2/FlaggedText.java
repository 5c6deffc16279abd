/*
 * Holds a boolean flag with a text that only the constructors set; the one-argument form uses an
 * empty string.
 */
package model2;

public class FlaggedText {
    private boolean flag;
    private String text;
    public FlaggedText(boolean flag) {
        this(flag,"");
    }

    public String getText() {
        return text;
    }

    public boolean isFlag() {
        return flag;
    }

    public FlaggedText(boolean flag, String text) {
        this.flag = flag;
        this.text = text;
    }
}
