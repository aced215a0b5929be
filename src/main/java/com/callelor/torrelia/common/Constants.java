package com.callelor.torrelia.common;

public class Constants {

    /**
     * Name of the local database file. Renaming it points the app at a new, empty database.
     */
    public static String DB_NAME = "everyonewitnessed.db";

    /**
     * Every URL built from MAIN_ENGINE is concatenated when the class loads. Because these fields
     * are not final, reassigning MAIN_ENGINE afterwards leaves the derived URLs on the old host.
     * The system property torrelia.server, when set, takes the place of the given address, so that
     * runs and tests point the app at the stand-in server on this machine.
     */
    public static String MAIN_ENGINE = System.getProperty("torrelia.server", "https://api.company.example");


    //获取验证码url
    public static String getSmsCodeUrl = MAIN_ENGINE + "/api/sms/verify";
    //注册
    public static String registerUrl = MAIN_ENGINE + "/api/user/regist";
    //重置密码
    public static String resetPasswordUrl = MAIN_ENGINE + "/api/user/resetpwd";
    //登陆
    public static String loginUrl = MAIN_ENGINE + "/api/user/login";
    //修改用户信息
    public static String updateUserInfo = MAIN_ENGINE + "/api/user";

    //抢单列表
    public static String taskUrl = MAIN_ENGINE + "/api/task";
    //抢修单列表
    public static String fixUrl = MAIN_ENGINE + "/api/fix";

    //上传检测数据
    public static String uploadTaskUrl = MAIN_ENGINE + "/api/task/upload";
    /**
     * Repair-order counterpart of uploadTaskUrl. The other "fix" URLs mirror their task URLs in
     * the same way.
     */
    public static String uploadFixUrl = MAIN_ENGINE + "/api/fix/upload";
    //查看认证状态
    public static String authorizeUrl = MAIN_ENGINE + "/api/user/authorize";
    //获取任务状态
    public static String taskStateUrl = MAIN_ENGINE + "/api/task/state";
    //获取抢修任务状态
    public static String fixStateUrl = MAIN_ENGINE + "/api/fix/state";
    //查看余额
    public static String amountUrl = MAIN_ENGINE + "/api/user/amount";
    //提现
    public static String withdrawalUrl = MAIN_ENGINE + "/api/task/settlement";
    //记账记录
    public static String billingUrl = MAIN_ENGINE + "/api/user/billing";
    //消息列表
    public static String messageUrl = MAIN_ENGINE + "/api/user/message";
    //消息状态
    public static String messageStatusUrl = MAIN_ENGINE + "/api/user/message/status";
    //银行
    public static String banksUrl = MAIN_ENGINE + "/api/user/banks";
    //查看拒绝次数
    public static String rejectCountUrl = MAIN_ENGINE + "/api/user/reject/count";
    //查看抢修拒绝次数
    public static String rejectFixCountUrl = MAIN_ENGINE + "/api/user/reject/fix/count";

    //技术人员
    public static String servantUrl = MAIN_ENGINE + "/api/servant";
    //分派任务
    public static String assignUrl = MAIN_ENGINE + "/api/task/assign";
    public static String assignFixUrl = MAIN_ENGINE + "/api/fix/assign";

    //意见反馈
    public static String feedbackUrl = MAIN_ENGINE + "/api/user/feedback";
    //查看收入信息
    public static String finaceUrl = MAIN_ENGINE + "/api/user/finance";
    //审核标准
    public static String strategyUrl = MAIN_ENGINE + "/api/strategy";
    //帮助手册 (the documents host, like MAIN_ENGINE, gives way to the system property torrelia.server)
    public static String handbookUrl = System.getProperty("torrelia.server", "https://docs.company.example") + "/uistatic/监测员手册.pdf";
    //faq
    public static String fAQUrl = System.getProperty("torrelia.server", "https://docs.company.example") + "/uistatic/监测员FAQ.pdf";
    //帮助与客服
    public static String helpUrl = MAIN_ENGINE + "/api/help";
    //客户端版本
    public static String verUrl = MAIN_ENGINE + "/api/ver";
    //结算
    public static String settlementUrl = MAIN_ENGINE + "/api/task/settlement";
    //检测任务日历详情
    public static String taskCalendarUrl = MAIN_ENGINE + "/api/calendar";
    //抢修任务日历详情
    public static String fixCalendarUrl = MAIN_ENGINE + "/api/fix/calendar";
    //关于我们
    public static String aboutUsUrl = MAIN_ENGINE + "/aboutUs/aboutUs.php?v=4.3.9&os=android";
    //协议
    public static String agreementUrl = "https://api.company.example/api/agreement";
    //获取用户位置集合
    public static String getLocationList = MAIN_ENGINE + "/api/task/location";
    public static String getFixLocationList = MAIN_ENGINE + "/api/fix/location";
    //隐私协议
    public static String agreementPrivateUrl = System.getProperty("torrelia.server", "https://www.company.example") + "/privacy_h5.php";

    public static String setalias = MAIN_ENGINE + "/api/user/setalias";
    public static String payerlist = MAIN_ENGINE + "/api/user/payerlist";
    public static String contacts = MAIN_ENGINE + "/api/user/contacts";

    //上传错误
    public static String err = MAIN_ENGINE + "/api/err";
}
