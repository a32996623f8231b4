/*
 * Tests the Ant "antlr" task against the example build in src/example. Each test starts from an
 * emptied target/gen and a project configured from that build.xml. It then runs either the
 * "generate" target or a task built directly with a grammar and output directory, and checks which
 * generated files appear or which build failure message is thrown.
 */
package com.obnefen.ant.antlr;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AntlrTest {
	File gen = new File("target/gen");
	File grammar = new File("src/example/Calc.g");
	File parser = new File(gen, "CalcParser.java");
	File types = new File(gen, "CalcParserTokenTypes.txt");
	Project project = new Project();

	/**
	 * Runs before and after every test. It deletes only the files directly inside target/gen, so
	 * existence checks never see output left by another test.
	 */
	@Before
	@After
	public void clean() {
		if (gen.exists())
			for (File f : gen.listFiles())
				f.delete();
	}

	@Before
	public void setUp() {
		project.init();
		project.setBaseDir(new File("src/example"));
		ProjectHelper.configureProject(project, new File("src/example/build.xml"));
	}

	Antlr task(File grammar) {
		Antlr task = (Antlr) project.createTask("antlr");
		task.setGrammar(grammar);
		task.setOutputdir(gen);
		return task;
	}

	/**
	 * Fails the test unless execute throws BuildException, and returns the message for substring
	 * checks.
	 */
	String failure(Antlr task) {
		return assertThrows(BuildException.class, task::execute).getMessage();
	}

	@Test
	public void generatesParserAndLexer() {
		project.executeTarget("generate");
		assertTrue(parser.exists());
		assertTrue(new File(gen, "CalcLexer.java").exists());
	}

	@Test
	public void runsOnlyWhenOutOfDate() {
		project.executeTarget("generate");
		types.delete();
		project.executeTarget("generate");
		// Deleting only the token-types file does not trigger a rerun, because the parser is still
		// newer than the grammar. Back-dating the parser ten seconds before the grammar makes it
		// out of date, so the file reappears.
		assertFalse(types.exists());
		parser.setLastModified(grammar.lastModified() - 10000);
		project.executeTarget("generate");
		assertTrue(types.exists());
		parser.delete();
		project.executeTarget("generate");
		assertTrue(parser.exists());
	}

	@Test
	public void runsWithoutFileset() {
		task(grammar).execute();
		assertTrue(types.exists());
	}

	/**
	 * A rule of 9000 tokens plus codeGenDebug produces very long tool output. The timeout fails
	 * the test if generation exceeds 30 seconds.
	 */
	@Test(timeout = 30000)
	public void generatesDespiteLongToolOutput() throws Exception {
		File big = new File("target/Big.g");
		Files.write(big.toPath(), ("class P extends Parser;\noptions { codeGenDebug=true; }\nr : "
				+String.join("", Collections.nCopies(9000, "A "))+";\n").getBytes());
		PrintStream stdout = System.out;
		// Discards console output during the run; the finally block restores the original stream
		// even when execute throws.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			task(big).execute();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(new File(gen, "P.java").exists());
	}

	@Test
	public void failsTheBuild() throws Exception {
		assertTrue(failure(task(new File("missing.g"))).contains("does not exist"));
		File bad = new File("target/Bad.g");
		Files.write(bad.toPath(), "class P extends Parser;\nr : ( ;\n".getBytes());
		assertTrue(failure(task(bad)).contains("Antlr failed"));
		// With the base directory moved to src/main/java, the task reports antlr-tools.jar as
		// missing.
		project.setBaseDir(new File("src/main/java"));
		assertTrue(failure(task(grammar)).contains("antlr-tools.jar does not exist"));
	}
}
