<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<process name="orderProcess" start="start" end="finish">
		<label language="zh_CN">订单流程</label>
		<place name="start"/>
		<place name="finish"/>
		<business-activity name="approveActivity">
			<label language="zh_CN">审批订单</label>
			<input name="x" unit="start"/>
			<output name="x" unit="finish"/>
			<has-action action="queryOrderAction" access-permission="public"/>
			<has-action action="saveOrderAction" access-permission="public"/>
			<execute-rule condition="true" task-assign-mode="singleness"/>
		</business-activity>
		<arc from="start" to="approveActivity"/>
		<arc from="approveActivity" to="finish"/>
		<static-activity name="mainActivity">
			<label language="zh_CN">订单</label>
			<has-action action="queryOrderAction" access-permission="public"/>
		</static-activity>
	</process>
</model>
