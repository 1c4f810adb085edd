<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<ext name="remark" namespace="http://www.callavel.com/demo" owner="concept" type="String">
		<label language="zh_CN">备注</label>
	</ext>
</model>
