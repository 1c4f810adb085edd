<?xml version="1.0" encoding="UTF-8"?>
<div xmlns="http://www.w3.org/1999/xhtml" component="$UI/system/components/callavel/window/window" xid="window" class="window">
</div>
