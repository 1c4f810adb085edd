package com.callavel.studio.ui.editors.xui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Title: 基础对话框</p>
 * <p>Description: 对话框基类，之所有这样设计，是为了结果数据的返回。</p>
 *
 */
public class BaseSelectorDialog extends Dialog {
	/** 返回数据 */
	private List returnData = new ArrayList();
	private List unSelectedData = new ArrayList();
	
	/**
	 * 构造函数
	 * @param parentShell 父Shell
	 */
	protected BaseSelectorDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * 增加返回的数据对象
	 * @param obj 选中的对象
	 */
	public void addData(Object obj){
		returnData.add(obj);
	}
	
	/**
	 * 设置返回数据
	 * @param returnData 用户选择的数据对象
	 */
	public void setData(List returnData){
		this.returnData = returnData;
	}

	/**
	 * 获取用户设置的返回数据
	 * @return 用户选择的数据对象
	 */
	public List getReturnData(){
		return returnData;
	}
	
	/**
	 * 清除返回的数据
	 */
	public void clearReturnData(){
		this.returnData.clear();
	}
	
	/**
	 * 获取非用户选择的数据
	 * @return 用户未选择的数据对象
	 */
	public List getUnSelectedData() {
		return unSelectedData;
	}

	/**
	 * 设置非用户选择的数据
	 * @param unSelectedData 用户非选择的数据对象
	 */
	public void setUnSelectedData(List unSelectedData) {
		this.unSelectedData = unSelectedData;
	}

	/**
	 * 增加非用户选择的数据
	 * @param obj 用户未选择的对象
	 */
	public void addUnSelectedData(Object obj){
		if(!returnData.contains(obj)){
			unSelectedData.add(obj);
		}
	}
	/**
	 * 清除非用户返回的数据
	 */
	public void clearUnSelectedData(){
		this.unSelectedData.clear();
	}	
}
