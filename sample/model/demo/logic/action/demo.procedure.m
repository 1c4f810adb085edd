<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<procedure name="demoQueryProcedure" code-model="/demo/logic/code" code="DemoProcedure.query">
		<label language="zh_CN">查询</label>
		<parameter name="dataModel" type="String"/>
		<parameter name="ksql" type="String"/>
		<parameter name="limit" type="Integer"/>
	</procedure>
	<procedure name="demoSaveProcedure" code-model="/demo/logic/code" code="DemoProcedure.save">
		<label language="zh_CN">保存</label>
		<parameter name="concept" type="String"/>
		<parameter name="data" type="Object"/>
	</procedure>
</model>
