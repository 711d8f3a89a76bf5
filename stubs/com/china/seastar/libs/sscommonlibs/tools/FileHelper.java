// Stand-in for the maker's common library (com.china.seastar.libs.sscommonlibs), which can't be had:
// only the members that ScriptRender calls.
package com.china.seastar.libs.sscommonlibs.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileHelper {

	/** The whole file as UTF-8 text. */
	public static String readAllTextFile(File file) throws IOException{
		return Files.readString(file.toPath());
	}
}
