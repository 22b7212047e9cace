package com.velraria.dictomate.util;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Extends UnCompress with a lookup of the "export.json" entry that exports place in their zip.
 */
public class DictomateUnCompress extends UnCompress {

	public DictomateUnCompress(String zipFilePath) throws IOException {
		super(zipFilePath);
	}
	
	public ZipEntry jsonExists(){
		return searchEntry("export.json");
	}

}
