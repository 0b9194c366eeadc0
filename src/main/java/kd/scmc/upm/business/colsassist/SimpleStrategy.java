package kd.scmc.upm.business.colsassist;

/**
 * 不过滤：显示全部实体与字段
 */
public class SimpleStrategy extends DefaultSelectStrategy {
}
