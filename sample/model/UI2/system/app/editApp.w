<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the runtime's edit-app page (edit-app-index-url, 编辑本地App on a native app folder): this machine has no app-packaging server, so the page only shows
     what the studio handed it (the native project's folder in targetPath). -->
<div xmlns="http://www.w3.org/1999/xhtml" xid="window" class="window">
	<title>编辑本地App</title>
	<h3>编辑本地App</h3>
	<p>打包服务器不可用：这里只显示工作室传来的参数。</p>
	<p id="params"></p>
	<script>document.getElementById("params").textContent = location.search;</script>
</div>
