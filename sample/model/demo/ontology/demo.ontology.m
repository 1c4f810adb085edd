<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<concept name="DEMO_Customer">
		<label language="zh_CN">客户</label>
		<has-relation relation="fName" required="true"/>
		<has-relation relation="fCode" unique="true"/>
	</concept>
	<concept name="DEMO_Order">
		<label language="zh_CN">订单</label>
		<has-relation relation="fNo" required="true" size="32"/>
		<has-relation relation="fCustomer"/>
		<has-relation relation="fAmount"/>
		<has-relation relation="fCreateTime"/>
	</concept>
	<relation name="fName" data-type="String" size="100">
		<label language="zh_CN">名称</label>
	</relation>
	<relation name="fCode" data-type="String" size="32">
		<label language="zh_CN">编码</label>
	</relation>
	<relation name="fNo" data-type="String" size="64">
		<label language="zh_CN">单号</label>
	</relation>
	<relation name="fCustomer" data-type="DEMO_Customer">
		<label language="zh_CN">客户</label>
	</relation>
	<relation name="fAmount" data-type="Decimal" size="18" scale="2">
		<label language="zh_CN">金额</label>
	</relation>
	<relation name="fCreateTime" data-type="DateTime">
		<label language="zh_CN">创建时间</label>
	</relation>
</model>
