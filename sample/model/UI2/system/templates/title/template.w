<?xml version="1.0" encoding="UTF-8"?>
<div xmlns="http://www.w3.org/1999/xhtml" component="$UI/system/components/callavel/window/window" xid="window" class="window">
	<h3 xid="title">标题</h3>
	<p xid="content">内容</p>
</div>
