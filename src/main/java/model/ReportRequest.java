/*
 * A mutable report holder whose field map starts empty, so callers can put fields without creating
 * the map.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/** A report to send: its kind and its fields. */
public class ReportRequest {
    public String bizType;
    public Map<String, String> data = new HashMap<>();
}
