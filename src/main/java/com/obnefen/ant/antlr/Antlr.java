/*
 * An Ant task that runs the ANTLR tool on one grammar file in a separate JVM and skips the run
 * when a fileset of generated files looks up to date. The setters store the grammar, output
 * directory and optional fileset that execute reads. Execute checks the grammar exists, compares
 * generated file timestamps with the grammar, then launches the tool, forwards its output and
 * fails the build on a nonzero exit status.
 */
package com.obnefen.ant.antlr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class Antlr extends Task {
	File grammarFile;
	File outputDir;
	FileSet generatedFiles;

	public void setGrammar(File grammarFile) {
		this.grammarFile = grammarFile;
	}

	public void setOutputdir(File outputDir) {
		this.outputDir = outputDir;
	}
	
	public void addFileset(FileSet generatedFiles) {
		this.generatedFiles = generatedFiles;
	}
	
	public void execute() throws BuildException {
		// setGrammar must have been called first, since a null grammar makes this line throw
		// NullPointerException.
		if (!grammarFile.exists()) {
			throw new BuildException("Input file \""+grammarFile+"\" does not exist");
		}
		
		// With no fileset there is nothing to compare against, so the tool always runs.
		boolean mustRun = generatedFiles == null;
		if (generatedFiles != null) {
			DirectoryScanner dirScanner = generatedFiles.getDirectoryScanner(project);
			dirScanner.scan();
			
			String files[] = dirScanner.getIncludedFiles();
			System.out.println("# included files: "+files.length);
			String names[] = generatedFiles.mergeIncludes(project);
			// Counts matched files against include patterns: with two patterns and only one file
			// found, 1 < 2 forces a run.
			mustRun = files.length == 0 || names != null && files.length < names.length;
			for (int i=0; i<files.length; i++) {
				File generatedFile = new File(generatedFiles.getDir(project), files[i]);
				System.out.println("Checking "+generatedFile);
				if (!generatedFile.exists()) {
					mustRun = true;
					break;
				}
				// Any generated file older than the grammar forces regeneration.
				if (generatedFile.lastModified() < grammarFile.lastModified()) {
					mustRun = true;
					break;
				}
			}
		}
		
		System.out.println("mustRun: "+mustRun);
		if (mustRun) {
			try {
				String javaCommand =
					System.getProperty("java.home") +
					File.separator + "bin" + File.separator + "java";
				// The tools jar is looked up two directories above the project base dir.
				String cp =
					project.getBaseDir()+File.separator+
					".."+File.separator+".."+File.separator+
					"lib"+File.separator+"antlr-tools.jar";
				if (!new File(cp).exists()) {
					throw new BuildException("antlr jar: "+cp+" does not exist");
				}
				// outputDir must be set, or getPath throws NullPointerException.
				Process p = Runtime.getRuntime().exec(new String[] { javaCommand, "-cp", cp, "antlr.Tool",
						"-o", outputDir.getPath(), grammarFile.getPath() });
	
				InputStream err = p.getErrorStream();
				InputStream out = p.getInputStream();
				// stdout is drained meanwhile, so that a full pipe cannot block the tool.
				Thread outReader = new Thread(() -> {
					byte[] buf = new byte[4096];
					int count;
					try {
						while ((count = out.read(buf)) != -1)
							System.out.write(buf, 0, count);
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
				outReader.start();
				byte[] buf = new byte[4096];
				int count;
				// Stderr is read on this thread until end of stream, then join waits for stdout
				// before the exit status is taken.
				while ((count = err.read(buf)) != -1)
					System.err.write(buf, 0, count);
				outReader.join();
	
				int status = p.waitFor();
				if (status != 0)
					throw new BuildException("Antlr failed");
			}
			catch (Error e) {
				e.printStackTrace();
				// Every failure becomes a BuildException, including the "Antlr failed" one thrown
				// inside the try, which gets wrapped again.
				throw new BuildException(e);
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
		}
	}
}
