<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<action name="queryOrderAction" global="false" procedure="demoQueryProcedure">
		<label language="zh_CN">查询订单</label>
		<permission name="range" type="String" value="DEMO_Order"/>
		<public name="condition" type="String" value=""/>
		<protected name="limit" type="Integer" value="20"/>
		<private name="concept" type="String" value="DEMO_Order"/>
	</action>
	<action name="saveOrderAction" procedure="demoSaveProcedure">
		<label language="zh_CN">保存订单</label>
		<public name="data" type="Object" required="true"/>
		<private name="concept" type="String" value="DEMO_Order"/>
	</action>
</model>
