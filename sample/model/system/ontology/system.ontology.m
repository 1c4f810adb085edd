<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<concept name="SA_Task">
		<label language="zh_CN">任务</label>
		<has-relation relation="sName"/>
		<has-relation relation="sLimitTime"/>
		<has-relation relation="sProcessTemplateID2"/>
		<has-relation relation="sExecuteMode"/>
		<has-relation relation="sPreemptMode"/>
		<has-relation relation="sEURL"/>
	</concept>
	<relation name="sName" data-type="String">
		<label language="zh_CN">任务标题</label>
	</relation>
	<relation name="sLimitTime" data-type="DateTime">
		<label language="zh_CN">限制时间</label>
	</relation>
	<relation name="sProcessTemplateID2" data-type="String">
		<label language="zh_CN">流程模板</label>
	</relation>
	<relation name="sExecuteMode" data-type="String">
		<label language="zh_CN">执行模式</label>
	</relation>
	<relation name="sPreemptMode" data-type="String">
		<label language="zh_CN">抢占模式</label>
	</relation>
	<relation name="sEURL" data-type="String">
		<label language="zh_CN">处理页面</label>
	</relation>
</model>
