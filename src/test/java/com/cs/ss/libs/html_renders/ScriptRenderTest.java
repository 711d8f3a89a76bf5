/*
 * JUnit 4 tests for ScriptRender: each test builds a render over a temporary folder with
 * Properties naming its scripts, then compares the text rendered for Tester1 inputs, or the
 * messages of the exceptions thrown. The TemporaryFolder rule gives each test new directories and
 * deletes them afterwards.
 */
package com.cs.ss.libs.html_renders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.cs.ss.libs.html_renders.test.Tester1;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ScriptRenderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Properties with scripts=jsrender.js, then the given keys and values. */
	private static Properties properties(String... keyValues){
		Properties p = new Properties();
		p.setProperty(ScriptRender.RENDER_SCRIPT_KEY, "jsrender.js");
		for(int i = 0 ; i < keyValues.length ; i += 2){
			p.setProperty(keyValues[i], keyValues[i+1]);
		}
		return p;
	}

	/**
	 * assertThrows fails the test if nothing or another type is thrown, so callers can compare the
	 * message exactly.
	 */
	private static String messageOf(Class<? extends Throwable> type, ThrowingRunnable call){
		return assertThrows(type, call).getMessage();
	}

	@Test
	public void rendersTheFolderTemplatesOnly() throws Exception{
		File dir = folder.newFolder();
		Files.writeString(new File(dir, "test1.tpl").toPath(), "Hello {{:name}}");
		// The test expects rendering notes to fail, so this .txt file must not be loaded as a
		// template even though it sits beside test1.tpl.
		Files.writeString(new File(dir, "notes.txt").toPath(), "Notes {{:name}}");
		ScriptRender render = ScriptRender.createHtmlRender(dir.getPath(), properties());
		assertEquals("Hello Ann", render.render("test1", new Tester1("Ann")));
		// A second input through the same template checks that no output from the first call
		// carries over.
		assertEquals("Hello Bob", render.render("test1", new Tester1("Bob")));
		assertEquals("未找到模板notes", messageOf(IllegalArgumentException.class, () -> render.render("notes", new Tester1("Ann"))));
	}

	@Test
	public void addTmplInstanceAddsAndReplacesInEverySlotOfAMissingFolder() throws Exception{
		// The folder is never created, so the render starts with no templates at all.
		String dir = new File(folder.getRoot(), "missing").getPath();
		ScriptRender render = ScriptRender.createHtmlRender(dir, properties(ScriptRender.RENDER_CONCURRENCY_KEY, "2"));
		assertEquals("未找到模板greet", messageOf(IllegalArgumentException.class, () -> render.render("greet", new Tester1("Ann"))));
		render.addTmplInstance("Hi {{:name}}", "greet");
		// Three calls with a concurrency of 2 check that repeated calls keep seeing the added
		// template.
		for(int i = 0 ; i < 3 ; i++){
			assertEquals("Hi Ann", render.render("greet", new Tester1("Ann")));
		}
		render.addTmplInstance("Bye {{:name}}", "greet");
		for(int i = 0 ; i < 3 ; i++){
			assertEquals("Bye Ann", render.render("greet", new Tester1("Ann")));
		}
	}

	@Test
	public void createHtmlRenderChecksItsArgumentsAndSharesOneInstancePerFolder() throws Exception{
		String dir = folder.newFolder().getPath();
		assertEquals("需要提供模板存储地址和配置", messageOf(IllegalArgumentException.class, () -> ScriptRender.createHtmlRender(null, properties())));
		assertEquals("需要提供模板存储地址和配置", messageOf(IllegalArgumentException.class, () -> ScriptRender.createHtmlRender(dir, null)));
		// Properties without the scripts key are expected to fail at script setup.
		assertEquals("无法创建脚本解析器", messageOf(IllegalArgumentException.class, () -> ScriptRender.createHtmlRender(dir, new Properties())));
		// The same folder path is expected to yield the same render instance.
		assertSame(ScriptRender.createHtmlRender(dir, properties()), ScriptRender.createHtmlRender(dir, properties()));
	}

	@Test
	public void runsScriptsInListedOrderWithUnderscoreKeysAsGlobalsAndOthersOnWindow() throws Exception{
		String dir = folder.newFolder().getPath();
		ScriptRender render = ScriptRender.createHtmlRender(dir, properties(ScriptRender.RENDER_SCRIPT_KEY, "jsrender.js,extensions.js", "_greeting", "Hello", "mark", "!"));
		render.addTmplInstance("{{:~greeting}} {{:name}}{{:~mark}}", "greet");
		assertEquals("Hello Ann!", render.render("greet", new Tester1("Ann")));
	}
}
