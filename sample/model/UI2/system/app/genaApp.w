<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the runtime's generate-app page (the system module's packaging page, which hands the app to the
     app-packaging server): this machine has no such server, so the page only shows what the studio handed it. -->
<div xmlns="http://www.w3.org/1999/xhtml" xid="window" class="window">
	<title>生成app包</title>
	<h3>生成app包</h3>
	<p>打包服务器不可用：这里只显示工作室传来的参数。</p>
	<p id="params"></p>
	<script>document.getElementById("params").textContent = location.search;</script>
</div>
