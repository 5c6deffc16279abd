/*
 * Adapts the app's ReportRequest and ReportResult model to an RPC ReportService. report converts
 * the request, calls the service and converts the reply back, while logCollect passes its data
 * straight through. create builds the service and one shared instance on its first call with a
 * non-null context.
 */
package report;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import model.ReportConverter;
import model.ReportRequest;
import model.ReportResult;

import org.json.JSONException;

import rpc.ReportService;
import rpc.ReportServiceFactory;

public class ReportClient implements LogCallback {

    public static LogCallback instance;
    public static ReportService delegate;
    public static LogCallback create(Context context, String zoneId) {
       if (context == null) {
           return null;
       }
        // Later calls get the first instance back even with another zoneId, because the delegate
        // is built only once.
        if (instance == null) {
            delegate = ReportServiceFactory.create(context, zoneId);
            instance = new ReportClient();
        }
         return instance;
    }

    @Override
    public ReportResult report(ReportRequest request) throws InterruptedException {
        DataReportRequest req = ReportConverter.toRequest(request);
        return  ReportConverter.toResult(delegate.report(req));
    }

    @Override
    public boolean logCollect(String data) throws JSONException {
        return delegate.logCollect(data);
    }
}
