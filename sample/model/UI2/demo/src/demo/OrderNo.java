/*
 * Prefixes the sequence with DEMO-, so next(7) returns DEMO-7.
 */
package demo;

/**
 * 演示模块的Java源码：订单号
 */
public class OrderNo {
	public static String next(int seq) {
		return "DEMO-" + seq;
	}
}
