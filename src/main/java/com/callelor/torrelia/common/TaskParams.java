/*
 * Collects the filters and paging values for a task list request. Type, status, orderBy, page,
 * pageSize and the search and locate strings belong to each instance, while the area, date range,
 * take range and price filters live in four static nested objects shared by every TaskParams. The
 * coordinate, radius, date and price accessors read and write those shared objects, and getArea,
 * getRange, getTakeRange and getPrice return them serialized to JSON, so a value set through one
 * instance shows up in all others.
 */
package com.callelor.torrelia.common;

import com.alvolio.android.open.tool.JsonUtils;

/**
 * 任务的参数设置
 */
public class TaskParams {

    /**
     * 创建一个params
     *
     * @return params
     */
    public static TaskParams create() {
        // Each call gives a new instance with page 1 and page size 10, but its filter objects are
        // still the shared static ones.
        return new TaskParams();
    }

    private int type;
    private int status;
    private int orderBy;
    /**
     * Paging starts at 1 and requests 10 entries per page unless changed.
     */
    private int page = 1;
    private int pageSize = 10;
    private String area = "";
    private String range = "";
    private String takeRange = "";
    private String price = "";
    private String task_search;
    private String locate_1;
    private String locate_2;
    private String locate_3;

    /**
     * Static, so replacing it with setAreaParams or changing it through setLongitude and similar
     * setters affects every instance.
     */
    private static Area areaParams = new Area();
    private static Range rangeParams = new Range();
    private static TakeRange takeRangeParams = new TakeRange();
    private static Price priceParams = new Price();

    public static Area getAreaParams() {
        return areaParams;
    }

    public static void setAreaParams(Area areas) {
        areaParams = areas;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getArea() {
        // Serializes the shared Area object rather than the area field, so the result reflects the
        // latest longitude, latitude and radius set on any instance.
        return JsonUtils.toJson(areaParams);
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getRange() {
        return JsonUtils.toJson(rangeParams);
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getTakeRange() {
        return JsonUtils.toJson(takeRangeParams);
    }

    public void setTakeRange(String takeRange) {
        this.takeRange = takeRange;
    }

    public String getPrice() {
        return JsonUtils.toJson(priceParams);
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public double getLongitude() {
        return areaParams.longitude;
    }

    public void setLongitude(double longitude) {
        // Writes into the shared Area object, not into this instance.
        areaParams.longitude = longitude;
    }

    public double getLatitude() {
        return areaParams.latitude;
    }

    public void setLatitude(double latitude) {
        areaParams.latitude = latitude;
    }

    public String getRadius() {
        return areaParams.radius;
    }

    public void setRadius(String radius) {
        areaParams.radius = radius;
    }

    public String getStartDate() {
        return rangeParams.start_date;
    }

    public void setStartDate(String startDate) {
        // Updates the shared Range object, which getRange then serializes.
        rangeParams.start_date = startDate;
    }

    public String getEndDate() {
        return rangeParams.end_date;
    }

    public void setEndDate(String endDate) {
        rangeParams.end_date = endDate;
    }

    public String getTakeStartDate() {
        return takeRangeParams.take_start;
    }

    public void setTakeStartDate(String takeStart) {
        // Stored in the shared TakeRange object behind getTakeRange.
        takeRangeParams.take_start = takeStart;
    }

    public String getTakeEndDate() {
        return takeRangeParams.take_end;
    }

    public void setTakeEndDate(String takeEnd) {
        takeRangeParams.take_end = takeEnd;
    }

    public String getMinPrice() {
        return priceParams.min;
    }

    public void setMinPrice(String min) {
        // Stored in the shared Price object, which getPrice serializes.
        priceParams.min = min;
    }

    public String getMaxPrice() {
        return priceParams.max;
    }

    public void setMaxPrice(String max) {
        priceParams.max = max;
    }

    public String getTask_search() {
        return task_search;
    }

    public void setTask_search(String task_search) {
        this.task_search = task_search;
    }

    public String getLocate_1() {
        return locate_1;
    }

    public void setLocate_1(String locate_1) {
        this.locate_1 = locate_1;
    }

    public String getLocate_2() {
        return locate_2;
    }

    public void setLocate_2(String locate_2) {
        this.locate_2 = locate_2;
    }

    public String getLocate_3() {
        return locate_3;
    }

    public void setLocate_3(String locate_3) {
        this.locate_3 = locate_3;
    }

    @Override
    public String toString() {
        // Lists the values one per line, with area, range and price rendered as JSON through their
        // getters.
        String sb = "type:" + type + "\n" +
                "status:" + status + "\n" +
                "area:" + getArea() + "\n" +
                "range:" + getRange() + "\n" +
                "orderBy:" + orderBy + "\n" +
                "page:" + page + "\n" +
                "price:" + getPrice() + "\n" +
                "task_search:" + getTask_search() + "\n" +
                "locate_1:" + getLocate_1() + "\n" +
                "locate_2:" + getLocate_2() + "\n" +
                "locate_3:" + getLocate_3();
        return sb;
    }

    /**
     * Coordinates default to 0 and the radius to an empty string until set.
     */
    public static class Area {
        public double longitude = 0;// 经度
        public double latitude = 0;// 纬度
        public String radius = "";// 半径
    }

    public static class Range {
        public String start_date = "";
        public String end_date = "";
    }

    public static class TakeRange {
        public String take_start = "";
        public String take_end = "";
    }

    /**
     * The fields are private, so code outside TaskParams reaches them only through the min and max
     * price getters and setters.
     */
    public static class Price {
        private String min = "";
        private String max = "";
    }
}
