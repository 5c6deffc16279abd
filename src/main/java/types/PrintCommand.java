/*
 * Names the four content forms. fromString matches a name ignoring case, so "cpcl" gives CPCL,
 * while null or an unknown word such as "pdf" gives the caller's default.
 */
package types;

/**
 * The form of a print job's content: ESC/POS text, an image, SUNMI lines or CPCL.
 */
public enum PrintCommand {
    ESC,
    IMAGE,
    SUNMI,
    CPCL;

    /**
     * The command named by value, in any case, or defaultCommand when value names none.
     */
    public static PrintCommand fromString(String value, PrintCommand defaultCommand) {
        for (PrintCommand command : values()) {
            if (command.name().equalsIgnoreCase(value)) {
                return command;
            }
        }
        return defaultCommand;
    }
}
