package com.callavel.studio.workbench;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the Eclipse IDE with the studio plug-in the same way as the README's start command (ide/start.sh), with the
 * test bundle beside it, and reads what WorkbenchChecks found in the running workbench.
 */
public class StudioWorkbenchIT {

	private static List<String> results;

	@BeforeClass
	public static void startWorkbench() throws Exception {
		File root = new File(System.getProperty("user.dir"));
		File jar = new File(root, "target/com.callavel.studio.tests_1.0.0.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar),
				new Manifest(new FileInputStream(new File(root, "src/test/resources/workbench/META-INF/MANIFEST.MF"))));
		add(out, new File(root, "src/test/resources/workbench/fragment.xml"), "fragment.xml");
		File classes = new File(root, "target/test-classes/com/callavel/studio/workbench");
		for (File f : classes.listFiles())
			if (!f.getName().startsWith("StudioWorkbenchIT"))
				add(out, f, "com/callavel/studio/workbench/" + f.getName());
		out.close();

		File result = new File(root, "target/workbench-result.txt");
		result.delete();
		run(root, 600, "bash", "ide/assemble.sh", "-nopackage", jar.getPath());
		File ws = new File(root, "target/test-workspace");
		run(root, 60, "rm", "-rf", ws.getPath());
		ProcessBuilder pb = new ProcessBuilder("bash", "ide/start.sh", "-noassemble");
		pb.environment().put("STUDIO_VMARGS", "-Dstudio.test.result=" + result.getPath());
		pb.environment().put("STUDIO_WORKSPACE", ws.getPath());
		pb.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "target/workbench.log"));
		Process p = pb.start();
		for (int i = 0; i < 300 && p.isAlive() && !(result.exists() && Files.readAllLines(result.toPath()).contains("done")); i++)
			Thread.sleep(1000);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroy();
			p.waitFor(20, TimeUnit.SECONDS);
		}
		assertTrue("the workbench wrote no result", result.exists());
		results = Files.readAllLines(result.toPath());
		for (String line : results)
			System.out.println("workbench: " + line);
	}

	private static void add(JarOutputStream out, File f, String name) throws Exception {
		out.putNextEntry(new JarEntry(name));
		out.write(Files.readAllBytes(f.toPath()));
		out.closeEntry();
	}

	private static void run(File dir, int seconds, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
		assertTrue(cmd[1] + " timed out", p.waitFor(seconds, TimeUnit.SECONDS));
		assertTrue(cmd[1] + " failed", p.exitValue() == 0);
	}

	static void assertOk(String check) {
		assertTrue("workbench check '" + check + "' did not run", results.contains("ok " + check) || failed(check) != null);
		assertTrue(failed(check), results.contains("ok " + check));
	}

	private static String failed(String check) {
		for (String line : results)
			if (line.startsWith("FAIL " + check + ":"))
				return line;
		return null;
	}

	@Test
	public void pluginStarts() {
		assertOk("activator is active");
		assertOk("startup is registered");
	}

	@Test
	public void studioStartsUp() {
		assertOk("start-up runs to its end");
		assertOk("sample modules are workspace projects");
		assertOk("jetty answers");
		assertOk("welcome page opens");
	}

	@Test
	public void physicalTableInfo() {
		assertOk("physical-table info from the sample mapping");
	}

	@Test
	public void registeredPartsOpen() {
		assertOk("views open");
		assertOk("wizards and preference pages start");
		assertOk("new file wizard creates the file");
		for (String file : new String[] { "/demo/ontology/demo.ontology.m", "/demo/data/demo.mapping.m", "/demo/logic/action/demo.action.m",
				"/demo/logic/fn/fn.m", "/demo/process/order/order.process.m", "/demo/logic/action/demo.procedure.m" }) {
			assertOk("sample in workspace: " + file);
			assertOk("editor opens " + file);
		}
	}

	@Test
	public void webDialogLoadsPage() {
		assertOk("web dialog loads a page into its browser");
	}

	@Test
	public void ksqlDesignerEditsQuery() {
		assertOk("ksql designer edits a query");
	}

	@Test
	public void explorerAndProblems() {
		assertOk("explorer context menu");
		assertOk("check run fills the problems view");
		assertOk("model statistics count the sample module");
	}

	@Test
	public void outsideProgramsRun() {
		assertOk("ui compile runs the runtime's compiler");
		assertOk("run in the mobile emulator");
		assertOk("generate app opens the runtime's page");
	}

	@Test
	public void sampleDatabase() {
		assertOk("d2o from the ontology design page imports two related tables");
		assertOk("create physical tables from the sample mapping, then alter them");
		assertOk("ksql test run answers from the database and refuses a wrong user");
	}
}
