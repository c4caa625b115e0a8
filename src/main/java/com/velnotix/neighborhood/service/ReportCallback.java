package com.velnotix.neighborhood.service;

/**
 * 统计上报结果回调
 */
interface ReportCallback {
    void onReportResult(boolean result);
}
