<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the runtime's portal login page (the portal's entry that Start Mobile Emulator opens in the emulator):
     this machine has no portal, so the page only shows the login form; signing in goes nowhere. -->
<div xmlns="http://www.w3.org/1999/xhtml" xid="window" class="window">
	<title>登录</title>
	<h3>登录</h3>
	<p>用户名 <input id="username"/></p>
	<p>密码 <input id="password" type="password"/></p>
	<p><button>登录</button></p>
</div>
