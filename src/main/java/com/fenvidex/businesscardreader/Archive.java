/*
 * Writes the given file paths into one flat ZIP file, naming each entry by the text after the last
 * slash in its path. Paths ending in ".zip" or ".doc" are skipped. The target file is overwritten,
 * not appended to.
 */
package com.fenvidex.businesscardreader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Archive {

	private static final String LOG_TAG = "Archive";
    private static final int BUFFER_SIZE = 4096;
    private String[] _files;
    private String _zipFile;

    public Archive(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    /**
     * ZipOutputStream throws when two paths share a file name, because entry names must be unique.
     * An empty or fully skipped list still produces an empty archive. Closing out in the finally
     * also closes the underlying file stream.
     */
    public void zip() throws IOException {
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(_zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        try {
            byte         data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < _files.length; i++) {
            	if (_files[i].endsWith(".zip") || _files[i].endsWith(".doc")){
            		continue;
            	}
            	Log.i(LOG_TAG, "Zip Compress; Adding: " + _files[i], 8);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
	                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
	                out.putNextEntry(entry);
	                int count;
	                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
	                    out.write(data, 0, count);
	                }
                } finally {
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }
}
