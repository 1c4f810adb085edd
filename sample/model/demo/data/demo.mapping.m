<?xml version="1.0" encoding="UTF-8"?>
<model xmlns="http://www.callavel.com/model">
	<store name="DEMO_Customer"/>
	<store name="DEMO_Order"/>
	<mapping concept="DEMO_Order">
		<table name="DEMO_ORDER" type="owner-table">
			<key field="fID" type="String"/>
			<item relation="fNo" field="FNO" type="String"/>
			<item relation="fCustomer" field="FCUSTOMER" type="String"/>
			<index name="IDX_DEMO_ORDER_NO" fields="FNO" type="unique"/>
		</table>
	</mapping>
</model>
