<?xml version="1.0" encoding="utf-8"?>
<model xmlns="http://www.callavel.com/model">
	<config name="dataSource" value="java:comp/env/system"/>
</model>
