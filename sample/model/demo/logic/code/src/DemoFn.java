/**
 * 演示模块的函数代码：fn.m的demoOrderNo(DemoFn.orderNo)
 */
public class DemoFn {

	/**
	 * Appends the current epoch milliseconds to prefix, so calls within the same millisecond
	 * return the same text.
	 */
	public static String orderNo(String prefix){
		return prefix + System.currentTimeMillis();
	}
}
