/*
 * Holds one counted report event and converts it to and from a single string record: count, name
 * and success flag, then optional data, joined by a fixed separator string. parse rebuilds an
 * event from such a record and serialize writes one. source and params are not part of the record,
 * so a parsed event has them null.
 */
package com.seldafen.ads.net;

import android.text.TextUtils;

import com.seldafen.ads.utils.Utils;

import java.util.Map;

public class ReportEvent {
    // 触发次数
    private int count;
    // 触发名称
    private String name;
    // 事件触发的数据
    private String data;
    private boolean success;
    private String source;
    private Map<String, String> params;

    public static ReportEvent parse(String reportEventRecord) {
        if (TextUtils.isEmpty(reportEventRecord)) {
            return null;
        }

        // String.split drops trailing empty parts, so a record serialized without data splits into
        // exactly three parts and data stays null. Data that contains the separator is cut at its
        // first occurrence, since only the fourth part is kept.
        String[] split_data = reportEventRecord.split("tencent_ads_reportevent");
        if (split_data.length < 3) {
            return null;
        }

        ReportEvent retReportEvent = new ReportEvent();
        // A count that Utils.isNumeric rejects leaves count at 0 instead of failing the parse.
        if (Utils.isNumeric(split_data[0])) {
            retReportEvent.count = Integer.parseInt(split_data[0]);
        }
        retReportEvent.name = split_data[1];
        retReportEvent.success = "true".equals(split_data[2]);
        if (split_data.length > 3) {
            retReportEvent.data = split_data[3];
        }
        return retReportEvent;
    }

    public void incrementCount() {
        count++;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setName(String name) { this.name = name; }

    public String getSource() {
        return source;
    }

    public String getData() { return data; }

    public int getCount() { return count; }

    public String getName() { return name; }

    public boolean isSuccess() { return success; }

    public String serialize() {
        StringBuilder reportEventRecord = new StringBuilder();
        reportEventRecord.append(count);
        reportEventRecord.append("tencent_ads_reportevent");
        reportEventRecord.append(name);
        reportEventRecord.append("tencent_ads_reportevent");
        reportEventRecord.append(success);
        reportEventRecord.append("tencent_ads_reportevent");

        if (!TextUtils.isEmpty(data)) {
            reportEventRecord.append(data);
        }
        return reportEventRecord.toString();
    }

    public Map<String, String> getParams() {
        return this.params;
    }
}
