/*
 * Short two-letter codes that identify each metric type on the wire, plus the subset that
 * Metric.isFastSend reports as fast-send. Metrics are matched to these codes by string equality,
 * so each code must stay unique. Two constants sharing a value would be indistinguishable to
 * isFastSend and to anything else comparing codes.
 */
package com.eltenix.core.data.metrics;

public class MetricConsts {

    /**
     * Game session report code. It is included in fastSendMetrics.
     */
    public static final String GameSession = "gs";

    /**
     * Tutorial phases report.
     */
    public static final String Tutorial = "tr";

    /**
     * Social service connect report.
     */
    public static final String SocialConnect = "sc";

    /**
     * "Social post" report.
     */
    public static final String SocialPost = "sp";

    /**
     * Real payment(RMS) report.
     */
    public static final String RealPayment = "rp";

    /**
     * In-game purchase report.
     */
    public static final String InGamePurchase = "ip";

    /**
     * Currency accrual report.
     */
    public static final String CurrencyAccrual = "ca";

    /**
     * Custom event report.
     */
    public static final String CustomEvent = "ce";

    /**
     * User information report for People Analytics.
     */
    public static final String UserInfo = "ui";

    /**
     * Device information report.
     */
    public static final String DeviceInfo = "di";

    /**
     * Application information report.
     */
    public static final String ApplicationInfo = "ai";

    /**
     * Age group value for People Analytics.
     */
    public static final String Age = "ag";

    /**
     * Cheater flag report.
     */
    public static final String Cheater = "ch";

    /**
     * Gender value for People Analytics.
     */
    public static final String Gender = "gr";

    /**
     * Location information report.
     */
    public static final String Location = "cr";

    /**
     * Push notification was opened.
     */
    public static final String PushOpened = "po";

    /**
     * Push service notification was received.
     */
    public static final String PushReceived = "pr";

    /**
     * Push token was received.
     */
    public static final String PushToken = "pt";

    /**
     * User information report for People Analytics.
     */
    public static final String SelfInfo = "si";

    /**
     * List of the installed applications report.
     */
    public static final String ApplicationsList = "al";

    /**
     * Banner show event.
     */
    public static final String BannerShow = "bs";

    /**
     * Banner clicked event.
     */
    public static final String BannerClick = "bc";

    /**
     * Facebook detailed info
     */
    public static final String FacebookInfo = "fb";

    /**
     * Install report code. It is not in the fast-send list.
     */
    public static final String Install = "it";

    /**
     * People analytics report.
     */
    public static final String People = "pl";

    /**
     * Referral report.
     */
    public static final String Referral = "rf";

    /**
     * Progression event report.
     */
    public static final String ProgressionEvent = "pe";

    /**
     * Session start report code. It is included in fastSendMetrics.
     */
    public static final String SessionStart = "ss";

    /**
     * User engagement report code. It is not in the fast-send list.
     */
    public static final String UserEngagement = "ue";

    /**
     * Codes for which Metric.isFastSend returns true: real payment, game session, the three push
     * codes and session start. Adding a code here changes isFastSend for every metric carrying
     * that code.
     */
    public static final String[] fastSendMetrics = new String[]{ MetricConsts.RealPayment,
                                                                 MetricConsts.GameSession,
                                                                 MetricConsts.PushOpened,
                                                                 MetricConsts.PushReceived,
                                                                 MetricConsts.PushToken,
                                                                 MetricConsts.SessionStart,
                                                                 };
}
