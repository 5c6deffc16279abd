/*
 * A checked exception that carries only a message, passed unchanged to Exception.
 */
package errors;

/**
 * A printer failure whose message is meant for the user. PrinterPort does not retry it and does
 * not report it to Sentry.
 */
public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
