/*
 * Static conversions: toRequest copies the kind and fields into the service's request type, and
 * toResult reads a JSON reply into a ReportResult.
 */
package model;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONObject;

/** Between the app's report types and those the report service sends and answers. */
public abstract class ReportConverter {
    public static DataReportRequest toRequest(ReportRequest request) {
        DataReportRequest req = new DataReportRequest();
        req.bizType = request.bizType;
        // The same map object is assigned rather than a copy, so later changes to the
        // ReportRequest's map also show in the request.
        req.bizData = request.data;
        return req;
    }

    /** The service's answer ({"success": ..., "data": ...}), or null when none came. */
    public static ReportResult toResult(JSONObject reply) {
        ReportResult result = new ReportResult();
        if (reply != null) {
            // A missing key gives false or null, so a reply without these fields reads as
            // unsuccessful with no data.
            result.success = reply.optBoolean("success");
            result.data = reply.optString("data", null);
        }
        return result;
    }
}
