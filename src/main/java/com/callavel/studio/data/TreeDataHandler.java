/*
 * Callback applied to DataRecord objects, one per excute call, with the caller driving the
 * traversal.
 */
package com.callavel.studio.data;

/***
 * 递归遍历树的接口需要外部实现，按照自己需求添加逻辑
 */
public interface TreeDataHandler {

	void excute(DataRecord dr);

}
