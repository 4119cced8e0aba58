/*
 * Build tooling, written for this project, that goes with the small replacement for the old
 * dori.jasper report engine API (which no package registry serves): it compiles the report
 * designs (.jrxml, JasperReports 7 format) with JasperReports 7.0.6 into the .jasper files the
 * program loads. The build runs it; the .jasper files are not kept in the sources.
 */
package reportbuild;

import java.io.File;
import java.util.Arrays;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Compiles every <code>*.jrxml</code> of a folder into a <code>.jasper</code> of the same name.
 * Arguments: the design folder, the output folder.
 */
public class CompileReportDesigns
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
            throw new IllegalArgumentException("usage: CompileReportDesigns <design dir> <output dir>");
        File src = new File(args[0]);
        File out = new File(args[1]);
        File[] designs = src.listFiles();
        if (designs == null)
            throw new IllegalArgumentException("no design folder " + src);
        Arrays.sort(designs);
        if (!out.isDirectory() && !out.mkdirs())
            throw new IllegalStateException("cannot make " + out);
        for (int i = 0; i < designs.length; i++)
        {
            String name = designs[i].getName();
            if (!name.endsWith(".jrxml"))
                continue;
            File target = new File(out, name.substring(0, name.length() - ".jrxml".length()) + ".jasper");
            JasperCompileManager.compileReportToFile(designs[i].getPath(), target.getPath());
            System.out.println("compiled " + designs[i] + " -> " + target);
        }
    }
}
