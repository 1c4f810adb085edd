/*
 * Loads the sample module's order.process.m into a ProcessDataModel through W3cDocumentHelper and
 * its demo.action.m into an ActionDataModel. It then checks the parsed lists by reducing each to
 * one property with values. useSample points user.dir at the sample studio folder once, before
 * both tests.
 */
package com.callavel.ui.editors.process;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.BusinessActivity;
import com.callavel.design.model.element.ExecuteRule;
import com.callavel.design.model.element.IMElement;
import com.callavel.design.model.element.Permission;
import com.callavel.design.model.element.Process;
import com.callavel.design.model.element.Public;
import com.callavel.studio.ui.editors.action.ActionDataModel;
import com.callavel.studio.ui.editors.xui.W3cDocumentHelper;

/**
 * 流程设计器和动作设计器的数据模型读样例的流程文件和动作文件(编辑器打开文件的做法)
 */
public class ProcessActionDataModelTest {
	/**
	 * Computed when the class loads, before useSample changes user.dir, so it resolves against the
	 * working directory the tests started in.
	 */
	private static final String MODULE = new File("sample/model/demo").getAbsolutePath();

	@BeforeClass
	public static void useSample() {
		// Set once for the whole class and not restored, so code under test that reads user.dir
		// sees sample/studio.
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	/**
	 * Reads prop from each element in list order and prints them with List.toString: names start
	 * and finish give "[start, finish]", and an empty list gives "[]".
	 */
	private static String values(List<? extends IMElement> list, String prop) {
		List<Object> values = new ArrayList<Object>();
		for (IMElement e : list)
			values.add(e.getProperty(prop));
		return values.toString();
	}

	@Test
	public void processOfSample() {
		ProcessDataModel model = new ProcessDataModel(false, false);
		// The XML is parsed first and then handed over, as the editor does, whereas
		// ActionDataModel below reads its file from the path itself.
		model.setXmlDocument(W3cDocumentHelper.readFileAsXML(MODULE + "/process/order/order.process.m"));
		assertEquals(1, model.getProcessList().size());
		Process process = model.getProcessList().get(0);
		assertEquals("orderProcess", process.getName());
		assertEquals("[start, finish]", values(process.getPlaceList(), "name"));
		assertEquals("[approveActivity]", values(process.getBusinessActivityList(), "name"));
		assertEquals("[mainActivity]", values(process.getStaticActivityList(), "name"));
		assertEquals("[approveActivity, finish]", values(process.getArcList(), "to"));
		BusinessActivity activity = process.getBusinessActivityList().get(0);
		assertEquals("[queryOrderAction, saveOrderAction]", values(activity.getHasActionList(), "action"));
		assertEquals("[public, public]", values(activity.getHasActionList(), "accessPermission"));
		assertEquals("[start]", values(activity.getInputList(), "unit"));
		assertEquals(1, activity.getExecuteRuleList().size());
		ExecuteRule rule = activity.getExecuteRuleList().get(0);
		assertEquals("true", rule.getCondition());
		assertEquals("singleness", rule.getTaskAssignMode());
	}

	@Test
	public void actionsOfSample() {
		ActionDataModel model = new ActionDataModel(MODULE + "/logic/action/demo.action.m", false);
		assertEquals("[queryOrderAction, saveOrderAction]", values(model.getActionList(), "name"));
		Action query = model.findActionByName("queryOrderAction");
		assertEquals("demoQueryProcedure", query.getProcedure());
		assertEquals(1, query.getPermissionList().size());
		Permission permission = query.getPermissionList().get(0);
		// Name, type and value are joined with spaces so that one assertion reports all three.
		assertEquals("range String DEMO_Order", permission.getName() + " " + permission.getType() + " " + permission.getValue());
		assertEquals("[dataModel, ksql]", values(query.getPrivateList(), "name"));
		assertEquals("[20]", values(query.getProtectedList(), "value"));
		Action save = model.findActionByName("saveOrderAction");
		assertEquals(0, save.getPermissionList().size());
		assertEquals(1, save.getPublicList().size());
		Public data = save.getPublicList().get(0);
		// isRequired is a boolean and concatenates as "true".
		assertEquals("data Object true", data.getName() + " " + data.getType() + " " + data.isRequired());
	}
}
