<?xml version="1.0" encoding="UTF-8"?>
<div xmlns="http://www.w3.org/1999/xhtml" component="$UI/system/components/justep/window/window" xid="window" class="window">
	<h3 xid="title">订单</h3>
	<p xid="info">订单流程的环节mainActivity的页面</p>
</div>
