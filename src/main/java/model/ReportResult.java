/*
 * The fields default to false and null, which is exactly what toResult leaves when no reply came.
 */
package model;

/** The server's answer to a report; not successful when none came. */
public class ReportResult {
    public boolean success;
    public String data;
}
