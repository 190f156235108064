package com.ibm.eo.model;

// A file waiting to be written to the app's cache: the directory, its name and its data
public class TLFCacheFile
{
    private final String directory;
    private final String fileName;
    /**
     * Typed Object, but ImageUtilTest shows saveImage writes only a ByteArrayOutputStream and
     * returns false for a byte array.
     */
    private final Object data;

    public TLFCacheFile(String directory, String fileName, Object data)
    {
        this.directory = directory;
        this.fileName = fileName;
        this.data = data;
    }

    public String getDirectory()
    {
        return directory;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Object getData()
    {
        return data;
    }
}
