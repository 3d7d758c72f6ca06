package net.jalnedor.appdriver.sdk.compress;

import java.io.File;
import java.util.Comparator;

/**
 * Orders record files oldest first; files of the same time by name.
 */
final class RecordFileOrder implements Comparator<File>
{
    RecordFileOrder(k thread)
    {
    }

    @Override
    public final int compare(File file1, File file2)
    {
        // A vanished file gives lastModified 0 and sorts first. The name tie-break keeps the order
        // total.
        int order = Long.compare(file1.lastModified(), file2.lastModified());
        return order != 0 ? order : file1.getName().compareTo(file2.getName());
    }
}
