/*
 * Loads a copy of Options from a temporary folder whose name contains a blank and checks that
 * workingDir becomes that folder and that fileName names the conf.properties written beside the
 * classes folder; the folder is deleted afterwards.
 */
package ixbeno.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void settingsAreFoundBesideAFolderWithABlankInItsPath() throws Exception
	{
		Path dir = Files.createTempDirectory("ixbeno options");
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes.resolve("ixbeno/tools"));
		Files.copy(Options.class.getResourceAsStream("Options.class"), classes.resolve("ixbeno/tools/Options.class"));
		Files.write(dir.resolve("conf.properties"), "instance_name=blank\n".getBytes("UTF-8"));
		// With no parent loader, the copy is defined anew rather than the already loaded Options,
		// so its static setup runs against the temporary folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, null)) {
			Class<?> options = loader.loadClass("ixbeno.tools.Options");
			assertEquals(dir.toString(), options.getField("workingDir").get(null));
			assertTrue(new File((String) options.getField("fileName").get(null)).isFile());
		}
		finally {
			FileUtil.del(dir.toFile());
		}
	}
}
