package net.jalnedor.appdriver.sdk.compress;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the SDK's tracking record files, named "appdriver_...", out of the files folder.
 */
final class RecordFileFilter implements FileFilter
{
    RecordFileFilter(k thread)
    {
    }

    @Override
    public final boolean accept(File file)
    {
        // Only plain files pass, so a folder named appdriver_... is skipped.
        return file.isFile() && file.getName().startsWith("appdriver_");
    }
}
