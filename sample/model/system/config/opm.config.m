<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<config name="orgKind">
		<item name="ogn">
			<label language="zh_CN">机构</label>
		</item>
		<item name="dpt">
			<label language="zh_CN">部门</label>
		</item>
		<item name="pos">
			<label language="zh_CN">岗位</label>
		</item>
		<item name="psm">
			<label language="zh_CN">人员</label>
		</item>
	</config>
</model>
