/*
 * One implementation must answer two calls: report, which may block until it is interrupted, and
 * logCollect, whose JSON handling may throw.
 */
package report;

import model.ReportRequest;
import model.ReportResult;

import org.json.JSONException;

/**
 * Where reports and collected logs go (ReportClient; LogUploader hands it each finished log).
 */
public interface LogCallback {
    ReportResult report(ReportRequest request) throws InterruptedException;

    /** True when the log was taken, so that its file may be deleted. */
    boolean logCollect(String data) throws JSONException;
}
