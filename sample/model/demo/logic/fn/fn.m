<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<fn name="demoOrderNo" category="演示" type="String" code-model="/demo/logic/code" code="DemoFn.orderNo">
		<label language="zh_CN">生成订单号</label>
		<parameter name="prefix" type="String"/>
	</fn>
</model>
