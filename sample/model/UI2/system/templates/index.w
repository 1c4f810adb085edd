<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the runtime's template page of the new-W wizard (NewWFileWizardDialog, studio.xml template-index-url):
     the user picks a template of system/templates and names the file; the studio (its /xuiajax.do on the port it
     handed over) writes the .w into targetPath and opens it. -->
<div xmlns="http://www.w3.org/1999/xhtml" xid="window" class="window">
	<title>新建W文件</title>
	<h3>新建W文件</h3>
	<p>模板：<select id="template">
		<option value="/system/templates/blank/template.w">空白窗体</option>
		<option value="/system/templates/title/template.w">标题和内容</option>
	</select></p>
	<p>文件名：<input id="fileName" value="newWindow"/>.w</p>
	<p><button id="ok">确定</button> <span id="msg"></span></p>
	<script>
		var query = new URLSearchParams(location.search);
		document.getElementById("ok").onclick = function() {
			var params = { className: "com.callavel.designer.template.TemplateService", methodName: "newW",
				javaModelPath: "/system/templates/common", targetPath: query.get("targetPath"),
				template: document.getElementById("template").value, fileName: document.getElementById("fileName").value };
			var xhr = new XMLHttpRequest();
			xhr.open("POST", "http://127.0.0.1:" + query.get("port") + "/xuiajax.do");
			xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
			xhr.onload = function() { document.getElementById("msg").textContent = JSON.parse(xhr.responseText).$data; };
			xhr.send("params=" + encodeURIComponent(JSON.stringify(params)));
		};
	</script>
</div>
