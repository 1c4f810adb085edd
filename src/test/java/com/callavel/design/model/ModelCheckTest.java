/*
 * Runs model validation over the sample model tree and over a temporary copy seeded with three
 * faulty files, counting problems in the static ModelProblemManager. check clears that shared
 * problem list, parses one model path under a given root, validates it and returns the count,
 * clearing the parser cache each time since the same model paths are parsed under both the sample
 * root and the copy. The expected counts are exact, so each faulty directory must yield just its
 * one problem.
 */
package com.callavel.design.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 模型检查(BIZ模型检查动作的做法)：样例没有问题，坏文件和错误引用报告成问题
 */
public class ModelCheckTest {
	private static File sampleModel;

	@BeforeClass
	public static void useSample() {
		// Resolved before the next line changes user.dir, so it is relative to the starting
		// directory.
		sampleModel = new File("sample/model").getAbsoluteFile();
		System.setProperty("user.dir", new File("sample/studio").getAbsolutePath());
	}

	private static int check(String biz, String modelPath) {
		// Problems from earlier checks would otherwise add to the count.
		ModelProblemManager.clear();
		ModelStaxParser.parseModel(biz, modelPath).validate(true);
		ModelStaxParser.clearChache();
		return ModelProblemManager.getProblemCount();
	}

	@Test
	public void sampleHasNoProblem() {
		String biz = sampleModel.getAbsolutePath();
		// Each sample model must validate with zero problems; the model path is the failure
		// message.
		for (String model : new String[] { "/demo/ontology", "/demo/data", "/demo/logic/action", "/demo/logic/fn", "/demo/process/order" })
			assertEquals(model, 0, check(biz, model));
	}

	@Test
	public void brokenFilesAreProblems() throws IOException {
		// Works on a copy so the faulty files never touch the sample tree.
		File copy = Files.createTempDirectory("model").toFile();
		copyTree(sampleModel, copy);
		write(new File(copy, "demo/ontology/bad.ontology.m"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<model xmlns=\"http://www.callavel.com/model\">\n\t<concept name=\"DEMO_Bad\">\n</model>\n");
		write(new File(copy, "demo/data/bad.mapping.m"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<model xmlns=\"http://www.callavel.com/model\">\n\t<mapping concept=\"DEMO_Order\">\n"
				+ "\t\t<table name=\"T\"><item relation=\"fNone\" field=\"F\"/></table>\n\t</mapping>\n</model>\n");
		write(new File(copy, "demo/process/order/order.process.m"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<model xmlns=\"http://www.callavel.com/model\">\n\t<process name=\"p\">\n\t\t<static-activity name=\"main\">\n"
				+ "\t\t\t<has-action action=\"noSuchAction\"/>\n\t\t</static-activity>\n\t</process>\n</model>\n");

		assertEquals(1, check(copy.getPath(), "/demo/ontology"));
		ModelProblem p = ModelProblemManager.getProblemList().get(0);
		assertEquals(ModelProblem.ERROR, p.getType());
		assertEquals(4, p.getLineNum());
		assertTrue(p.getResource(), p.getResource().endsWith("/demo/ontology/bad.ontology.m"));

		assertEquals(1, check(copy.getPath(), "/demo/data"));
		p = ModelProblemManager.getProblemList().get(0);
		assertTrue(p.getDescription(), p.getDescription().contains("fNone"));
		assertEquals(4, p.getLineNum());

		assertEquals(1, check(copy.getPath(), "/demo/process/order"));
		p = ModelProblemManager.getProblemList().get(0);
		assertTrue(p.getDescription(), p.getDescription().contains("noSuchAction"));
		assertEquals(5, p.getLineNum());
	}

	private static void write(File f, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		// UTF-8 matches the encoding declared in each written document.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static void copyTree(File from, File to) throws IOException {
		// Recursively copies every file, replacing any already at the target.
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory())
				copyTree(f, new File(to, f.getName()));
			else
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
