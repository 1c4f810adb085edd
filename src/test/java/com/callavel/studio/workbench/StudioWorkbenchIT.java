/*
 * Packs the compiled check classes, a fragment.xml and a manifest into a test bundle jar,
 * assembles the IDE with that jar, and starts it on a fresh workspace with the path of a result
 * file. It then waits until the workbench writes a "done" line there or exits, and loads the
 * file's lines once for the whole class. Each test only looks up named checks in those lines
 * through assertOk, so the IDE is started once however many tests run.
 */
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
		// Skips every class file whose name starts with StudioWorkbenchIT, nested classes
		// included, so this runner stays out of the bundle while the other classes go in under
		// their package path.
		for (File f : classes.listFiles())
			if (!f.getName().startsWith("StudioWorkbenchIT"))
				add(out, f, "com/callavel/studio/workbench/" + f.getName());
		out.close();

		File result = new File(root, "target/workbench-result.txt");
		// Removes a result left from an earlier run, so a stale "done" line can neither end the
		// wait nor pass the existence assertion.
		result.delete();
		run(root, 600, "bash", "ide/assemble.sh", "-nopackage", jar.getPath());
		File ws = new File(root, "target/test-workspace");
		// Clears the workspace so each start sees only what start-up itself puts there.
		run(root, 60, "rm", "-rf", ws.getPath());
		ProcessBuilder pb = new ProcessBuilder("bash", "ide/start.sh", "-noassemble");
		// The workbench learns where to write its results only through this system property,
		// passed in via STUDIO_VMARGS.
		pb.environment().put("STUDIO_VMARGS", "-Dstudio.test.result=" + result.getPath());
		pb.environment().put("STUDIO_WORKSPACE", ws.getPath());
		// The IDE's output and errors go together into target/workbench.log rather than the test
		// console.
		pb.directory(root).redirectErrorStream(true).redirectOutput(new File(root, "target/workbench.log"));
		Process p = pb.start();
		// Polls once a second, at most 300 times (about five minutes), and stops early when the
		// IDE exits or a line reading exactly "done" appears; the whole file is reread on each
		// poll.
		for (int i = 0; i < 300 && p.isAlive() && !(result.exists() && Files.readAllLines(result.toPath()).contains("done")); i++)
			Thread.sleep(1000);
		// Gives the IDE 60 more seconds to exit on its own, then destroys it and waits up to 20
		// seconds; the result file is read whether or not "done" was seen.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroy();
			p.waitFor(20, TimeUnit.SECONDS);
		}
		// Only the file's existence is required here; a check that never reported shows up later,
		// in the test that asks for it.
		assertTrue("the workbench wrote no result", result.exists());
		results = Files.readAllLines(result.toPath());
		for (String line : results)
			System.out.println("workbench: " + line);
	}

	private static void add(JarOutputStream out, File f, String name) throws Exception {
		// Each file becomes one jar entry holding its whole contents.
		out.putNextEntry(new JarEntry(name));
		out.write(Files.readAllBytes(f.toPath()));
		out.closeEntry();
	}

	/**
	 * Runs a command in dir with its output on the test's console and asserts that it ends within
	 * the given seconds with exit code 0; cmd[1] names it in messages, so cmd needs at least two
	 * elements.
	 */
	private static void run(File dir, int seconds, String... cmd) throws Exception {
		// not the fork's stdin: npm (node) makes an inherited stdin non-blocking, and surefire's command reader then fails on it
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertTrue(cmd[1] + " timed out", p.waitFor(seconds, TimeUnit.SECONDS));
		assertTrue(cmd[1] + " failed", p.exitValue() == 0);
	}

	/**
	 * Two steps tell apart a check that never reported from one that failed. With results ["FAIL
	 * views open: boom"], the first assertion passes and the second fails with that line as its
	 * message; with neither line present, the first fails with "did not run".
	 */
	static void assertOk(String check) {
		assertTrue("workbench check '" + check + "' did not run", results.contains("ok " + check) || failed(check) != null);
		assertTrue(failed(check), results.contains("ok " + check));
	}

	/**
	 * Returns the first line starting with "FAIL <check>:", or null. The colon keeps "views open"
	 * from matching a line for a longer name such as "views open twice".
	 */
	private static String failed(String check) {
		for (String line : results)
			if (line.startsWith("FAIL " + check + ":"))
				return line;
		return null;
	}

	/**
	 * Like every test here, this starts nothing itself and only reads what the single workbench
	 * run recorded.
	 */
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
		// Each sample file is checked twice, for its presence in the workspace and for its editor
		// opening; the names built here must match the workbench's lines exactly.
		for (String file : new String[] { "/demo/ontology/demo.ontology.m", "/demo/data/demo.mapping.m", "/demo/logic/action/demo.action.m",
				"/demo/logic/fn/fn.m", "/demo/process/order/order.process.m", "/demo/logic/action/demo.procedure.m" }) {
			assertOk("sample in workspace: " + file);
			assertOk("editor opens " + file);
		}
	}

	@Test
	public void runtimeConfigAndHelp() {
		// Each name is looked up as the exact line "ok " plus the name, so wording changes must be
		// made on both sides.
		for (String check : new String[] { "studio preference pages open", "document and report server urls reach the runtime's callavel.xml",
				"runtime log page writes the log levels", "servers and portal pages write the runtime's callavel.xml",
				"data source page refuses an empty name and writes server.xml", "new Excel file from the template", "native app items open their pages",
				"F1 on a D2O wizard page shows its help", "build-path actions on a folder change the build path" })
			assertOk(check);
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
	public void bizProject() {
		assertOk("explorer and preference page on the BIZ project");
		assertOk("include/use page opens a BIZ module's config");
		assertOk("process template named by its path under BIZ");
		assertOk("renaming a BIZ module rewrites its references");
	}

	@Test
	public void modelEditors() {
		assertOk("double-click opens the studio's editor of each file kind");
		assertOk("a new action and a new fn are listed at once");
		assertOk("ext attribute editor adds and saves an ext");
		assertOk("ctrl+j jumps between the UI and BIZ module");
		assertOk("model compile compiles the sample's code module");
		assertOk("model compile shows a compile error in the studio's console");
	}

	@Test
	public void outsideProgramsRun() {
		assertOk("ui compile runs the runtime's compiler");
		assertOk("run in the mobile emulator");
		assertOk("generate app opens the runtime's page");
	}

	@Test
	public void formDesignerDesignsTheWindow() {
		assertOk("form designer draws, selects and writes back");
		assertOk("edit undo on the form design page undoes the design");
		assertOk("edit undo acts on the .w editor in front");
		assertOk("form designer's property dialog writes the property");
		assertOk("form designer reaches the report design panel");
		assertOk("ui check reports a duplicated xid");
	}

	@Test
	public void processDesignerEditsTheProcess() {
		assertOk("process designer shows the process");
		assertOk("process designer adds an activity to the process");
		assertOk("process designer rule dialog writes the rule and lists the task relations");
		assertOk("process designer saves the diagram beside the process");
		assertOk("process designer undoes an added or deleted end with the process's end");
		assertOk("task summary runs on the process folder");
	}

	@Test
	public void layoutGenerators() {
		assertOk("layout wizards collect view, relations and component name");
		assertOk("layout generators write the sample concept's grid, tree and layouts into the window");
		assertOk("excel layout generators lay out the workbook's cells");
	}

	@Test
	public void sourcePagesAndNewWFile() {
		assertOk("edit undo on a source page");
		assertOk("content assist on the w source page offers the component's attributes");
		assertOk("new w file from the template page");
	}

	@Test
	public void sampleDatabase() {
		assertOk("d2o from the ontology design page imports two related tables");
		assertOk("create physical tables from the sample mapping, then alter them");
		assertOk("ksql test run answers from the database and refuses a wrong user");
	}

	@Test
	public void ontologyRename() {
		assertOk("the ontology page adds a relation confirmed with Enter, and a renamed concept reaches the action file");
	}
}
