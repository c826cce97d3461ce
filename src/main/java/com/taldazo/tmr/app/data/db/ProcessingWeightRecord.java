/*
 * Plain holder for one row of processing_weight_records, with public fields filled by
 * ProcessingWeightDao.readRecord and the string values it stores in record_type and phase.
 */
package com.taldazo.tmr.app.data.db;

public class ProcessingWeightRecord {
    public static final String TYPE_START = "start";
    public static final String TYPE_END = "end";
    public static final String TYPE_PROCESS = "process";

    public static final String PHASE_SHANG = "上料";
    public static final String PHASE_XIA = "下料";
    public static final String PHASE_JIAOBAN = "搅拌";

    public long id;
    public String rlid;
    public String mxid;
    public double weight;
    public String recordType;
    public String phase;
    public String rlrq;
    public boolean isValid;
    public boolean uploaded;
    public long createdAt;
}
