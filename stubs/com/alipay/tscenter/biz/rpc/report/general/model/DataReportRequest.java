package com.alipay.tscenter.biz.rpc.report.general.model;

import java.util.Map;

/**
 * Stand-in for the Alipay security SDK's data-report request model: what rpc.ReportService sends,
 * the kind of report and its fields.
 */
public class DataReportRequest {
    public String bizType;
    public Map<String, String> bizData;
}
