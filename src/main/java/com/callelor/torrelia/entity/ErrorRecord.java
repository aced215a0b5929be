/*
 * A LitePal-backed record of one failed operation plus a snapshot of the device at that moment. It
 * stores what was attempted, when it ran, when it was uploaded, the server response, and hardware,
 * memory, disk and network figures. Extending LitePalSupport lets instances be saved and queried
 * as table rows. The accessors only read and write fields; nothing here fills them, measures
 * memory or formats times.
 */
package com.callelor.torrelia.entity;

import org.litepal.crud.LitePalSupport;

public class ErrorRecord extends LitePalSupport {
    /**
     * No getter or setter is defined for id in this class.
     */
    private Long id;
    /**
     * op_type and op_content describe the operation as plain strings; this class gives them no
     * fixed set of values.
     */
    private String op_type;
    private String op_content;
    /**
     * Both times are plain strings in whatever format the writer chose, and nothing here parses or
     * compares them.
     */
    private String exc_time;
    private String upload_time;
    /**
     * Holds the server's reply text as given, with no parsing.
     */
    private String response;

    /**
     * This combined device string is stored separately from the individual brand, model, ver, os
     * and netop fields.
     */
    private String device_info;
    //设备品牌
    private String brand;
    //设备型号
    private String model;
    /**
     * ver is a free-form string kept exactly as set.
     */
    private String ver;
    //网络运营商
    private String netop;
    //操作系统
    private String os;
    //剩余内存
    private long free;
    //总内存
    private long mem;
    //已用内存
    private long mem_used;
    //进程数目
    private long process_num;
    //磁盘总空间
    private long total_size;
    //网络信息
    private String netinfo;

    public String getOp_type() {
        return op_type;
    }

    public void setOp_type(String op_type) {
        this.op_type = op_type;
    }

    public String getOp_content() {
        return op_content;
    }

    public void setOp_content(String op_content) {
        this.op_content = op_content;
    }

    public String getExc_time() {
        return exc_time;
    }

    public void setExc_time(String exc_time) {
        this.exc_time = exc_time;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getDevice_info() {
        return device_info;
    }

    public void setDevice_info(String device_info) {
        this.device_info = device_info;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNetop() {
        return netop;
    }

    public void setNetop(String netop) {
        this.netop = netop;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Returns the stored number unchanged; the unit of free, mem and mem_used is whatever the
     * writer used, since no conversion happens here.
     */
    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

    public long getMem() {
        return mem;
    }

    public void setMem(long mem) {
        this.mem = mem;
    }

    public long getMem_used() {
        return mem_used;
    }

    public void setMem_used(long mem_used) {
        this.mem_used = mem_used;
    }

    public long getProcess_num() {
        return process_num;
    }

    public void setProcess_num(long process_num) {
        this.process_num = process_num;
    }

    /**
     * Like the memory figures, the disk total is a raw long with no unit conversion.
     */
    public long getTotal_size() {
        return total_size;
    }

    public void setTotal_size(long total_size) {
        this.total_size = total_size;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }


    public String getNetinfo() {
        return netinfo;
    }

    public void setNetinfo(String netinfo) {
        this.netinfo = netinfo;
    }

}
