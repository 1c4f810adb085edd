<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for a property editor page of the runtime, which the studio opens through XuiService.openPage for a
     property-editor with a url: shows the property's value and hands the edited value back to the studio (its
     /xuiajax.do on the port it handed over), which closes the page and sets the property. -->
<div xmlns="http://www.w3.org/1999/xhtml" xid="window" class="window">
	<title>属性编辑</title>
	<p id="name"></p>
	<p><input id="value"/></p>
	<p><button id="ok">确定</button></p>
	<script>
		var query = new URLSearchParams(location.search), params = JSON.parse(query.get("params"));
		document.getElementById("name").textContent = params.propName;
		document.getElementById("value").value = params.propValue || "";
		document.getElementById("ok").onclick = function() {
			var xhr = new XMLHttpRequest();
			xhr.open("POST", "http://127.0.0.1:" + query.get("port") + "/xuiajax.do");
			xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
			xhr.send("params=" + encodeURIComponent(JSON.stringify({ className: "com.callavel.designer.service.XuiService",
				methodName: "returnValue", pageId: query.get("pageId"), returnValue: document.getElementById("value").value })));
		};
	</script>
</div>
