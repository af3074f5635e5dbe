package com.valvalix.mean;

/**
 * 广告条一侧的日志名，与 QuMiOfLog 相同
 */
public class QuMiLog extends QuMiOfLog {
}
