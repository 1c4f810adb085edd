<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<action name="queryOrderAction" global="false" procedure="demoQueryProcedure">
		<label language="zh_CN">查询订单</label>
		<permission name="range" type="String" value="DEMO_Order"/>
		<private name="dataModel" type="String" value="/demo/data"/>
		<private name="ksql" type="String" value="select o.*, c.fName as customerName from DEMO_Order o optional join DEMO_Customer c on o.fCustomer = c"/>
		<protected name="limit" type="Integer" value="20"/>
	</action>
	<action name="saveOrderAction" procedure="demoSaveProcedure">
		<label language="zh_CN">保存订单</label>
		<public name="data" type="Object" required="true"/>
		<private name="concept" type="String" value="DEMO_Order"/>
	</action>
</model>
