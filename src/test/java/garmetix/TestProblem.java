/*
 * Compiles the test problem's sources into a dev folder with an info.inp naming its classes. ship
 * packs that folder as a zip nested inside an execution zip under an FTP folder.
 */
package garmetix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import garmetix.util.Util;

/**
 * The tests' problem (src/test/resources/problem): compiled at test time and zipped the way the
 * root server ships an execution.
 */
public class TestProblem {

	public static final String NAME = "sum";

	/**
	 * Compiles the problem into directory/classes/GARMETIX_DEV_DIR with its info.inp.
	 * 
	 * @return that folder
	 */
	public static File compile(File directory) throws Exception {
		File dev = new File(directory, "classes/" + Util.GARMETIX_DEV_DIR);
		dev.mkdirs();
		// The classpath target/classes lets the sources compile against the project's own types.
		// Null streams leave the compiler's output on the standard streams, and a nonzero status
		// means errors.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dev.getPath(), "-cp", "target/classes",
				"src/test/resources/problem/SumDataManager.java", "src/test/resources/problem/SumTask.java") != 0)
			throw new IllegalStateException("the test problem does not compile");
		Files.writeString(new File(dev, "info.inp").toPath(), "SumTask.class\nSumDataManager.class\n");
		return dev;
	}

	/**
	 * Writes ftpFolder/executions/id/id.zip, holding id/sum.zip, which holds sum/classes/...
	 */
	public static void ship(File ftpFolder, long id) throws Exception {
		File dev = compile(Files.createTempDirectory("problem").toFile());
		ByteArrayOutputStream problem = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(problem);
		// Every file of the dev folder, both classes and info.inp, goes under sum/classes/
		// followed by the dev directory name.
		for (File file : dev.listFiles()) {
			zip.putNextEntry(new ZipEntry(NAME + "/classes/" + Util.GARMETIX_DEV_DIR + "/" + file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
		}
		// Closing writes the inner zip's central directory before its bytes are copied into the
		// outer zip.
		zip.close();
		File execution = new File(ftpFolder, "executions/" + id);
		execution.mkdirs();
		zip = new ZipOutputStream(new FileOutputStream(new File(execution, id + ".zip")));
		zip.putNextEntry(new ZipEntry(id + "/" + NAME + ".zip"));
		zip.write(problem.toByteArray());
		zip.close();
	}
}
